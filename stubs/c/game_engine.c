/*
 * Stand-in for the native 3D game engine (Urho3D under SDL), which is a renderer and is not rebuilt here.
 * It gives GameActivity's native methods a body so that the game screen runs: it draws nothing and plays
 * nothing. What the engine would send back to Java arrives through EventManager.postEvent.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_zalrilin_redmahjonggc_game_GameActivity_initJNI(JNIEnv *env, jobject activity) {
    (void) env; (void) activity;
}

JNIEXPORT void JNICALL
Java_com_zalrilin_redmahjonggc_game_GameActivity_postEventToGame(JNIEnv *env, jobject activity, jint action, jstring value) {
    (void) env; (void) activity; (void) action; (void) value;
}
