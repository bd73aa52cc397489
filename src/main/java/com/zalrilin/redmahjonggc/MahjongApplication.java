package com.zalrilin.redmahjonggc;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zalrilin.redmahjonggc.game.GameFactory;
import com.zalrilin.redmahjonggc.mainhall.CreateTableActivity;
import com.zalrilin.redmahjonggc.mainhall.MahjongPreferencesActivity;
import com.zalrilin.redmahjonggc.mainhall.MainHallAdpaterExtended;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;
import com.zalrilin.redmahjonggc.model.ModelFactory;
import com.zalrilin.redmahjonggc.support.MahjongHelpActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.mainhall.MainHallAdapter;
import com.syvavex.base.model.AbstractModelFactory;
import com.syvavex.base.model.TableOptions;

/**
 * The mahjong application: hands the platform this game's classes and settings.
 */
public class MahjongApplication extends BaseApplication {

    @Override
    protected AbstractModelFactory createModelFactory() {
        return new ModelFactory();
    }

    @Override
    protected AbstractGameFactory createGameFactory() {
        return new GameFactory();
    }

    @Override
    public Class<? extends Game> getGameClass() {
        return Mahjong.class;
    }

    @Override
    public Class<? extends Activity> getHelpActivityClass() {
        return MahjongHelpActivity.class;
    }

    @Override
    public Class<? extends Activity> getPreferencesActivityClass() {
        return MahjongPreferencesActivity.class;
    }

    @Override
    public Class<? extends Activity> getCreateTableActivity() {
        return CreateTableActivity.class;
    }

    @Override
    public Class<? extends MainHallAdapter> getMainHallAdapterClass() {
        return MainHallAdpaterExtended.class;
    }

    @Override
    public int getMainHallHeaderLayouyId() {
        return R.layout.mainhall_table_header_mahjong;
    }

    @Override
    public Class<? extends TableOptions> getTableOptionsClass() {
        return MahjongTableOptions.class;
    }

    @Override
    public boolean isDebugBuild() {
        // Reads the debuggable flag of the installed manifest, so it follows the build type
        // actually installed.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public String getVersionName() {
        try {
            // Looking up the app's own package; the checked exception must still be caught, and ""
            // then stands for an unknown version.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public String getApplicationId() {
        // The application id is taken to be the package name.
        return getPackageName();
    }

    @Override
    public int getLoginLogoDrawable() {
        return R.drawable.mahjong_login_logo;
    }

    /**
     * No analytics or Twitter application is configured for this build.
     */
    @Override
    public String getAmplitudeKey() {
        return "";
    }

    @Override
    public String getTwitterKey() {
        return "";
    }

    @Override
    public String getTwitterSecretKey() {
        return "";
    }

    @Override
    public String getTwitterRedirectURI() {
        return "";
    }

    /**
     * 0 keeps the game server port that the login returns.
     */
    @Override
    public int getTestGamePort() {
        return 0;
    }

    /**
     * The server localizes this game's texts, so it is told the locale before the login.
     */
    @Override
    public boolean isNeedSendLocaleToSerever() {
        return true;
    }

    /**
     * Outgoing messages carry the 2-byte size prefix, as incoming ones always do.
     */
    @Override
    public boolean isNeedAddSizeInfoToTCPMessage() {
        return true;
    }

    /**
     * Moves are the engine's JSON strings, sent and received as UTF strings.
     */
    @Override
    public boolean isExtendedMoveCommand() {
        return true;
    }
}
