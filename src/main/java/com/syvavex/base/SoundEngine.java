/*
 * Loads a fixed set of sound assets into one SoundPool when the enum is first used, and plays them
 * on a dedicated background thread. The constructor maps each Sound, by ordinal, to a pool id.
 * When an optional file is missing, it stores a marker instead. playSound filters each request by
 * table visibility, the global music switch and a per-category preference, then posts the pool id
 * as a message to the sound thread. Visibility is in-memory state set by callers, while both
 * switches are read from SettingPreferences.
 */
package com.syvavex.base;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.syvavex.base.data.preferences.SettingPreferences;
import com.zenberel.utils.Log;

/**
 * Singleton object for playing sounds
 */
public enum SoundEngine {
	INSTANCE;

    /**
     * Marks an optional sound whose asset failed to load; it is stored in soundIds so playSound
     * can skip that sound instead of passing the value to the pool.
     */
    private int SOUND_NOT_LOADED = Integer.MIN_VALUE;

    private SoundPool pool;
    private int[] soundIds;
    private HandlerThread soundThread;
    private Handler soundHandler;

    private boolean gameTableVisible;


    public static SoundEngine getInstance() {
        return INSTANCE;
    }

	SoundEngine() {
        // Up to 16 streams can play at once on the music stream; the last argument is the
        // sample-rate quality.
        pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[Sound.values().length];
        AssetManager assets = BaseApplication.getInstance().getAssets();
        for (int i = 0; i < Sound.values().length; i++) {
            Sound s = Sound.values()[i];
            try {
                AssetFileDescriptor afd = assets.openFd("sound/" + s.filename);
                // Index i equals the Sound's ordinal, which is how playSound finds the id. A
                // failure on a required sound aborts the constructor and, with it, the enum's
                // initialization.
                soundIds[i] = pool.load(afd, 1);
            } catch (Exception e) {
                if (!s.optional) {
                    throw new RuntimeException("Cannot load sounds", e);
                } else {
                    Log.i("Skipping optional sound " + s);
                    soundIds[i] = SOUND_NOT_LOADED;
                }
            }
        }
        soundThread = new HandlerThread("sound");
        soundThread.start();
        // The message's what field carries the pool id, so the handler needs nothing else to play
        // it once at full volume and normal rate.
        soundHandler = new Handler(soundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int soundId = msg.what;
                pool.play(soundId, 1, 1, 0, 0, 1);
            }
        };
    }

	public void playSound(Sound sound, Category category) {
        // Checks run in order. With the table hidden, only GLOBAL sounds pass, and with music off,
        // only BEEP passes. After that, GLOBAL bypasses the per-category switch, which defaults to
        // on. Testing GLOBAL first also keeps its null key away from getBoolean.
        if (!gameTableVisible && category != Category.GLOBAL) {
            return;
        } else if (!SettingPreferences.Companion.getInstance().getIsMusicOn() && sound != Sound.BEEP) {
            return;
        } else if (category == Category.GLOBAL || SettingPreferences.Companion.getInstance().getBoolean(category.key, true)) {
            int soundId = soundIds[sound.ordinal()];
            if (soundId == SOUND_NOT_LOADED) {
                Log.i("Skipping sound " + sound + " that was not loaded");
            } else {
                // Dropping any pending message for the same id means a burst of identical requests
                // queues one playback rather than several.
                soundHandler.removeMessages(soundId);
                soundHandler.sendEmptyMessage(soundId);
            }
        }
	}


    public void playRandomSound(Category category, Sound... sounds) {
        // Math.random is in [0,1), so the floor lands in 0..length-1; with four sounds, 0.8 gives
        // 3.2 and index 3. An empty array throws ArrayIndexOutOfBoundsException.
        int idx = (int) Math.floor(Math.random() * sounds.length);
        playSound(sounds[idx], category);
    }

    public boolean isMusicOn() {
        return SettingPreferences.Companion.getInstance().getIsMusicOn();
    }

    public void setIsMusicOn(boolean value) {
        SettingPreferences.Companion.getInstance().setIsMusicOn(value);
    }

    public boolean isGameTableVisible() {
        return gameTableVisible;
    }

    public void setGameTableVisible(boolean gameTableVisible) {
        this.gameTableVisible = gameTableVisible;
    }

    public enum Sound {
        FANFARE("fanfare.ogg", false), BELL("bell2.ogg", false), INFO("drip1.ogg", false),
        COIN("clink.ogg", false), MOVE("ding1.ogg", false), DICE("dice.ogg", false),
        BEEP("alien1.ogg", false), ACT("knock1.ogg", false),
        SHUFF1("shuffling1.ogg", true), SHUFF2("shuffling2.ogg", true),
        SHUFF3("shuffling3.ogg", true), SHUFF4("shuffling4.ogg", true);

        private final String filename;
        private final boolean optional;

        private Sound(String filename, boolean optional) {
            this.filename = filename;
            this.optional = optional;
        }
    }

    public enum Category {
        GLOBAL(null),
        YOUR_MOVE("soundOnYourMovePref"),
        OPP_MOVE("soundOnOpponentMovePref"),
        JOIN_TABLE("soundOnJoiningPref"),
        INVITATION("soundOnInvationPref");

        private final String key;

        private Category(String key) {
            this.key = key;
        }
    }

}
