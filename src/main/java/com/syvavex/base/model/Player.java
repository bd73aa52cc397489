/*
 * Models one player on the game server: identity, rating, status bit flags, table seat, account
 * balance and avatar. The status bits, set by a constructor or copied from a Stat record read off
 * a DataInputStream, drive the flag queries, the bet limit and the ticket price options. getAvatar
 * returns a bot, built-in, cached or rescaled bitmap; with none, it starts a background task that
 * sends a FINGER request, waits for statistics, downloads the image by user id and stores it
 * through setAvatar. Account and avatar changes go to listener lists that are created on first
 * registration.
 */
package com.syvavex.base.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Mode;
import com.syvavex.base.R;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A player on the game server
 *
 */
public class Player {

    /**
     * Called by setAccount with the new balance after the field has been updated.
     */
    public interface OnAccountChangedListener {
        void onAccountChanged(float account);
    }
    /**
     * Called by setAvatar and setStandartAvatar; it carries no data, so a listener has to call
     * getAvatar again to get the new image.
     */
    public interface OnAvatarChangedListener {
        void onNewAvatarDownloaded();
    }

    /**
     * Different avatar sizes for users
     */
    public enum AvatarSize {

        /**
         * The int value doubles as the index into avatarBitmaps, so it must stay 0, 1 and 2 in
         * that order.
         */
        SMALL(0), MEDIUM(1), BIG(2);

        private int value;

        AvatarSize(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any int other than 0, 1 or 2 yields null.
         */
        public static AvatarSize fromInt(int value) {
            for (int i = 0; i < values().length; ++i) {
                if (values()[i].value == value) {
                    return values()[i];
                }
            }
            return null;
        }
    }

    /**
     * Bit values OR'ed into the player's filter field, so a player can be muted and ignored at the
     * same time.
     */
    private enum Filter {
        NONE(0), MUTE(1), IGNORE(2);

        public final int value;

        Filter(int value) {
            this.value = value;
        }
    }
    
    /**
     * Every CharSequence method delegates to description, so an option is displayed as its label
     * while price holds the numeric value.
     */
    public static class PriceOption implements CharSequence {
        public final int price;
        public final String description;
        
        private PriceOption(int price, String description) {
            this.price = price;
            this.description = description;
        }

        @Override
        public char charAt(int index) {
            return description.charAt(index);
        }

        @Override
        public int length() {
            return description.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return description.subSequence(start, end);
        }
        
        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * Different status flags for users
     */
    public enum Flag {
        /**
         * Bit masks tested against the status word with &; a player can carry any combination of
         * them.
         */
        MUTE(0x1),
        ADM(0x2),
        TESTER(0x4),
        BADGUY(0x8),
        TD(0x10),
        RESERVED2(0x20),
        VIP(0x40),
        MONEY(0x80),
        PROMO(0x400),
        LIMIT(0x2000),
        LIMIT10(0x4000),
        LIMIT25(0x8000),
        LIMIT50(0xC000), // LIMIT10 | LIMIT25
        CHEATER(0x10000),
        KID(0x80000),
        CLUB(0x2000),
        BOT(0x8000000),
        ANDRDEBUG(0x4000000),
        PHANTOM(0x10000000);

        public final int value;

        Flag(int value) {
            this.value = value;
        }
    }

    /**
     * value is the highest ticket count getAvailablePriceOptions offers; LIMIT_NONE's 200 matches
     * the last option that method can produce.
     */
    public enum Limit {
        LIMIT_10(10), LIMIT_25(25), LIMIT_50(50), LIMIT_NONE(200); 
        
        public final int value;
        
        Limit(int limit) {
            value = limit;
        }
    }
    
    /**
     * Statistics record parsed from a server reply; status and rating are private and are copied
     * into the Player by setStatistics.
     */
    public static class Stat {
        public final long userId;
        public final long lastLogin;
        public final long onlineTime;
        public final int realLevel;
        public final int registration;
        public final int nGames;
        public final int nWin;
        public final int nLost;
        public final int nDraw;
        public final int avgOppRating;
        public final int maxRating;
        public final int nMt;
        public final int nMtWin;
        public final int nTr;
        public final int nTr1;
        public final int nTr2;
        public final int nTr3;
        public final int ladderPos;
        private int status;
        private int rating;

        /**
         * Fields are read in a fixed wire order, so reordering any read misaligns every value
         * after it; a stream that ends early throws IOException out of the constructor.
         */
        public Stat(DataInputStream in) throws IOException {

            // User id
            if (Game.getInstance().getGameId() == 3 ||
                    Game.getInstance().getGameId() == 4) {
                // ! Important ! Long Type
                userId = in.readLong();
            } else {
                // Combines two ints into one id; for example, reads of 1 and 5 give 0x7fffffff + 5
                // = 2147483652.
                userId = in.readInt() * 0x7fffffffL + in.readInt();
            }

            status = in.readInt();
            lastLogin = in.readInt();
            onlineTime = in.readInt();
            realLevel = in.readInt();
            registration = in.readInt();
            nGames = in.readInt();
            nWin = in.readInt();
            nLost = in.readInt();
            nDraw = in.readInt();
            avgOppRating = in.readInt();
            rating = in.readInt();
            maxRating = in.readInt();
            nMt = in.readInt();
            nMtWin = in.readInt();
            nTr = in.readInt();
            nTr1 = in.readInt();
            nTr2 = in.readInt();
            nTr3 = in.readInt();
            ladderPos = in.readInt();
        }
    }

    /**
     * Fetches a custom avatar for one size; it needs statistics because the download URL uses
     * statistics.userId.
     */
    private class DownloadCustomAvatarTask extends AsyncTask<AvatarSize, Void, Bitmap> {
        AvatarSize size;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Runs on the UI thread before the background work; the FINGER request is sent only
            // when no statistics are present, and doInBackground then waits for setStatistics to
            // fill them in.
            if (statistics == null) {
                // Send FINGER request in order to get the player's statistics
                SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(BaseApplication.getInstance().getConnectManager().getTcpClient());
                sendMessageHelper.sendFingerPid(getPid());
            }
        }

        @Override
        protected Bitmap doInBackground(AvatarSize... params) {
            size = params[0];
            // Ten checks 500 ms apart, so the task waits up to about five seconds for statistics
            // before giving up.
            int attemptsCount = 10;

            while (attemptsCount-- > 0) {
                    try {

                        if (statistics != null) {
                            break;
                        } else {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait returns null, so onPostExecute stores nothing but
                        // still clears currentDownloadTask.
                        return null;
                    }
            }

            // Without statistics there is no user id to ask for, so no request is made.
            if (statistics == null) return null;

            // The size parameter is 1 for MEDIUM and 2 for both SMALL and BIG.
            String urlString = AVATAR_URL +
                    "?size=" + (size == AvatarSize.MEDIUM ? 1 : 2) +
                    "&uid=" + statistics.userId;

            Log.v("Downloading custom avatar from " + urlString);
            return SharedHTTPClient.downloadBitmap(urlString);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread, so setAvatar and the avatar listeners are called there.
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                setAvatar(size, bitmap);
            }
            
            // Cleared on every outcome, so a later getAvatar call that still finds nothing can
            // start a new download.
            currentDownloadTask = null;
        }
    }

    private static final String AVATAR_URL     = "https://www.avatars.example/cgi-bin/get_avatar.plx";

    /**
     * Avatar bitmaps
     */
    private Bitmap[] avatarBitmaps = new Bitmap[AvatarSize.values().length];
    /**
     * Bit set of Filter values, changed only through setMuted and setIgnored.
     */
    private int filter;
    private int pid;
    private boolean join;
    private boolean away;
    private String name;
    private int avatar;
    /* Game status of user */
    private int status;
    private int rating;
    private byte gender;
    private boolean bot;
    private String country;
    private String countryCode;
    private long timeLag;
    private int advLevel;
    private float account;
    private long avatarChanged;
    /**
     * Null means the player is at no table; isIdle, isNotPlayer and getStatus rely on that.
     */
    private BaseTable table;
    private Stat statistics;
    /**
     * Non-null while a download is running, which keeps getAvatar to one download per player at a
     * time.
     */
    private DownloadCustomAvatarTask currentDownloadTask;
    /**
     * Both listener lists stay null until the first add call.
     */
    private List<OnAccountChangedListener> listeners;
    private List<OnAvatarChangedListener> avatarListeners;
    
    /**
     * Leaves gender at 0; use the other constructor to set it.
     */
    public Player(int pid, String name, int rating, int status, boolean join, boolean away, int avatar) {
        /* init users info */
        this.pid = pid;
        this.name = name;
        this.rating = rating;
        /* init game status for user */
        this.status = status;
        this.join = join;
        this.away = away;
        this.avatar = avatar;
    }

    public Player(int pid, String name, int rating, int status, boolean join, boolean away, int avatar, byte gender) {
        /* init users info */
        this.pid = pid;
        this.name = name;
        this.rating = rating;
        /* init game status for user */
        this.status = status;
        this.join = join;
        this.away = away;
        this.avatar = avatar;
        this.gender = gender;
    }

    /**
     * @return avatar of user
     */
    public Bitmap getAvatar(AvatarSize size) {

        // Checked first, so a bot always gets a bot avatar even when its id is in the built-in
        // range.
        if (isBotPlayer()) {
            return Avatar.getBotAvatar(avatar);
        }

        /* Use predefined avatars */
        if ((avatar <= 31) && (avatar >= 1)) {
            // Ids 1 to 31 are built-in images; setAvatar resets the id to 0, so a downloaded image
            // is used instead after that.
            return Avatar.getAvatar(size, avatar);
        }

        /* Try to return bitmap of exact size */
        Bitmap result = avatarBitmaps[size.value];

        // Exact size already cached: no scaling or download needed.
        if (result != null) {
            return result;
        }

        /*
        Maybe we have a bitmap of another size.
        Let's try to return it.
        */
        for (int i = 0; i < AvatarSize.values().length; ++i) {

            // Sizes are tried as SMALL, MEDIUM, BIG, and the first cached one is used.
            AvatarSize availableSize = AvatarSize.values()[i];

            if (avatarBitmaps[availableSize.value] == null) {
                continue;
            }

            // Calculate scale factor
            float scaleFactor = 1;
            
            // Only SMALL and MEDIUM have factors between them; any other pair keeps 1 and returns
            // a copy at the same dimensions, for example a 64x64 MEDIUM becomes 48x48 for SMALL.
            if (size == AvatarSize.SMALL && availableSize == AvatarSize.MEDIUM) {
                scaleFactor = 0.75f;
            }
            if (size == AvatarSize.MEDIUM && availableSize == AvatarSize.SMALL) {
                scaleFactor = 1.5f;
            }

            // Return scaled avatar (!approximate size)
            Bitmap oldBitmap = avatarBitmaps[availableSize.value];
            // The scaled copy is returned but not stored, so it is rebuilt on every call until the
            // exact size arrives.
            result = Bitmap.createScaledBitmap(
                    oldBitmap,
                    Math.round(oldBitmap.getWidth() * scaleFactor),
                    Math.round(oldBitmap.getHeight() * scaleFactor), true);
            break;

        }

        // Nothing to show yet: download the custom avatar, one download at a time
        if (result == null && currentDownloadTask == null) {
            // Started only when no size is cached; this call returns null and the image arrives
            // later through setAvatar and the avatar listeners.
            currentDownloadTask = new DownloadCustomAvatarTask();
            currentDownloadTask.execute(size);
        }

        // Return result
        return result;
    }

    public boolean isHaveAvatar(AvatarSize avatarSize) {
        // Counts only the exact size as cached, while getAvatar would also rescale another cached
        // size.
        return (avatar <= 31 && avatar >= 1) || isBotPlayer() || (avatarBitmaps[avatarSize.value] != null);
    }
    
    public byte getGender() {
        return gender;
    }

    public void setAvatar(AvatarSize avatarSize, Bitmap avatarBitmap) {

        // The bitmap's dimensions are read only when logging is enabled.
        if (Log.LOG_ENABLED) {
            Log.d("Recieved avatar of size " + avatarSize +
                    "(" + avatarBitmap.getWidth() + "x" + avatarBitmap.getHeight()
                    + ") for player " + getName());
        }

        // 31' avatars are set by default so remove id if custom avatar is set
        avatar = 0;     
        // Stored under the size's index, so later getAvatar calls return it directly and the other
        // sizes can be scaled from it.
        avatarBitmaps[avatarSize.value] = avatarBitmap;
        if (avatarListeners != null) {
            for (OnAvatarChangedListener listener: avatarListeners) {
                listener.onNewAvatarDownloaded();
            }
        }
    }

    public void setStandartAvatar(int avatarID) {
        // Only the id changes; cached bitmaps stay, but an id from 1 to 31 takes precedence over
        // them in getAvatar.
        avatar = avatarID;
        if (avatarListeners != null) {
            for (OnAvatarChangedListener listener: avatarListeners) {
                listener.onNewAvatarDownloaded();
            }
        }
    }

    /**
     * @return country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return country code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets a country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Sets a country code
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLag(long timeLag) {
        this.timeLag = timeLag;
    }

    /**
     * @return user time lag
     */
    public long getLag() {
        return timeLag;
    }

    /**
     * @return user id
     */
    public int getPid() {
        return pid;
    }

    /**
     * @return username
     */
    public String getName() {
    	// Returns a fixed placeholder when the name is null, so callers and toString never get
    	// null.
    	if (name != null) {
            return name;
        } else {
            return "USER_LOGIN";
        }
    }

    /**
     * @return nickname 
     */
    public String getMoneyUsername() {
        // The "$" prefix is added only in FULL mode and only when the MONEY bit is set.
        if ((status & Flag.MONEY.value) > 0 &&
                Mode.getCurrentMode() == Mode.FULL) {
            return "$" + getName();
        } else {
            return getName();
        }
    }

    /**
     * @return true if player is phantom bot player
     */
    public boolean isPhantomBot() {
        // Both the BOT and PHANTOM bits must be set.
        return ((status & Flag.BOT.value) > 0 &&
                (status & Flag.PHANTOM.value) > 0);
    }

    /**
     * @return the user's rating
     */
    public int getRating() {
        return rating;
    }

    /**
     * @return if user is admin return true else false
     */
    public boolean isAdmin() {
        return ((status & Flag.ADM.value) != 0);
    }

    /**
     * @return if user is a bot return true else false
     */
    public boolean isBotPlayer() {
        return ((status & Flag.BOT.value) != 0);
    }
    
    public boolean canSendLogs() {
        // True when either the ADM or the ANDRDEBUG bit is set.
        return ((status & Flag.ADM.value) != 0) ||
                ((status & Flag.ANDRDEBUG.value) != 0);        
    }
    
    public Limit getLimit() {
        
        // LIMIT50's mask contains both other limit bits, so it must be tested first; status with
        // only the 0x4000 bit gives LIMIT_10, and with both bits gives LIMIT_50.
        if ((status & Flag.LIMIT50.value) == Flag.LIMIT50.value) {
            return Limit.LIMIT_50; // (49152)
        } else if ((status & Flag.LIMIT10.value) == Flag.LIMIT10.value) {
            return Limit.LIMIT_10; // (16384)
        } else if ((status & Flag.LIMIT25.value) == Flag.LIMIT25.value) {
            return Limit.LIMIT_25; // (32768)
        } else {
            return Limit.LIMIT_NONE;
        }
    }
    
    /**
     * price is twice the ticket count, so half a ticket is 1; with LIMIT_25 and free allowed, the
     * prices are 0, 1, 2, 4, 6, 10, 20, 30, 40, 50.
     */
    public List<Player.PriceOption> getAvailablePriceOptions(boolean freeAvailable) {

        final Context context = BaseApplication.getInstance();
        Player.Limit limit = getLimit();
        
        List<Player.PriceOption> priceOptions = new ArrayList<Player.PriceOption>();
        
        // Add "free" if available
        if (freeAvailable) {
            priceOptions.add(new Player.PriceOption(0, "0 " + context.getString(R.string.tickets)));
        }

        // Add limits
        priceOptions.add(new Player.PriceOption(1, "1/2 " + context.getString(R.string.tickets)));
        // These four fixed options are always offered, whatever the limit.
        priceOptions.add(new Player.PriceOption(2, "1 " + context.getString(R.string.ticket)));
        priceOptions.add(new Player.PriceOption(4, "2 " + context.getString(R.string.tickets)));
        priceOptions.add(new Player.PriceOption(6, "3 " + context.getString(R.string.tickets)));

        // Steps by 5 from 5 up to 95, stopping early at the limit; for example, LIMIT_10 adds only
        // 5 and 10.
        for (int i = 5; i < 100 && i <= limit.value; i += 5) {
                priceOptions.add(new Player.PriceOption(i * 2, Integer.toString(i) + " " + context.getString(R.string.tickets)));
        }

        // Steps by 10 from 100 to 140, reached only when the limit is at least 100.
        for (int i = 100; i < 150 && i <= limit.value; i += 10) {
            priceOptions.add(new Player.PriceOption(i * 2, Integer.toString(i) + " " + context.getString(R.string.tickets)));
        }

        // Steps by 25 from 150 to 200; only LIMIT_NONE reaches these options.
        for (int i = 150; i <= 200 && i <= limit.value; i += 25) {
            priceOptions.add(new Player.PriceOption(i * 2, Integer.toString(i) + " " + context.getString(R.string.tickets)));
        }

        return priceOptions;
    }

    /**
     * Sets a bot flag
     */
    public void setBot(boolean bot) {
        this.bot = bot;
    }

    public void setAway(boolean away) {
        this.away = away;
    }

    public boolean isMyTable(BaseTable table) {
        // Tables are compared by tid, not by object identity.
        return table != null && getTable() != null && getTable().getTid() == table.getTid();
    }

    /**
     * @return true if players are equal
     */
    static public boolean equal(Player player1, Player player2) {
        // Two nulls also give false; players are equal only by pid.
        if (null != player1 && null != player2) {
            return player1.getPid() == player2.getPid();
        }
        return false;
    }

    /**
     * @return user's seat at the table, or -1 if not seated or table is null
     */
    public int getSeat (BaseTable table) {

        if (null == table) return -1;

        // Seats 0 to 11 are scanned, whatever the table's game player count.
        for (int i = 0; i < 12; ++i) {
            Player currentPlayer = table.getPlayer(i);
            if (currentPlayer != null && currentPlayer.getPid() == getPid())
                return i;
        }
        return -1;
    }

    /**
     * @return true if player seats on place
     */
    public boolean isPlaying(BaseTable table) {

        if (null == table) return false;

        int seat = getSeat(table);
        // Seats at or past the table's game player count are not playing seats, so a player there
        // is not playing.
        if (seat < 0 || seat >= table.getGamePlayers()) {
            return false;
        }
        return true;
    }

    /**
     * @return true if player isn't taking part in a game in progress
     */
    public boolean isNotPlayer(){
		if (table == null) {
			return true;
		}
        if (!isPlaying(table)) {
        	return true;
        }
        // Seated at a playing seat, the player counts as a non-player only while no game is in
        // progress.
        return !table.getGameState().isGameInProgress();
	}
 
    /**
     * @return if player doesn't play and doesn't watch then return true
     */
    public boolean isIdle() {
        return table == null;
    }
    
    /**
     * @return if player marked as mute return true
     */
    public boolean isMuted() {
        return (filter & Filter.MUTE.value) != 0;
    }

    /**
     * Check this player as a muted player
     */
    public void setMuted(boolean muted) {
        if (muted) {
            // The other filter bits are left unchanged, so muting keeps any ignore setting.
            filter |= Filter.MUTE.value;
        } else {
            filter &= ~Filter.MUTE.value;
        }
    }

    /**
     * @return if player marked as ignored return true
     */
    public boolean isIgnored() {
        return (filter & Filter.IGNORE.value) != 0;
    }

    public void setIgnored(boolean ignored) {
        if (ignored) {
            filter |= Filter.IGNORE.value;
        } else {
            filter &= ~Filter.IGNORE.value;
        }
    }
    
    /**
     * @return true if player has the money flag and paid mode isn't disabled
     */
    public boolean isMoneyPlayer() {
        // ONLY_FREE mode hides the MONEY bit entirely.
        if (Mode.getCurrentMode() == Mode.ONLY_FREE)
            return false;
        return (status & Flag.MONEY.value) != 0;
    }

    /**
     * @return if user is vip return true else false
     */
    public boolean isVip() {
        return (status & Flag.VIP.value) != 0;
    }
    
    /**
     * Checks if player is touraments director
     */
    public boolean isTD() {
        return (status & Flag.TD.value) != 0;
    }

    /**
     * @return if user is tester return true, else false
     */
    public boolean isTester() {
        return (status & Flag.TESTER.value) != 0;
    }

    public BaseTable getTable() {
        return table;
    }

    public void setTable(BaseTable table) {
        this.table = table;
    }

    public Stat getStatistics() {
        return statistics;
    }

    public void setStatistics(Stat statistics) {
        this.statistics = statistics;
        // Overwrites the constructor's status and rating with the statistics values; statistics
        // must not be null, since its fields are read here.
        status = statistics.status;
        rating = statistics.rating;
    }

    public String getStatus() {
        final Context context = BaseApplication.getInstance();
        
        // Away takes precedence over any table state.
        if (away) {
            return context.getString(R.string.player_status_away);
        } else {
            if (table == null) {
                return context.getString(R.string.player_status_idle);
            } else {
                // Seats at or past the game player count count as watching.
                if (getSeat(table) >= table.getGamePlayers()) {
                    return context.getString(R.string.player_status_watching);
                }

                // At a playing seat, the table's isAllPlaying decides between playing and waiting.
                if (table.isAllPlaying())
                    return context.getString(R.string.player_status_playing);
                else
                    return context.getString(R.string.player_status_waiting);
            }
        }
    }

    public float getAccount() {
        return account;
    }

    public void setAccount(float account) {
        this.account = account;
        // Listeners are called synchronously on the caller's thread, in the order they were added.
        if (listeners != null) {
        	for (OnAccountChangedListener listener: listeners) {
        		listener.onAccountChanged(account);
        	}
        }
    }

    public void setAdvLevel(int advLevel) {
        this.advLevel = advLevel;
    }

    public int getAdvLevel() {
        return advLevel;
    }

    @Override
    public String toString() {
    	return getName();
    }

	public void addOnAccountChangedListener(OnAccountChangedListener listener) {
		if (listeners == null) {
			listeners = new LinkedList<Player.OnAccountChangedListener>();
		}
		// A listener that is already registered is not added twice, so it is notified once per
		// change.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeOnAccountChangedListener(OnAccountChangedListener listener) {
		// Valid only after at least one add, since the list is created there.
		listeners.remove(listener);		
	}
	
    /**
     * Same lazy creation and duplicate check as the account listeners.
     */
    public void addOnAvatarChangedListener(OnAvatarChangedListener listener) {
        if (avatarListeners == null) {
            avatarListeners = new LinkedList<Player.OnAvatarChangedListener>();
        }
        if (!avatarListeners.contains(listener)) {
            avatarListeners.add(listener);
        }
    }

    public void removeOnAvatarChangedListener(OnAvatarChangedListener listener) {
        // Like account removal, this needs an earlier add to have created the list.
        avatarListeners.remove(listener);
    }

}
