package com.syvavex.base;

/**
 * Describes the game this build plays: its server game id and its app identifier. The instance is
 * made from BaseApplication.getGameClass().
 */
public abstract class Game {

    /**
     * Created lazily from getGameClass(); the synchronized getter makes concurrent first calls
     * build only one instance.
     */
    private static Game instance;

    public static synchronized Game getInstance() {
        if (instance == null) {
            try {
                instance = BaseApplication.getInstance().getGameClass().newInstance();
            } catch (Exception e) {
                // Any reflection failure, such as a missing public no-arg constructor, surfaces
                // here. instance stays null, so the next call tries again.
                throw new IllegalStateException("Cannot create the game", e);
            }
        }
        return instance;
    }

    /** The game id the servers know this game by (sent as gid/game_id in API calls). */
    public abstract int getGameId();

    /** The app identifier sent with the login request. */
    public abstract String getAppIdentifier();
}
