/*
 * Stand-in for the Java side of the native 3D engine: SDL's SDLActivity (org.libsdl.app), as this
 * app adapted it to extend the platform's BaseGameActivity. The engine (Urho3D under SDL) is a
 * renderer and is not part of this build. This activity loads its stand-in library (libgameengine,
 * stubs/c/game_engine.c) and gives the game screen the layout the engine's surface would sit in:
 * a RelativeLayout as the content view, into which GameActivity adds its overlay. It draws nothing
 * and plays nothing.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.syvavex.base.game.BaseGameActivity;

public abstract class SDLActivity extends BaseGameActivity {

    protected static SDLActivity mSingleton;

    /**
     * The live game activity.
     */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.loadLibrary("gameengine");

        mSingleton = this;
        setContentView(new RelativeLayout(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer game activity may already have taken its place (tables are opened with
        // CLEAR_TOP).
        if (mSingleton == this) {
            mSingleton = null;
        }
    }
}
