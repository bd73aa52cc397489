package com.syvavex.base;

import android.app.Activity;
import android.app.Application;

import com.syvavex.base.data.network.NetworkClient;
import com.syvavex.base.domain.managers.ConnectManager;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;

import kotlin.Unit;

/**
 * Application base shared by every game. It holds the app-wide singletons and asks the game's
 * subclass for the classes and settings that differ between games.
 */
public abstract class BaseApplication extends Application {

    /** The running application; set first thing in onCreate, before any class reads it. */
    public static BaseApplication instance;

    /**
     * Set once in onCreate; the getters return null before then.
     */
    private ConnectManager connectManager;
    private AbstractModelFactory modelFactory;
    private AbstractGameFactory gameFactory;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and before the factories, so anything they call can
        // already use getInstance().
        instance = this;
        super.onCreate();
        // Both factories are built before the network client and the connect manager, so those can
        // reach them through getInstance().
        modelFactory = createModelFactory();
        gameFactory = createGameFactory();
        NetworkClient.Companion.getInstance().create();
        // Server messages received by the connection manager are shown through Messenger. The
        // callback is a Kotlin function type, hence the Unit return.
        connectManager = new ConnectManager((title, message) -> {
            Messenger.getInstance().postMessage(title, message);
            return Unit.INSTANCE;
        });
        // Set last. Screens created earlier would find it null, and logEvent skips null.
        BaseActivity.analyticsManager = com.syvavex.base.domain.managers.AnalyticsManager.Companion.getInstance(this);
    }

    /** The app-wide connection manager, which owns the game server's TCPClient. */
    public ConnectManager getConnectManager() {
        return connectManager;
    }

    /** The factory made by createModelFactory() in onCreate. */
    public AbstractModelFactory getModelFactory() {
        return modelFactory;
    }

    /** The factory made by createGameFactory() in onCreate. */
    public AbstractGameFactory getGameFactory() {
        return gameFactory;
    }

    /** Builds the game's model factory (its BaseTable subclass); called once in onCreate. */
    protected abstract AbstractModelFactory createModelFactory();

    /** Builds the game's game factory (its game state and game screen); called once in onCreate. */
    protected abstract AbstractGameFactory createGameFactory();

    /** The game's Game subclass; needs a public no-arg constructor. */
    public abstract Class<? extends Game> getGameClass();

    /** The game's help screen; it takes the help page extras that callers pass. */
    public abstract Class<? extends Activity> getHelpActivityClass();

    /** The game's preferences screen. */
    public abstract Class<? extends Activity> getPreferencesActivityClass();

    /** The game's create-table screen (a BaseCreateTableActivity subclass). */
    public abstract Class<? extends Activity> getCreateTableActivity();

    /** The game's main hall adapter; needs a (List, List, Comparator, Comparator) constructor. */
    public abstract Class<? extends MainHallAdapter> getMainHallAdapterClass();

    /** Layout id whose root view is the game's MainHallTableHeader. */
    public abstract int getMainHallHeaderLayouyId();

    /** The game's TableOptions subclass; needs a (DataInputStream) constructor. */
    public abstract Class<? extends TableOptions> getTableOptionsClass();

    /** True in debug builds; shows the hidden debug menu entries and test users. */
    public abstract boolean isDebugBuild();

    /** Version name shown as "v.x.y" and sent to the server as identification. */
    public abstract String getVersionName();

    /** The application id of the build. */
    public abstract String getApplicationId();

    /** Drawable id of the logo on the login screen. */
    public abstract int getLoginLogoDrawable();

    /** Amplitude API key. */
    public abstract String getAmplitudeKey();

    /** Twitter consumer key. */
    public abstract String getTwitterKey();

    /** Twitter consumer secret. */
    public abstract String getTwitterSecretKey();

    /** Twitter OAuth redirect URI. */
    public abstract String getTwitterRedirectURI();

    /** Game server port to use instead of the one the login returns; 0 keeps the server's. */
    public abstract int getTestGamePort();

    /** True if the client sends its locale to the game server before logging in. */
    public abstract boolean isNeedSendLocaleToSerever();

    /** True if outgoing game server messages are prefixed with their 2-byte size. */
    public abstract boolean isNeedAddSizeInfoToTCPMessage();

    /** True if moves travel as UTF strings (JSON) rather than as length-prefixed bytes. */
    public abstract boolean isExtendedMoveCommand();
}
