/*
 * Runs a game table screen in which a native SDL game view draws the board and an Android overlay
 * draws the HUD: player panels, status text with action buttons, chat bubbles, round info and the
 * auto-pass button. Server-side table and state changes arrive through the table and game-state
 * listener callbacks, and native game events arrive through EventManager callbacks. Both are
 * turned into Gson JSON and sent back to the native side through postEventToGame, keyed by a
 * ServerEvent code. Player actions and moves go to the server through SendMessageHelper. Screen
 * marker positions reported by the native side, and the positions map from seat number to screen
 * side, are shared state that the layout, chat and round-info code all read. The native bridge is
 * initialised in onCreate before any event is posted, listeners are attached in onResume and
 * detached in onPause, and a HIDE_LOADING HUD event triggers the full batch of settings, texts,
 * options and players that the native game needs.
 */
package com.zalrilin.redmahjonggc.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.zalrilin.redmahjonggc.LocaleUtil;
import com.zalrilin.redmahjonggc.Mahjong;
import com.zalrilin.redmahjonggc.MahjongApplication;
import com.zalrilin.redmahjonggc.R;
import com.zalrilin.redmahjonggc.dto.AutoPassOptionsDto;
import com.zalrilin.redmahjonggc.dto.ButtonClickedDto;
import com.zalrilin.redmahjonggc.dto.ChangeHudDto;
import com.zalrilin.redmahjonggc.dto.ChangeHudHideAllDto;
import com.zalrilin.redmahjonggc.dto.ChangeHudShowDialogDto;
import com.zalrilin.redmahjonggc.dto.ChangeHudShowMessageDto;
import com.zalrilin.redmahjonggc.dto.ChangeHudShowPanelsDto;
import com.zalrilin.redmahjonggc.dto.ChangePreferencesDto;
import com.zalrilin.redmahjonggc.dto.FocusPlayerChangedDto;
import com.zalrilin.redmahjonggc.dto.GameAspectDto;
import com.zalrilin.redmahjonggc.dto.GameDoraChangedDto;
import com.zalrilin.redmahjonggc.dto.GameEndDto;
import com.zalrilin.redmahjonggc.dto.GameMarkerDto;
import com.zalrilin.redmahjonggc.dto.GameMarkersDto;
import com.zalrilin.redmahjonggc.dto.GamePauseDto;
import com.zalrilin.redmahjonggc.dto.GameRiichiDeclaredDto;
import com.zalrilin.redmahjonggc.dto.GameSettingsDto;
import com.zalrilin.redmahjonggc.dto.GameStatsDto;
import com.zalrilin.redmahjonggc.dto.GameTableOptionsDto;
import com.zalrilin.redmahjonggc.dto.GameTurnChangedDto;
import com.zalrilin.redmahjonggc.dto.NeedStartReceivedDto;
import com.zalrilin.redmahjonggc.dto.PlayerChangedDto;
import com.zalrilin.redmahjonggc.dto.PlayersChangedDto;
import com.zalrilin.redmahjonggc.dto.TableOptionsDto;
import com.zalrilin.redmahjonggc.dto.VariantDto;
import com.zalrilin.redmahjonggc.game.autopass.AutoPassAdapter;
import com.zalrilin.redmahjonggc.game.autopass.AutoPassDialogFragment;
import com.zalrilin.redmahjonggc.mainhall.CreateTableActivity;
import com.zalrilin.redmahjonggc.mainhall.MahjongPreferencesActivity;
import com.zalrilin.redmahjonggc.model.MahjongTableOptions;
import com.zalrilin.redmahjonggc.model.Table;
import com.zalrilin.redmahjonggc.util.AutoPassListUtils;
import com.zalrilin.redmahjonggc.view.HandView;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.data.preferences.MadjongPreferences;
import com.syvavex.base.data.preferences.SettingPreferences;
import com.syvavex.base.domain.helpers.SendMessageHelper;
import com.syvavex.base.game.ReconnectionView;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.ChatLineModel;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.ContactUsActivity;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.libsdl.app.SDLActivity;

/**
 * Extends SDLActivity, so the native game surface is created by the superclass. This class only
 * adds the Android overlay on top of it and bridges events in both directions.
 */
public class GameActivity extends SDLActivity implements EventManager.EventManagerListener, OnGameMahjongStateChangedListener, OnGameMahjongTableChangedListener,
        GameResultsFragment.OnGameResultsFragmentInteractionListener,
        AutoPassDialogFragment.AutopassDialogInteractionListener {
    /**
     * Fallback name passed to the projection preference getter when nothing is stored. With this
     * value the game starts in 3D, and the projection button is labelled "2D", the mode it would
     * switch to.
     */
    private static final GameSettingsDto.GameProjection DEFAULT_GAME_PROJECTION = GameSettingsDto.GameProjection.PROJECTION_3D;

    /**
     * Menu item ids. onCreateMenu registers them with the menu, onUpdateMenu toggles their
     * visibility, and onMenuItemClick switches on them.
     */
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_PREFERENCES = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_RECONNECT = 5;
    public static final int MENU_CLOSE = 6;
    public static final int MENU_SOUND = 7;
    public static final int MENU_RULES = 9;
    public static final int MENU_RESIGN = 10;
    public static final int MENU_ABORT = 11;
    public static final int MENU_CONTACT_US = 12;

    /**
     * Fragment tags used when dialogs and the results fragment are added. The round-info tag is
     * also passed when the auto-pass dialog is shown. The results tag is used to find that
     * fragment again so it can be removed.
     */
    public static final String DIALOG_FRAGMENT_GAME_ROUND_INFO = "dialog_game_round_info";
    public static final String DIALOG_FRAGMENT_GAME_DELAY = "dialog_game_delay";
    public static final String FRAGMENT_TAG_GAME_RESULTS = "GAME_RESULTS";
    /**
     * Action names that can appear inside bracketed button tokens of a status message.
     * onUserClickGameButton matches them to choose special handling: an invite screen, or a
     * confirmation before riichi.
     */
    public static final String ACTION_RIICHI = "RIICHI";
    public static final String ACTION_INVITE = "INVITE";

    /**
     * Computed once at class load as 5dp in pixels. It is used as the gap between a panel and the
     * screen edge when a panel position is clamped, and as the gap between the bottom panel and
     * the message container.
     */
    public static final int PLAYER_CONTAINER_OFFSET = DIPConvertor.dptopx(5);

    /**
     * Holds the most recent meld-selection dialog, so that a choice click or a later "hide dialog"
     * HUD event can dismiss it. Each new meld dialog overwrites the reference.
     */
    private AlertDialog meldAlertDialog;
    /**
     * Latest dora tiles reported by the native game. The value stays null until the first dora
     * event and is passed as is to RoundInfoDialogFragment.
     */
    private String[] doraTiles;

    /**
     * View references bound in initControls after the overlay layout is inflated. They are null
     * until then, so no HUD method may run before onCreate has finished initControls.
     */
    private TextView messageIndicatorView;
    private RelativeLayout buttonChat;
    private ImageView buttonMenu;
    private LinearLayout playerContainerUp;
    private LinearLayout playerContainerLeft;
    private LinearLayout playerContainerRight;
    private LinearLayout playerContainerDown;
    private TextView textViewSeatUpMessageBubble;
    private TextView textViewSeatLeftMessageBubble;
    private TextView textViewSeatRightMessageBubble;
    private TextView textViewSeatDownMessageBubble;

    private Button buttonRoundInfo;
    private TextView textViewSeatUpPlayerName;
    private Button buttonSeatUpBan;
    private TextView textViewSeatUpPlayerPoints;
    private ImageView imageViewSeatUpPlayerAvatar;
    private ImageView imageViewSeatUpRiichiWand;
    private FlexboxLayout containerMessages;
    private View rootElement;

    /**
     * Assigned as a side effect of the dataProvider initializer on the next line. Java runs field
     * initializers in source order, so client is already set when sendMessageHelper is initialised
     * right after.
     */
    private TCPClient client;
    /**
     * Runs during construction, before onCreate, and takes the TCP client from the inherited
     * connection manager. The data provider is used to reach the current table and player.
     */
    private DataProvider dataProvider = (client = getConnectManager().getTcpClient()).getDataProvider();
    private SendMessageHelper sendMessageHelper = SendMessageHelper.Companion.getInstance(client);
    /**
     * Screen markers sent by the native game. Layout code multiplies their x and y by the decor
     * view width and height, so they act as fractions of the screen. Each stays null until
     * onGameMarkersEventReceived stores one, and while it is null the matching panel is hidden or
     * left where it is.
     */
    private GameMarkerDto topGameMarkerDto;
    private GameMarkerDto rightGameMarkerDto;
    private GameMarkerDto leftGameMarkerDto;
    private GameMarkerDto bottomGameMarkerDto;
    private GameMarkerDto bottomWallGameMarkerDto;
    /**
     * Last delay dialog shown by onGameDelayReceived. It is kept so that a later "no delay" call
     * can dismiss it.
     */
    private GameDelayDialogFragment gameDelayDialogFragment;

    /**
     * Latest round statistics stored by showRoundInfo. onShowStatsEventReceived reads it to open
     * the round-info dialog on request from the native game.
     */
    private GameStatsDto currentGameStatus;
    /**
     * Maps a server seat number to the screen side where that seat's panel is drawn. showPanel
     * only adds or overwrites entries. showRoundInfo, showChatMessage, hidePanels and
     * redrawPlayersContainers read it to find which panel belongs to a seat.
     */
    private Map<Integer, GameSeat> positions = new HashMap<>();

    /**
     * Shared singleton holding the player's auto-pass choices. Because it outlives this activity,
     * updateAutoPassListIfNeed can push stored choices again after recreation. eventOnCloseTable
     * clears it.
     */
    private AutoPassListUtils autoPassUtils = AutoPassListUtils.Companion.getInstance();

    private TextView textViewSeatLeftPlayerName;
    private Button buttonSeatLeftBan;
    private TextView textViewSeatLeftPlayerPoints;
    private ImageView imageViewSeatLeftPlayerAvatar;
    private ImageView imageViewSeatLeftRiichiWand;

    private TextView textViewSeatRightPlayerName;
    private Button buttonSeatRightBan;
    private TextView textViewSeatRightPlayerPoints;
    private ImageView imageViewSeatRightPlayerAvatar;
    private ImageView imageViewSeatRightRiichiWand;

    private TextView textViewSeatDownPlayerName;
    private TextView textViewSeatDownPlayerPoints;
    private ImageView imageViewSeatDownPlayerAvatar;
    private ImageView imageViewSeatDownRiichiWand;

    /**
     * Count of chat messages received since the chat button was last pressed.
     * updateMessageCountView shows it as a badge capped at 99.
     */
    private int unreadedMessagesCount = 0;
    /**
     * Set in onResume while a game is in progress. While it is true, onMoveReceived drops incoming
     * moves. reloadGameState clears it and requests the full game progress from the server.
     */
    private boolean needLoadProgress;

    /**
     * Set by onRestart, so the next onResume knows the activity is coming back from being stopped.
     * It then reloads progress, resends settings and resends the players list.
     */
    boolean isNeedReconnect = false;


    /**
     * Returns the content frame captured in initControls. It is null if the content frame lookup
     * failed.
     */
    @Override
    protected View getLayoutRootElement() {
        return rootElement;
    }

    /**
     * No layout resource is supplied here. The HUD is inflated by hand and attached on top of the
     * SDL layout in initControls.
     */
    @Override
    protected int getLayout() {
        return 0;
    }

    /**
     * Number of columns the inherited menu uses to lay out the buttons added in onCreateMenu.
     */
    @Override
    protected int getMenuColumnsCount() {
        return 6;
    }

    /**
     * The order matters. initJNI binds the native bridge before anything can call postEventToGame.
     * initControls binds the views that createRoundInfo and projectionButton use. The auto-pass
     * update is posted to the main looper, so it runs after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initJNI();
        initControls();

        createRoundInfo();
        projectionButton();
        updateAutoPassListIfNeed();
    }

    /**
     * The button label always names the projection a click would switch to. For example, if
     * PROJECTION_2D is stored, the label is "3D". A click stores PROJECTION_3D, relabels the
     * button "2D" and resends graphic settings.
     */
    private void projectionButton() {
        final Button projectionButton = findViewById(R.id.button_game_projection);
        String projection = MadjongPreferences.Companion.getInstance().getKeyGameProjection(DEFAULT_GAME_PROJECTION.name());
        // Enum valueOf needs the stored string to be an exact constant name, such as
        // PROJECTION_2D. Any other string throws.
        GameSettingsDto.GameProjection projectionType = GameSettingsDto.GameProjection.valueOf(projection);

        if (projection != null) {
            if (projectionType == GameSettingsDto.GameProjection.PROJECTION_2D) {
                projectionButton.setText("3D");
            } else {
                projectionButton.setText("2D");
            }
        }

        projectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again on every click instead of trusting the label, so
                // the toggle always starts from the stored value.
                String currentProjection = MadjongPreferences.Companion.getInstance().getKeyGameProjection(DEFAULT_GAME_PROJECTION.name());
                GameSettingsDto.GameProjection currentProjectionType = GameSettingsDto.GameProjection.valueOf(currentProjection);

                if (currentProjectionType == GameSettingsDto.GameProjection.PROJECTION_2D) {
                    MadjongPreferences.Companion.getInstance().setKeyGameProjection(GameSettingsDto.GameProjection.PROJECTION_3D.name());
                    projectionButton.setText("2D");
                    // Passing true also asks the native game to recalculate screen markers. Panel
                    // positions come from those markers, and they change when the projection
                    // changes.
                    sendGraphicSettings(true);
                } else {
                    MadjongPreferences.Companion.getInstance().setKeyGameProjection(GameSettingsDto.GameProjection.PROJECTION_2D.name());
                    projectionButton.setText("3D");
                    sendGraphicSettings(true);
                }
            }
        });
    }

    /**
     * Shows placeholder round statistics before the native game sends real ones: east wind, dealer
     * and first dealer at seat 0, round 1, deal 1, counter 0. This makes the round-info button
     * visible and clickable from the start, and also fills currentGameStatus.
     */
    private void createRoundInfo() {
        GameStatsDto gameStats = new GameStatsDto();
        gameStats.setWind("EAST");
        gameStats.setDealerSeat(0);
        gameStats.setFirstDealerSeat(0);
        gameStats.setRoundNumber(1);
        gameStats.setDealsCount(1);
        gameStats.setCounter(0);
        showRoundInfo(gameStats);
    }

    /**
     * Takes the first child of the content frame, which the cast requires to be a RelativeLayout,
     * and appends the inflated game_overlay to it. Added last, the overlay draws above the game
     * surface. All findViewById lookups come after addView because the ids live in that inflated
     * layout.
     */
    private void initControls() {
        FrameLayout decorView = getWindow().getDecorView().findViewById(android.R.id.content);
        if (decorView != null) {
            RelativeLayout decorViewParent = (RelativeLayout) decorView.getChildAt(0);
            View mainLayout = LayoutInflater.from(this).inflate(R.layout.game_overlay, null);
            decorViewParent.addView(mainLayout);

            buttonMenu = findViewById(R.id.button_menu);
            buttonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });

            buttonChat = findViewById(R.id.button_chat);
            buttonChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The counter is cleared and the badge refreshed before the chat screen opens,
                    // so the badge is empty when the player comes back.
                    unreadedMessagesCount = 0;
                    updateMessageCountView();
                    onChatButtonClick(v);
                }
            });

            messageIndicatorView = findViewById(R.id.message_indicator);
            updateMessageCountView();

            playerContainerUp = findViewById(R.id.player_container_north);
            buttonSeatUpBan = findViewById(R.id.button_north_ban);
            textViewSeatUpPlayerName = findViewById(R.id.text_view_north_player_name);
            textViewSeatUpPlayerPoints = findViewById(R.id.text_view_north_player_points);
            textViewSeatUpMessageBubble = findViewById(R.id.message_bubble_north_side);
            imageViewSeatUpPlayerAvatar = findViewById(R.id.image_view_north_player_avatar);
            imageViewSeatUpRiichiWand = findViewById(R.id.image_riichi_wand_north);

            playerContainerLeft = findViewById(R.id.player_container_west);
            buttonSeatLeftBan = findViewById(R.id.button_west_ban);
            textViewSeatLeftPlayerName = findViewById(R.id.text_view_west_player_name);
            textViewSeatLeftPlayerPoints = findViewById(R.id.text_view_west_player_points);
            textViewSeatLeftMessageBubble = findViewById(R.id.message_bubble_west_side);
            imageViewSeatLeftPlayerAvatar = findViewById(R.id.image_view_west_player_avatar);
            imageViewSeatLeftRiichiWand = findViewById(R.id.image_riichi_wand_west);

            playerContainerRight = findViewById(R.id.player_container_east);
            buttonSeatRightBan = findViewById(R.id.button_east_ban);
            textViewSeatRightPlayerName = findViewById(R.id.text_view_east_player_name);
            textViewSeatRightPlayerPoints = findViewById(R.id.text_view_east_player_points);
            textViewSeatRightMessageBubble = findViewById(R.id.message_bubble_east_side);
            imageViewSeatRightPlayerAvatar = findViewById(R.id.image_view_east_player_avatar);
            imageViewSeatRightRiichiWand = findViewById(R.id.image_riichi_wand_east);

            textViewSeatDownPlayerName = findViewById(R.id.text_view_south_player_name);
            textViewSeatDownPlayerPoints = findViewById(R.id.text_view_south_player_points);
            textViewSeatDownMessageBubble = findViewById(R.id.message_bubble_south_side);
            imageViewSeatDownPlayerAvatar = findViewById(R.id.image_view_south_player_avatar);
            playerContainerDown = findViewById(R.id.player_container_south);
            imageViewSeatDownRiichiWand = findViewById(R.id.image_riichi_wand_south);
            containerMessages = findViewById(R.id.container_messages);
            // Places the status-message container to the right of the bottom player panel,
            // stretching to the right edge, with its bottom aligned to view_dummy and a 65dp
            // bottom margin. onPlayEventReceived reapplies these same params.
            // onStartButtonVisibility replaces them with centred ones.
            final RelativeLayout.LayoutParams containerLayoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            containerLayoutParam.addRule(RelativeLayout.RIGHT_OF, playerContainerDown.getId());
            containerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            containerLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_dummy);
            containerLayoutParam.setMargins(DIPConvertor.dptopx(8),0,0,DIPConvertor.dptopx(65));
            containerMessages.setLayoutParams(containerLayoutParam);
            containerMessages.setBackgroundResource(0);
            containerMessages.setJustifyContent(JustifyContent.FLEX_START);
            // Uses the same path as a HIDE_ALL event from the game. hidePanels only acts on seats
            // already recorded in positions.
            final ChangeHudHideAllDto changeHudHideAllDto = new ChangeHudHideAllDto();
            changeHudHideAllDto.setHide(true);
            hidePanels(changeHudHideAllDto);

            // Tapping any of the four chat bubbles opens the same chat screen as the chat button,
            // without resetting the unread counter.
            textViewSeatDownMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChatButtonClick(v);
                }
            });

            textViewSeatUpMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChatButtonClick(v);
                }
            });

            textViewSeatLeftMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChatButtonClick(v);
                }
            });

            textViewSeatRightMessageBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChatButtonClick(v);
                }
            });

            buttonRoundInfo = findViewById(R.id.button_round_info);
            // Hidden at inflation. createRoundInfo, called right after initControls, posts the
            // runnable that makes it visible with the placeholder wind.
            buttonRoundInfo.setVisibility(View.GONE);
            // The inherited reconnection view. onResume attaches the current game state to it, and
            // onOpponentLostConnection sets its disclaimer text.
            reconnectionView = findViewById(R.id.reconnectionDialog);
        }
        // Assigned even when the content frame lookup returned null. In that case
        // getLayoutRootElement returns null and none of the HUD views are bound.
        rootElement = decorView;
    }

    /**
     * Registers for native events first, then reloads the table from the data provider. Without a
     * table, the player is sent to the main hall when still connected (CLEAR_TOP with SINGLE_TOP
     * reuses an existing hall instance), or to login otherwise. With a table, it subscribes to
     * table and state changes, which onPause undoes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EventManager.getInstance().addListener(this);
        //resume table
        table = dataProvider.getMyTable();
        if (table == null) {
            if (client.isConnected()) {
                Intent intent = new Intent(this, MainHallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                switchToLoginScreen();
            }
        } else {
            table.addOnTableChangedListener(this);
            state = (GameState) table.getGameState();
            reconnectionView.setState(state);
            getState().addOnGameStateChangedListener(this);

            // During a running game, moves are held back until progress is reloaded. After a
            // restart the reload happens here. On a first start it happens later, when a
            // HIDE_LOADING event leads to onOptionsChanged and then reloadGameState.
            if (state.isGameInProgress()) {
                needLoadProgress = true;
                if (isNeedReconnect) {
                    reloadGameState();
                    sendPreferencesSettings();
                    sendGraphicSettings(false);
                }
            }
            // The flag is cleared here, so an ordinary resume that does not follow onRestart does
            // not resend the players list.
            if (isNeedReconnect) {
                isNeedReconnect = false;
                onPlayersChanged();
            }
        }
    }

    /**
     * Only acts when the shared auto-pass list already holds choices, for example after the
     * activity was recreated. Posting to the main looper delays onAutopassOptionsUpdated until
     * after onCreate. That call sends the stored choices to the native game and relabels the
     * button if it already exists.
     */
    private void updateAutoPassListIfNeed() {
        List<AutoPassAdapter.CheckableAutopass> autopassList = autoPassUtils.getAutopassList();
        if (autopassList != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAutopassOptionsUpdated(autoPassUtils.getAutopassList());
                }
            });
        }
    }

    /**
     * Mirrors onResume by removing the EventManager, table and state listeners, so callbacks stop
     * while the activity is in the background. It also tells the sound engine that the table is no
     * longer visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        EventManager.getInstance().removeListener(this);
        if (table != null) {
            table.removeOnTableChangedListener(this);
            getState().removeOnGameStateChangedListener(this);

            SoundEngine.getInstance().setGameTableVisible(false);
        }
    }

    /**
     * Android calls onRestart before onResume when a stopped activity returns. The flag makes that
     * onResume reload progress and players.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        isNeedReconnect = true;
    }

    /**
     * Native entry point that sets up the bridge between this activity and the game code. onCreate
     * calls it before any event is posted.
     */
    public native void initJNI();

    /**
     * Native call that delivers one event to the game. action is a ServerEvent value and value is
     * a JSON payload or an empty string.
     */
    public native void postEventToGame(int action, String value);

    /**
     * Same as the native call, with optional logging of the event name and code. fromVal returns
     * null for a code with no enum constant, and the log then prints "null" in place of the name.
     */
    public void postEventToGame(int action, String value, boolean needLog) {
        if (needLog) {
            Log.d("[EventManager] Client -> Game[Urho] Sending event " + ServerEvent.fromVal(action) + "(" + action + "), params=" + value);
        }
        postEventToGame(action, value);
    }

    @Override
    public GameState getState() {
        return (GameState) state;
    }

    @Override
    protected Table getTable() {
        return (Table) table;
    }

    /**
     * The stats are stored on the calling thread before posting, so onShowStatsEventReceived sees
     * the newest stats even if the UI runnable has not run yet. The wind label comes from a string
     * resource built from the wind name, for example "EAST" gives "wind_east_short". The first
     * dealer's panel name is underlined, and all four names are cleared first.
     */
    private void showRoundInfo(final GameStatsDto gameStats) {
        this.currentGameStatus = gameStats;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameStats != null) {
                    if (buttonRoundInfo.getVisibility() != View.VISIBLE) {
                        buttonRoundInfo.setVisibility(View.VISIBLE);
                    }
                    if (!TextUtils.isEmpty(gameStats.getWind())) {
                        String windString = LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, "wind_" + gameStats.getWind().toLowerCase(Locale.US) + "_short");
                        buttonRoundInfo.setText(windString);
                    }

                    if (table != null) {
                        Player player = null;
                        if (gameStats.getFirstDealerSeat() != null) {
                            player = table.getPlayer(gameStats.getFirstDealerSeat());
                        }
                        textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                        // The underline needs the first dealer's seat to be in positions. A seat
                        // that showPanel has not placed yet gets no underline.
                        if (player != null && positions.get(player.getSeat(getTable())) != null) {
                            switch (positions.get(player.getSeat(getTable()))) {
                                case UP:
                                    textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case LEFT:
                                    textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case RIGHT:
                                    textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                case DOWN:
                                    textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // A new listener is set on each call, so the dialog always shows the stats
                    // passed in the latest call.
                    buttonRoundInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager fm = GameActivity.this.getFragmentManager();

                            Player dealerPlayer = null;
                            if (gameStats.getDealerSeat() != null) {
                                dealerPlayer = table.getPlayer(gameStats.getDealerSeat());
                            }

                            Player firstDealer = null;
                            if (gameStats.getFirstDealerSeat() != null) {
                                firstDealer = table.getPlayer(gameStats.getFirstDealerSeat());
                            }

                            // The rounds number from the table options is cast to int. The game
                            // type string is upper-cased with the US locale and must match a
                            // Mahjong.GameType constant name, for example "riichi_mahjong" becomes
                            // RIICHI_MAHJONG.
                            RoundInfoDialogFragment.newInstance(gameStats.getWind(), dealerPlayer != null ? dealerPlayer.getName() : "",
                                    firstDealer != null ? firstDealer.getName() : "", table.getOpt().minPoints, gameStats.getRoundNumber(),
                                    (int) ((MahjongTableOptions) table.getOpt()).gameTableOptions.getRoundsNumber(), doraTiles,
                                    gameStats.getDealsCount(), table.getOpt().maxPoints,
                                    Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)),
                                    gameStats.getRiichi(), gameStats.getCounter(), getTable().getMatchStringLong())
                                    .show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
                        }
                    });
                }

            }
        });
    }

    /**
     * Runs on the UI thread. It stores the seat's score in the game state, then fills the panel
     * for the side given by the event. If the table has no player in that seat, nothing else
     * happens and positions is not updated. For the LEFT and RIGHT sides it also sets the position
     * and rotation of both side panels.
     */
    private void showPanel(final ChangeHudShowPanelsDto changeHudShowPanelsDto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getState().setPointsForSeat(changeHudShowPanelsDto.getSeat(), changeHudShowPanelsDto.getScore());
                final Player player = table.getPlayer(changeHudShowPanelsDto.getSeat());
                if (player != null) {
                    // This is the only place positions is filled. The side recorded here is what
                    // later chat bubbles, the dealer underline and hidePanels use for this seat.
                    positions.put(changeHudShowPanelsDto.getSeat(), changeHudShowPanelsDto.getPosition());
                    switch (changeHudShowPanelsDto.getPosition()) {
                        case UP:

                            playerContainerUp.setVisibility(View.VISIBLE);
                            // Tapping a panel opens the info screen for that player, identified by
                            // pid under the PLAYER_EXTRA key.
                            playerContainerUp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
                                    i.putExtra("PLAYER_EXTRA", player.getPid());
                                    getContext().startActivity(i);
                                }
                            });
                            textViewSeatUpPlayerName.setText(player.getName());
                            // Pixel padding of 6dp on the left and 16dp on the right around the
                            // name, converted at call time.
                            textViewSeatUpPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatUpPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            // true selects the north-specific avatar background. The other three
                            // sides pass false.
                            setAvatar(imageViewSeatUpPlayerAvatar, player, (ViewGroup) textViewSeatUpPlayerName.getParent(), true);

                            Player currentPlayer = dataProvider.getCurrentPlayer();
                            // The ban button is shown only to the table owner while playing and
                            // before the game starts. Ownership is checked by comparing pids.
                            if (state.imPlaying() && table.getOwner() == currentPlayer.getPid() && !state.isGameInProgress()) {
                                buttonSeatUpBan.setVisibility(View.VISIBLE);
                                buttonSeatUpBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onBanButtonClick(v, player);
                                    }
                                });
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) buttonSeatUpBan.getLayoutParams();
                                // With a small avatar the ban button is pushed down 8dp, otherwise
                                // 0dp.
                                layoutParams.setMargins(0, DIPConvertor.dptopx(player.isHaveAvatar(Player.AvatarSize.SMALL) ? 8 : 0), 0, 0);
                                buttonSeatUpBan.setLayoutParams(layoutParams);
                            } else {
                                buttonSeatUpBan.setVisibility(View.GONE);
                            }
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatUpMessageBubble.getLayoutParams();
                            // The chat bubble sits 30dp below the top with an avatar and 20dp
                            // without one, so it clears the taller panel.
                            layoutParams.setMargins(0, DIPConvertor.dptopx(player.isHaveAvatar(Player.AvatarSize.SMALL) ? 30 : 20), 0, 0);
                            textViewSeatUpMessageBubble.setLayoutParams(layoutParams);
                            break;
                        case LEFT:
                            playerContainerLeft.setVisibility(View.VISIBLE);
                            playerContainerLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
                                    i.putExtra("PLAYER_EXTRA", player.getPid());
                                    getContext().startActivity(i);
                                }
                            });
                            textViewSeatLeftPlayerName.setText(player.getName());
                            textViewSeatLeftPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatLeftPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatLeftPlayerAvatar, player, (ViewGroup) textViewSeatLeftPlayerName.getParent(), false);

                            currentPlayer = dataProvider.getCurrentPlayer();
                            if (state.imPlaying() && table.getOwner() == currentPlayer.getPid() && !state.isGameInProgress()) {
                                buttonSeatLeftBan.setVisibility(View.VISIBLE);
                                buttonSeatLeftBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onBanButtonClick(v, player);
                                    }
                                });
                            } else {
                                buttonSeatLeftBan.setVisibility(View.GONE);
                            }

                            final Player finalCurrentPlayer = currentPlayer;
                            // Because the first term requires no game in progress, the whole
                            // condition holds only when no game is running and the current player
                            // owns the table. In that case both side panels stay horizontal
                            // (rotation 0) beside their markers. Otherwise they are rotated 270
                            // degrees.
                            if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == finalCurrentPlayer.getPid())) {
                                // A one-shot global layout listener. It waits for a layout pass so
                                // the panel's width is measured, then removes itself so it runs
                                // only once.
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerLeft.setRotation(0f);
                                        if (leftGameMarkerDto != null) {
                                            // The panel is right-aligned to the left marker. For
                                            // example, with a width of 1920, marker x 0.1 and a
                                            // panel 300 wide, 192 - 300 = -108. This is not above
                                            // 0, so x is clamped to the edge offset.
                                            float currentX = width * leftGameMarkerDto.getX() - playerContainerLeft.getWidth();
                                            if (currentX <= 0) {
                                                currentX = PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * leftGameMarkerDto.getY();

                                            int textBubbleTopOffset = 0;

                                            // With a small avatar the panel is lifted 11dp so its
                                            // text lines up with the marker.
                                            if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                textBubbleTopOffset = DIPConvertor.dptopx(11);
                                            }

                                            playerContainerLeft.setX(currentX);
                                            playerContainerLeft.setY(currentY - textBubbleTopOffset);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerRight.setRotation(0f);
                                        if (rightGameMarkerDto != null) {
                                            // The panel is placed one panel width right of the
                                            // marker and clamped inside the screen. For example,
                                            // with a width of 1920, marker x 0.9 and a panel 300
                                            // wide, 1728 + 300 = 2028 ≥ 1920, so x becomes 1920 -
                                            // 300 - offset.
                                            float currentX = width * rightGameMarkerDto.getX() + playerContainerRight.getWidth();
                                            if (currentX >= width) {
                                                currentX = width - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * rightGameMarkerDto.getY();
                                            int textBubbleTopOffset = 0;
                                            if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                textBubbleTopOffset = DIPConvertor.dptopx(11);
                                            }

                                            playerContainerRight.setX(currentX);
                                            playerContainerRight.setY(currentY - textBubbleTopOffset);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        // The rotated case. A 270-degree rotation turns about the
                                        // view centre, so the visible edge moves by (width -
                                        // height) / 2. The offset adds the height to that.
                                        playerContainerLeft.setRotation(270f);
                                        if (leftGameMarkerDto != null) {
                                            playerContainerLeft.setVisibility(View.VISIBLE);
                                            // The subtraction and halving are done in int
                                            // arithmetic before conversion to float. For example,
                                            // a panel 300 by 60 gives (240)/2 + 60 = 180, so x =
                                            // width × markerX - 180.
                                            float playerContainerLeftOffset = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                                            float currentX = width * leftGameMarkerDto.getX() - playerContainerLeftOffset;
                                            if (currentX <= 0) {
                                                int textBubbleTopOffset = 0;
                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    textBubbleTopOffset = PLAYER_CONTAINER_OFFSET * 2;
                                                } else {
                                                    textBubbleTopOffset = PLAYER_CONTAINER_OFFSET;
                                                }
                                                // When the rotated panel would start off-screen it
                                                // is pulled back by half its width minus its height
                                                // plus a small gap. With 300 by 60 and no avatar:
                                                // -(150 - 60 + offset).
                                                currentX = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + textBubbleTopOffset);
                                            }
                                            float currentY = height * leftGameMarkerDto.getY();

                                            playerContainerLeft.setX(currentX);
                                            playerContainerLeft.setY(currentY);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerRight.setRotation(270f);
                                        if (rightGameMarkerDto != null) {
                                            playerContainerRight.setVisibility(View.VISIBLE);
                                            // For the rotated right panel only a quarter of the
                                            // offset is subtracted, using integer division. For
                                            // example, an offset of 180 moves the panel 45 pixels
                                            // left of the marker.
                                            int playerContainerRightOffset = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                                            float currentX = width * rightGameMarkerDto.getX() - playerContainerRightOffset / 4;
                                            if (currentX >= width) {
                                                currentX = width - playerContainerRightOffset - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * rightGameMarkerDto.getY();

                                            playerContainerRight.setX(currentX);
                                            playerContainerRight.setY(currentY);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            // A one-shot layout-change listener that removes itself at the end.
                            // After the left panel's next layout it picks the bubble drawables and
                            // places both side chat bubbles.
                            playerContainerLeft.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    // Base value in dp for the bubble's side margin. Each branch
                                    // below adds a few dp to it or takes a few away depending on
                                    // whether an avatar is shown.
                                    final int centerOfAvatarY = 31;

                                    // Same condition as when the panels were placed: no game
                                    // running and the current player owns the table. The bubbles
                                    // then point up and sit below the horizontal panels.
                                    if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == finalCurrentPlayer.getPid())) {
                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up));

                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The bubble is moved just under the player_west
                                                // view. Its left margin is 31dp, or 35dp with an
                                                // avatar. The listener removes itself after one
                                                // pass.
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY() + findViewById(R.id.player_west).getHeight());
                                                int margin = centerOfAvatarY;

                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    margin = centerOfAvatarY + 4;
                                                }

                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                layoutParams.setMargins(DIPConvertor.dptopx(margin), 0, 0, 0);
                                                textViewSeatLeftMessageBubble.setLayoutParams(layoutParams);
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });

                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up_right));

                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY() + findViewById(R.id.player_east).getHeight());
                                                int margin = centerOfAvatarY;

                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    margin = centerOfAvatarY + 4;
                                                }

                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                layoutParams.setMargins(0, 0, DIPConvertor.dptopx(margin), 0);
                                                textViewSeatRightMessageBubble.setLayoutParams(layoutParams);
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });
                                    } else {
                                        // Rotated case. The bubble gets fresh WRAP_CONTENT params,
                                        // which drops any rules set earlier. Two chained one-shot
                                        // layout passes follow: the first aligns its Y with the
                                        // panel, the second sets a left margin of 24dp (31 - 7),
                                        // or 35dp with an avatar.
                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_left));
                                        textViewSeatLeftMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY());
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int margin;

                                                        if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                            margin = centerOfAvatarY + 4;
                                                        } else {
                                                            margin = centerOfAvatarY - 7;
                                                        }

                                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                        layoutParams.setMargins(DIPConvertor.dptopx(margin), 0, 0, 0);
                                                        textViewSeatLeftMessageBubble.setLayoutParams(layoutParams);
                                                    }
                                                });
                                            }
                                        });

                                        // The right bubble's margin is 25dp (31 - 6), or 31dp with
                                        // an avatar. It is kept left of view_dummy_right, so it
                                        // grows inward from the right edge.
                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_right));
                                        textViewSeatRightMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY());

                                                textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int margin;

                                                        if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                            margin = centerOfAvatarY;
                                                        } else {
                                                            margin = centerOfAvatarY - 6;
                                                        }
                                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                        layoutParams.setMargins(0, 0, DIPConvertor.dptopx(margin), 0);
                                                        textViewSeatRightMessageBubble.setLayoutParams(layoutParams);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    playerContainerLeft.removeOnLayoutChangeListener(this);
                                }

                            });

                            break;
                        // Mirrors the LEFT case with the roles swapped. It fills the right panel,
                        // then places both side panels and both side bubbles using the same
                        // owner/not-started test.
                        case RIGHT:
                            playerContainerRight.setVisibility(View.VISIBLE);
                            playerContainerRight.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
                                    i.putExtra("PLAYER_EXTRA", player.getPid());
                                    getContext().startActivity(i);
                                }
                            });
                            textViewSeatRightPlayerName.setText(player.getName());
                            textViewSeatRightPlayerName.setPadding(DIPConvertor.dptopx(6), 0, DIPConvertor.dptopx(16), 0);
                            textViewSeatRightPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatRightPlayerAvatar, player, (ViewGroup) textViewSeatRightPlayerName.getParent(), false);

                            currentPlayer = dataProvider.getCurrentPlayer();
                            if (state.imPlaying() && table.getOwner() == currentPlayer.getPid() && !state.isGameInProgress()) {
                                buttonSeatRightBan.setVisibility(View.VISIBLE);
                                buttonSeatRightBan.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onBanButtonClick(v, player);
                                    }
                                });
                            } else {
                                buttonSeatRightBan.setVisibility(View.GONE);
                            }

                            final Player finalCurrentPlayer1 = currentPlayer;
                            if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == finalCurrentPlayer1.getPid())) {
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerRight.setRotation(0f);
                                        if (rightGameMarkerDto != null) {
                                            float currentX = width * rightGameMarkerDto.getX() + playerContainerRight.getWidth();
                                            if (currentX >= width) {
                                                currentX = width - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * rightGameMarkerDto.getY();

                                            int textBubbleTopOffset = 0;
                                            if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                textBubbleTopOffset = DIPConvertor.dptopx(11);
                                            }

                                            playerContainerRight.setX(currentX);
                                            playerContainerRight.setY(currentY - textBubbleTopOffset);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        playerContainerLeft.setRotation(0f);
                                        if (leftGameMarkerDto != null) {
                                            float currentX = width * leftGameMarkerDto.getX() - playerContainerLeft.getWidth();
                                            if (currentX <= 0) {
                                                currentX = PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * leftGameMarkerDto.getY();
                                            int textBubbleTopOffset = 0;
                                            if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                textBubbleTopOffset = DIPConvertor.dptopx(11);
                                            }
                                            playerContainerLeft.setX(currentX);
                                            playerContainerLeft.setY(currentY - textBubbleTopOffset);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerRight.setRotation(270f);
                                        if (rightGameMarkerDto != null) {
                                            playerContainerRight.setVisibility(View.VISIBLE);
                                            int playerContainerRightOffset = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                                            float currentX = width * rightGameMarkerDto.getX() - playerContainerRightOffset / 4;
                                            if (currentX >= width) {
                                                currentX = width - playerContainerRightOffset - PLAYER_CONTAINER_OFFSET;
                                            }
                                            float currentY = height * rightGameMarkerDto.getY();

                                            playerContainerRight.setX(currentX);
                                            playerContainerRight.setY(currentY);
                                        } else {
                                            playerContainerRight.setVisibility(View.GONE);
                                        }
                                    }
                                });
                                playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
                                        int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
                                        playerContainerLeft.setRotation(270f);
                                        if (leftGameMarkerDto != null) {
                                            playerContainerLeft.setVisibility(View.VISIBLE);
                                            float playerContainerLeftOffset = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                                            float currentX = width * leftGameMarkerDto.getX() - playerContainerLeftOffset;
                                            if (currentX <= 0) {
                                                int textBubbleTopOffset = 0;
                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    textBubbleTopOffset = PLAYER_CONTAINER_OFFSET * 2;
                                                } else {
                                                    textBubbleTopOffset = PLAYER_CONTAINER_OFFSET;
                                                }
                                                currentX = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + textBubbleTopOffset);
                                            }
                                            float currentY = height * leftGameMarkerDto.getY();

                                            playerContainerLeft.setX(currentX);
                                            playerContainerLeft.setY(currentY);
                                        } else {
                                            playerContainerLeft.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            playerContainerRight.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    final int centerOfAvatarY = 31;

                                    if (!state.isGameInProgress() && (state.isGameInProgress() || table.getOwner() == finalCurrentPlayer1.getPid())) {
                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up_right));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY() + findViewById(R.id.player_east).getHeight());
                                                int margin = centerOfAvatarY;

                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    margin = centerOfAvatarY + 4;
                                                }

                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                layoutParams.setMargins(0, 0, DIPConvertor.dptopx(margin), 0);
                                                textViewSeatRightMessageBubble.setLayoutParams(layoutParams);
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });

                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_up));

                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY() + findViewById(R.id.player_west).getHeight());
                                                int margin = centerOfAvatarY;

                                                if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                    margin = centerOfAvatarY + 4;
                                                }

                                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                layoutParams.setMargins(DIPConvertor.dptopx(margin), 0, 0, 0);
                                                textViewSeatLeftMessageBubble.setLayoutParams(layoutParams);
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                        });
                                    } else {
                                        textViewSeatRightMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_right));
                                        textViewSeatRightMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatRightMessageBubble.setY(playerContainerRight.getY());

                                                textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int margin;

                                                        if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                            margin = centerOfAvatarY;
                                                        } else {
                                                            margin = centerOfAvatarY - 6;
                                                        }
                                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatRightMessageBubble.getLayoutParams();
                                                        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.view_dummy_right);
                                                        layoutParams.setMargins(0, 0, DIPConvertor.dptopx(margin), 0);
                                                        textViewSeatRightMessageBubble.setLayoutParams(layoutParams);
                                                    }
                                                });
                                            }
                                        });

                                        textViewSeatLeftMessageBubble.setBackgroundDrawable(getResources().getDrawable(R.drawable.chat_bubble_left));

                                        textViewSeatLeftMessageBubble.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                textViewSeatLeftMessageBubble.setY(playerContainerLeft.getY());
                                                textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                    @Override
                                                    public void onGlobalLayout() {
                                                        textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                        int margin;

                                                        if (player.isHaveAvatar(Player.AvatarSize.SMALL)) {
                                                            margin = centerOfAvatarY + 4;
                                                        } else {
                                                            margin = centerOfAvatarY - 7;
                                                        }

                                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textViewSeatLeftMessageBubble.getLayoutParams();
                                                        layoutParams.setMargins(DIPConvertor.dptopx(margin), 0, 0, 0);
                                                        textViewSeatLeftMessageBubble.setLayoutParams(layoutParams);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    playerContainerRight.removeOnLayoutChangeListener(this);
                                }

                            });
                            break;
                        // The bottom panel gets no ban button and no padding change.
                        case DOWN:
                            playerContainerDown.setVisibility(View.VISIBLE);
                            playerContainerDown.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getContext(), ChatPlayerInfoActivity.class);
                                    i.putExtra("PLAYER_EXTRA", player.getPid());
                                    getContext().startActivity(i);
                                }
                            });
                            textViewSeatDownPlayerName.setText(player.getName());
                            textViewSeatDownPlayerPoints.setText(Integer.toString(changeHudShowPanelsDto.getScore()));
                            setAvatar(imageViewSeatDownPlayerAvatar, player, (ViewGroup) textViewSeatDownPlayerName.getParent(), false);
                            // This listener is never removed, so on every layout pass during a
                            // game the message container is kept just right of the bottom panel,
                            // with its bottom aligned to the panel's bottom.
                            containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if (state.isGameInProgress()) {
                                        containerMessages.setX(playerContainerDown.getX() + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET);
                                        containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                                    }
                                }
                            });
                            break;
                    }
                }
            }
        });
    }

    /**
     * Shows the small avatar with a half-rounded panel background only when the player has one and
     * the bitmap is loaded. In every other case, including a null player, the image is hidden and
     * the panel gets fully rounded corners. targetTable selects the north avatar background.
     */
    private void setAvatar(ImageView imageView, Player player, ViewGroup viewGroup, boolean targetTable) {
        if (player != null) {
            Bitmap avatar = player.getAvatar(Player.AvatarSize.SMALL);
            if (player.isHaveAvatar(Player.AvatarSize.SMALL) && avatar != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(avatar);
                if ((targetTable)) {
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                } else {
                    imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                }
                viewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
            } else {
                imageView.setVisibility(View.GONE);
                viewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
            }
        } else {
            imageView.setVisibility(View.GONE);
            viewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
        }
    }

    /**
     * Runs on the UI thread and walks positions. A hide request applies to every recorded side. A
     * show request only applies to sides whose seat still has a player. The bottom panel is made
     * INVISIBLE rather than GONE, so it keeps its size and position and the message container laid
     * out RIGHT_OF it does not move.
     */
    public void hidePanels(final ChangeHudHideAllDto changeHudHideAllDto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Integer, GameSeat> entry : positions.entrySet()) {
                    Player player = table.getPlayer(entry.getKey());
                    if (changeHudHideAllDto.isHide() || player != null) {
                        if (entry.getValue() == GameSeat.LEFT && entry.getKey() != null) {
                            playerContainerLeft.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.RIGHT && entry.getKey() != null) {
                            playerContainerRight.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.UP && entry.getKey() != null) {
                            playerContainerUp.setVisibility(changeHudHideAllDto.isHide() ? View.GONE : View.VISIBLE);
                        }
                        if (entry.getValue() == GameSeat.DOWN && entry.getKey() != null) {
                            playerContainerDown.setVisibility(changeHudHideAllDto.isHide() ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                }
            }
        });
    }


    /**
     * Computes the left x shared by the top and bottom panels. Below 700dp of screen width it uses
     * the left marker's x, but at least 100dp. Otherwise it adds 10% of the gap between the
     * markers. For example, with a width of 2000, left 0.15 and right 0.85, the result is 300 +
     * 0.7 × 2000 × 0.1 = 440. It falls back to 60dp until both side markers are known.
     */
    private int calculateVerticalPlayersLeftOffset() {
        int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        if (leftGameMarkerDto != null && rightGameMarkerDto != null) {
            if (DIPConvertor.pxtodp(width) < 700) {
                return Math.max(Math.round(leftGameMarkerDto.getX() * width), DIPConvertor.dptopx(100));
            } else {
                return Math.round(leftGameMarkerDto.getX() * width + (rightGameMarkerDto.getX() - leftGameMarkerDto.getX()) * width * 0.1f);
            }
        }
        return DIPConvertor.dptopx(60);
    }

    /**
     * Resets every panel to a "waiting for opponent" placeholder with no score, avatar, ban button
     * or riichi wand. Screen width and height are read on the calling thread before posting, and
     * the posted layout listeners use those captured values.
     */
    public void showDefaultStatePanels() {
        final int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        final int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerContainerUp.setVisibility(View.VISIBLE);
                playerContainerUp.setOnClickListener(null);
                textViewSeatUpPlayerName.setText(R.string.game_overlay_wait_opponent);
                textViewSeatUpPlayerPoints.setText("");
                imageViewSeatUpPlayerAvatar.setImageResource(android.R.color.transparent);
                textViewSeatUpMessageBubble.setVisibility(View.GONE);
                buttonSeatUpBan.setVisibility(View.GONE);
                setAvatar(imageViewSeatUpPlayerAvatar, null, (ViewGroup) textViewSeatUpPlayerName.getParent(), true);
                textViewSeatUpPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                imageViewSeatUpRiichiWand.setVisibility(View.GONE);
                playerContainerUp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playerContainerUp.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The north view sits at the shared left offset, 2dp from the top, and is
                        // hidden while no top marker is known.
                        if (topGameMarkerDto != null) {

                            findViewById(R.id.north_player).setVisibility(View.VISIBLE);

                            float currentX = calculateVerticalPlayersLeftOffset();
                            float currentY = DIPConvertor.dptopx(2);

                            findViewById(R.id.north_player).setX(currentX);
                            findViewById(R.id.north_player).setY(currentY);

                        } else {
                            findViewById(R.id.north_player).setVisibility(View.GONE);
                        }
                    }
                });

                playerContainerDown.setVisibility(View.VISIBLE);
                playerContainerDown.setOnClickListener(null);
                textViewSeatDownPlayerName.setText(R.string.game_overlay_wait_opponent);
                textViewSeatDownPlayerPoints.setText("");
                imageViewSeatDownPlayerAvatar.setImageResource(android.R.color.transparent);
                textViewSeatDownMessageBubble.setVisibility(View.GONE);
                imageViewSeatDownRiichiWand.setVisibility(View.GONE);
                setAvatar(imageViewSeatDownPlayerAvatar, null, (ViewGroup) textViewSeatDownPlayerName.getParent(), false);

                playerContainerDown.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        playerContainerDown.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // The bottom panel is positioned from the gap between the bottom marker
                        // and the bottom-wall marker. If the gap is no taller than the panel, the
                        // panel's bottom sits one offset above the marker. Otherwise it sits
                        // halfway up the gap. For example, height 1000, bottom 0.95, wall 0.85
                        // gives a gap of 100. An 80-pixel panel then ends at 900, so y = 820.
                        if (bottomGameMarkerDto != null && bottomWallGameMarkerDto != null) {
                            playerContainerDown.setVisibility(View.VISIBLE);

                            float targetYPosition;
                            float currentX = calculateVerticalPlayersLeftOffset();
                            if (bottomGameMarkerDto != null) {
                                float difference = height * bottomGameMarkerDto.getY() - height * bottomWallGameMarkerDto.getY();

                                if (difference <= playerContainerDown.getHeight()) {
                                    targetYPosition = height * bottomGameMarkerDto.getY() - PLAYER_CONTAINER_OFFSET;
                                } else {
                                    targetYPosition = height * bottomGameMarkerDto.getY() - difference / 2;
                                }
                                float currentY = targetYPosition - playerContainerDown.getHeight();


                                playerContainerDown.setX(currentX);
                                playerContainerDown.setY(currentY);
                            }

                        } else {
                            playerContainerDown.setVisibility(View.GONE);
                        }
                    }
                });

                // Side placeholders exist only for tables of more than two players. Two-player
                // tables hide both side panels.
                if (getTable() != null && getTable().getOpt() != null && ((MahjongTableOptions) getTable().getOpt()).getPlayersNumber() > 2) {
                    playerContainerLeft.setVisibility(View.VISIBLE);
                    playerContainerLeft.setOnClickListener(null);
                    textViewSeatLeftPlayerName.setText(R.string.game_overlay_wait_opponent);
                    textViewSeatLeftPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                    textViewSeatLeftPlayerPoints.setText("");
                    imageViewSeatLeftPlayerAvatar.setImageResource(android.R.color.transparent);
                    textViewSeatLeftMessageBubble.setVisibility(View.GONE);
                    buttonSeatLeftBan.setVisibility(View.GONE);
                    setAvatar(imageViewSeatLeftPlayerAvatar, null, (ViewGroup) textViewSeatLeftPlayerName.getParent(), false);

                    playerContainerLeft.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            playerContainerLeft.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            playerContainerLeft.setRotation(0f);
                            if (leftGameMarkerDto != null) {
                                playerContainerLeft.setVisibility(View.VISIBLE);
                                float targetXPosition = width * leftGameMarkerDto.getX() - playerContainerLeft.getWidth();
                                if (targetXPosition <= 0) {
                                    targetXPosition = PLAYER_CONTAINER_OFFSET;
                                }
                                float currentX = targetXPosition;

                                float currentY = height * leftGameMarkerDto.getY();

                                playerContainerLeft.setX(currentX);
                                playerContainerLeft.setY(currentY);
                            } else {
                                playerContainerLeft.setVisibility(View.GONE);
                            }
                        }
                    });
                    imageViewSeatLeftRiichiWand.setVisibility(View.GONE);
                    playerContainerRight.setVisibility(View.VISIBLE);
                    playerContainerRight.setOnClickListener(null);
                    textViewSeatRightPlayerName.setText(R.string.game_overlay_wait_opponent);
                    textViewSeatRightPlayerName.setPadding(DIPConvertor.dptopx(4), 0, 0, 0);
                    textViewSeatRightPlayerPoints.setText("");
                    imageViewSeatRightPlayerAvatar.setImageResource(android.R.color.transparent);
                    textViewSeatRightMessageBubble.setVisibility(View.GONE);
                    buttonSeatRightBan.setVisibility(View.GONE);
                    setAvatar(imageViewSeatRightPlayerAvatar, null, (ViewGroup) textViewSeatRightPlayerName.getParent(), false);

                    playerContainerRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            playerContainerRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            playerContainerRight.setRotation(0f);
                            if (rightGameMarkerDto != null) {

                                float targetXPosition = width * rightGameMarkerDto.getX() + playerContainerRight.getWidth();
                                if (targetXPosition >= width) {
                                    targetXPosition = width - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                                }
                                float currentX = targetXPosition;
                                float currentY = height * rightGameMarkerDto.getY();

                                int textBubbleTopOffset = 0;
                                // When the east view measures exactly 31dp tall, the right panel
                                // is lifted 11dp, the same shift showPanel applies for players
                                // with an avatar.
                                if (findViewById(R.id.player_east).getHeight() == DIPConvertor.dptopx(31)) {
                                    textBubbleTopOffset = DIPConvertor.dptopx(11);
                                }

                                playerContainerRight.setX(currentX);
                                playerContainerRight.setY(currentY - textBubbleTopOffset);

                            } else {
                                playerContainerRight.setVisibility(View.GONE);
                            }
                        }
                    });
                    imageViewSeatRightRiichiWand.setVisibility(View.GONE);
                } else {
                    playerContainerLeft.setVisibility(View.GONE);
                    playerContainerRight.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * The message may be a string resource identifier. If it is not found, the raw text is kept.
     * The text is then split into plain pieces and bracketed tokens, and the loop rebuilds them in
     * order as text views and buttons. For example, "Your turn [DISCARD] now" yields text "Your
     * turn", a DISCARD button, then text "now".
     */
    public void showGameMessage(String message) {
        String localizedMessage = message;
        try {
            localizedMessage = LocaleUtil.getLocalizedStringByStringIdentifier(this, message);
        } catch (Resources.NotFoundException ignored) {
        }

        final String finalLocalizedMessage = localizedMessage;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                containerMessages.removeAllViews();
                // An empty message hides the container. The loop then has no characters to
                // process, so the container stays empty.
                if (TextUtils.isEmpty(finalLocalizedMessage)) {
                    containerMessages.setVisibility(View.GONE);
                } else {
                    containerMessages.setVisibility(View.VISIBLE);
                }
                List<String> messages = new ArrayList<String>(extractMessagesFromGameMessage(finalLocalizedMessage));
                messages.removeAll(Arrays.asList("", null));
                List<String> buttons = new ArrayList<String>(extractButtonsFromGameMessage(finalLocalizedMessage));
                String currentString = "";

                // Walks the original string. A '[' consumes the next button token, and any other
                // non-space character consumes the next text piece. In both cases i jumps past the
                // piece's length. Spaces between pieces are skipped one by one. Tracing the
                // example: 'Y' at 0 takes "Your turn" and jumps to 8, the space at 9 is skipped,
                // and '[' at 10 takes "[DISCARD]" and jumps to 18.
                for (int i = 0, m = 0, b = 0; i < finalLocalizedMessage.length(); i++) {
                    char currChar = finalLocalizedMessage.charAt(i);
                    if (currChar == '[') {
                        String button = buttons.get(b);
                        i = i + button.length() - 1;
                        // The surrounding brackets are stripped, so the button receives the bare
                        // action name, for example "DISCARD".
                        containerMessages.addView(createGameMessageButton(button.substring(1, button.length() - 1)));
                        currentString += button;
                        b++;
                    } else if (currChar != ' ' && messages.size() > 0) {
                        String message = messages.get(m);
                        i = i + message.length() - 1;
                        containerMessages.addView(createGameMessageTextView(message, state.isGameInProgress()));
                        currentString += message;
                        m++;
                    }
                }
            }
        });
    }

    /**
     * Text is bottom-aligned while a game is running, so it lines up with the buttons beside the
     * bottom panel. Otherwise it is centred. The 10 in the top padding is raw pixels, not dp.
     */
    private TextView createGameMessageTextView(String message, boolean upSide) {
        TextView textView = new TextView(new ContextThemeWrapper(this, R.style.GameStatusText), null, R.style.GameStatusText);
        textView.setText(message);
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewLayoutParams.gravity = upSide ? Gravity.BOTTOM : Gravity.CENTER;
        textView.setLayoutParams(textViewLayoutParams);
        textView.setGravity(upSide ? Gravity.BOTTOM : Gravity.CENTER);
        textView.setPadding(0, 10, 0, 0);
        return textView;
    }

    /**
     * The title comes from the string resource "action_<action>". Riichi games try the "_riichi"
     * variant first and fall back to the plain key if it is missing. For example, action "PON" in
     * a riichi game looks up "action_pon_riichi" first, then "action_pon". The action is stored as
     * the tag and forwarded on click.
     */
    private TextView createGameMessageButton(final String action) {
        Button button = new Button(new ContextThemeWrapper(this, R.style.GameOverlayButton), null, R.style.GameOverlayButton);

        String buttonTitle = null;
        Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));

        try {
            buttonTitle = LocaleUtil.getLocalizedStringByStringIdentifier(this, "action_" + action.toLowerCase(Locale.US) + (gameType == Mahjong.GameType.RIICHI_MAHJONG ? "_riichi" : ""));
        } catch (Resources.NotFoundException ex) {
            buttonTitle = LocaleUtil.getLocalizedStringByStringIdentifier(this, "action_" + action.toLowerCase(Locale.US));
        }

        button.setText(buttonTitle);
        button.setTag(action);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClickGameButton(action);
            }
        });

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.gravity = Gravity.CENTER;
        buttonLayoutParams.setMargins(DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), DIPConvertor.dptopx(4));
        button.setLayoutParams(buttonLayoutParams);
        return button;
    }

    /**
     * Splits on each bracketed token together with the whitespace around it, so the pieces come
     * without edge spaces. A message that starts with a token yields a leading empty string, which
     * the caller removes. The returned list has a fixed size, which is why the caller copies it
     * first.
     */
    private List<String> extractMessagesFromGameMessage(String gameStatus) {
        String pattern = "\\s*(\\[(.*?)\\])\\s*";
        return Arrays.asList(gameStatus.split(pattern));
    }

    /**
     * Returns each bracketed token with its brackets, in order of appearance. The reluctant ".*?"
     * makes "[A][B]" yield two tokens instead of one spanning both. Empty or null input gives an
     * empty list.
     */
    private List<String> extractButtonsFromGameMessage(String gameStatus) {
        List<String> buttons = new ArrayList<>();
        if (TextUtils.isEmpty(gameStatus)) {
            return buttons;
        }

        String pattern = "(\\[(.*?)\\])";
        Pattern b = Pattern.compile(pattern);
        Matcher m = b.matcher(gameStatus);
        while (m.find()) {
            buttons.add(m.group());
        }
        return buttons;
    }

    /**
     * Only the SELECT_MELD dialog type is built. Tile names are copied into a 2D array on the
     * calling thread, then the dialog is built on the UI thread with one row per variant. Row
     * index i matches the index in the DTO's variant list, which is how a click maps back to its
     * VariantDto. A request to hide dismisses the meld dialog if it is showing.
     */
    private void showGameDialog(final ChangeHudShowDialogDto changeHudShowDialogDto) {
        if (changeHudShowDialogDto != null && changeHudShowDialogDto.isDisplay()) {
            if (changeHudShowDialogDto.getType() == ChangeHudShowDialogDto.DialogType.SELECT_MELD) {
                String[][] hand = new String[changeHudShowDialogDto.getVariants().size()][];
                int i = 0;
                for (VariantDto variantDto : changeHudShowDialogDto.getVariants()) {
                    String[] handElement = new String[variantDto.getTiles().size()];
                    for (int j = 0; j < variantDto.getTiles().size(); j++) {
                        handElement[j] = variantDto.getTiles().get(j).getTile();
                    }
                    hand[i] = handElement;
                    i++;
                }
                final String[][] variants = hand;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tile style preference "tile_set", defaulting to the default from
                        // MahjongPreferencesActivity, is upper-cased so it matches a
                        // HandView.TileStyle constant name.
                        HandView.TileStyle style = HandView.TileStyle.valueOf(PreferenceManager.getDefaultSharedPreferences(GameActivity.this).getString("tile_set", MahjongPreferencesActivity.getDefaultTileStyle().val).toUpperCase(Locale.ENGLISH));
                        LayoutInflater inflater = LayoutInflater.from(GameActivity.this);
                        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.game_dialog_meld_choose, null);
                        int i = 0;

                        for (String[] variant : variants) {
                            RelativeLayout choice = (RelativeLayout) inflater.inflate(R.layout.meld_item, scrollView, false);
                            HandView handView = choice.findViewById(R.id.hand);
                            handView.setTileStyle(style);
                            handView.setDialog(true);
                            handView.setHand(new String[][]{variant});
                            final int finalI = i;
                            // Three listeners, on the hand view, the radio button and the whole
                            // row, do the same thing. Each sends the chosen variant to the native
                            // game and dismisses the dialog, so a tap anywhere on the row selects
                            // it.
                            handView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variant = changeHudShowDialogDto.getVariants().get(finalI);
                                    onMeldChoosed(variant);

                                    if (meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });
                            RadioButton meldRadioButton = choice.findViewById(R.id.radio_button);
                            meldRadioButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variant = changeHudShowDialogDto.getVariants().get(finalI);
                                    onMeldChoosed(variant);

                                    if (meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });

                            choice.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    VariantDto variant = changeHudShowDialogDto.getVariants().get(finalI);
                                    onMeldChoosed(variant);

                                    if (meldAlertDialog != null) {
                                        meldAlertDialog.dismiss();
                                    }
                                }
                            });

                            ((LinearLayout) scrollView.findViewById(R.id.container_melds)).addView(choice);
                            // A 1dp gray separator is added after every choice, including the last
                            // one.
                            View separator = new View(SDLActivity.getContext());
                            separator.setBackgroundColor(SDLActivity.getContext().getResources().getColor(R.color.gray));
                            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIPConvertor.dptopx(1)));
                            ((LinearLayout) scrollView.findViewById(R.id.container_melds)).addView(separator);
                            i++;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
                        builder.setTitle(LocaleUtil.getLocalizedStringByStringIdentifier(GameActivity.this, changeHudShowDialogDto.getTitle()));
                        builder.setView(scrollView);
                        // The reference is kept so that a later choice or a hide event can dismiss
                        // this dialog.
                        meldAlertDialog = builder.create();

                        meldAlertDialog.show();
                    }
                });
            }
        } else if (changeHudShowDialogDto != null && !changeHudShowDialogDto.isDisplay()) {
            if (meldAlertDialog != null && meldAlertDialog.isShowing()) {
                meldAlertDialog.dismiss();
            }
        }
    }

    /**
     * Maps the sender's pid to a player, the player to a seat, and the seat to the screen side
     * recorded by showPanel. If any step yields null, nothing is shown. The bubble appears with
     * the text and is cleared and hidden 3000 ms later.
     */
    private void showChatMessage(ChatLineModel message) {
        Player player = table.getPlayerByPid(message.getSenderPid());
        if (player != null) {
            GameSeat position = positions.get(player.getSeat(table));
            if (position != null) {
                switch (position) {
                    case UP:
                        textViewSeatUpMessageBubble.setText(message.getText());
                        textViewSeatUpMessageBubble.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textViewSeatUpMessageBubble.setText("");
                                textViewSeatUpMessageBubble.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;
                    case LEFT:
                        textViewSeatLeftMessageBubble.setText(message.getText());
                        // For side bubbles the text change triggers a relayout. The bubble is made
                        // visible only after that layout pass, so it appears at its new size.
                        textViewSeatLeftMessageBubble.requestLayout();

                        textViewSeatLeftMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                textViewSeatLeftMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                textViewSeatLeftMessageBubble.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewSeatLeftMessageBubble.setText("");
                                        textViewSeatLeftMessageBubble.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        });
                        break;
                    case RIGHT:
                        textViewSeatRightMessageBubble.setText(message.getText());
                        textViewSeatRightMessageBubble.requestLayout();

                        textViewSeatRightMessageBubble.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                textViewSeatRightMessageBubble.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                textViewSeatRightMessageBubble.setVisibility(View.VISIBLE);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewSeatRightMessageBubble.setText("");
                                        textViewSeatRightMessageBubble.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        });

                        break;
                    case DOWN:
                        textViewSeatDownMessageBubble.setText(message.getText());
                        // The bottom bubble is measured with no size limit to get its height. It
                        // is then placed just above the bottom panel, shifted 30dp right when the
                        // sender has an avatar.
                        textViewSeatDownMessageBubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        float minY = playerContainerDown.getY() - textViewSeatDownMessageBubble.getMeasuredHeight();
                        float minX = playerContainerDown.getX() + (player.isHaveAvatar(Player.AvatarSize.SMALL) ? DIPConvertor.dptopx(30) : 0);
                        textViewSeatDownMessageBubble.setY(minY);
                        textViewSeatDownMessageBubble.setX(minX);
                        textViewSeatDownMessageBubble.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                textViewSeatDownMessageBubble.setText("");
                                textViewSeatDownMessageBubble.setVisibility(View.GONE);
                            }
                        }, 3000);
                        break;
                }
            }
        }
    }


    /**
     * Back never leaves the screen directly. It always goes through the exit dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Only key-down events for Back and Menu are handled and consumed here. Menu is routed to
     * onKeyDown. Every other key and every key-up event goes to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    onKeyDown(event.getKeyCode(), event);
                    return true;
            }
            return super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Notifies the native game with an empty payload.
     */
    @Override
    public void onGameStarted() {
        postEventToGame(ServerEvent.GAME_STARTED.value, "");
    }

    /**
     * Clears the dealer underline, pauses the native game, shows the start button, gives the
     * message container the game background colour, and dismisses any delay dialog by passing
     * false.
     */
    @Override
    public void onGameFinished() {
        textViewSeatUpPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatLeftPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatRightPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        textViewSeatDownPlayerName.setPaintFlags(textViewSeatUpPlayerName.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        GamePauseDto gamePauseDto = new GamePauseDto(true);
        Gson gson = new Gson();
        String json = gson.toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, json, true);
        onStartButtonVisibility(true);

        containerMessages.setBackgroundColor(getResources().getColor(R.color.game_background_color));
        onGameDelayReceived(false);
    }

    /**
     * Picks the disclaimer text by counting listed players who are seated (seat not -1), playing
     * and not bots. More than two gives the "many opponents" wording. For example, three such
     * players use the plural text, two use the single one. The native game is paused either way.
     */
    @Override
    public void onOpponentLostConnection() {
        if (table != null) {
            final TextView label = reconnectionView.findViewById(R.id.disclaimer);
            List<Player> players = table.getPlayersList();
            int connectedUsersExcludingBot = 0;
            for (int i = 0; i < players.size(); i++) {
                Player player = players.get(i);
                if (player.getSeat(table) == -1) {
                    continue;
                }
                if (player.isPlaying(table) && !player.isBotPlayer()) {
                    // this player is participating in game and it is not bot
                    connectedUsersExcludingBot++;
                }
            }
            if (connectedUsersExcludingBot > 2) {
                label.setText(R.string.VARI_RC_OPPCONN_MANY_OPPS);
            } else {
                label.setText(R.string.VARI_RC_OPPCONN);
            }
        }

        GamePauseDto gamePauseDto = new GamePauseDto(true);
        Gson gson = new Gson();
        String json = gson.toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, json, true);
    }

    /**
     * Sends a pause DTO with false, which resumes the native game paused by
     * onOpponentLostConnection or onGameFinished.
     */
    @Override
    public void onOpponentReconnected() {
        GamePauseDto gamePauseDto = new GamePauseDto(false);
        Gson gson = new Gson();
        String json = gson.toJson(gamePauseDto);
        postEventToGame(ServerEvent.PAUSE.value, json, true);
    }

    /**
     * A request to show is ignored when a state exists and no game is in progress. A request to
     * hide dismisses the last delay dialog, if one was created.
     */
    @Override
    public void onGameDelayReceived(boolean showGameDelay) {
        if (showGameDelay) {
            if(getState() != null && !getState().isGameInProgress()){
                return;
            }
            FragmentManager fragmentManager = getFragmentManager();
            gameDelayDialogFragment = GameDelayDialogFragment.newInstance();
            gameDelayDialogFragment.show(fragmentManager, DIALOG_FRAGMENT_GAME_DELAY);
        } else {
            if(gameDelayDialogFragment != null){
                gameDelayDialogFragment.dismiss();
            }
        }
    }

    /**
     * Always tells the native game whether to show the start button and whether the current player
     * owns the table. When showing, the message container is re-centred at half the screen width
     * minus 72 pixels, for example 1920 / 2 - 72 = 888, with 16dp side margins. The added layout
     * listener keeps its translation at zero on every pass.
     */
    @Override
    public void onStartButtonVisibility(boolean needStartButtonVisible) {
        Player currentPlayer = dataProvider.getCurrentPlayer();
        NeedStartReceivedDto needStartReceivedDto = new NeedStartReceivedDto();
        needStartReceivedDto.setShow(needStartButtonVisible);
        needStartReceivedDto.setOwner(getTable().getOwner() == currentPlayer.getPid());
        Gson gson = new Gson();
        String json = gson.toJson(needStartReceivedDto);
        postEventToGame(ServerEvent.NEED_START_RECEIVED.value, json, true);

        if (needStartButtonVisible) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    RelativeLayout.LayoutParams containerLayoutParam = new RelativeLayout.LayoutParams(
                            metrics.widthPixels / 2 - 72,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    containerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                    containerLayoutParam.setMargins(DIPConvertor.dptopx(16), 0, DIPConvertor.dptopx(16), 0);
                    containerMessages.setLayoutParams(containerLayoutParam);
                    containerMessages.setJustifyContent(JustifyContent.CENTER);
                    containerMessages.requestLayout();

                    containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            containerMessages.setTranslationX(0);
                            containerMessages.setTranslationY(0);
                        }
                    });
                }
            });
        }
    }

    /**
     * While progress is pending reload, incoming moves are not forwarded. Forwarding resumes once
     * reloadGameState clears the flag and requests the full progress.
     */
    @Override
    public void onMoveReceived(String json) {
        if (!needLoadProgress) {
            postEventToGame(ServerEvent.RECEIVE_MOVE.value, json, true);
        }
    }

    /**
     * Forwards the loaded game progress to the native game without logging. It then sets the
     * static cache flag, which HIDE_LOADING and reloadGameState later clear.
     */
    @Override
    public void onLoadGameReceived(String json) {
        postEventToGame(ServerEvent.GAME_PROGRESS.value, json);
        GameState.IS_NEED_CACHE = true;
    }

    /**
     * Sends whether the table is a ticket game, the seat count, whether bots are allowed, and the
     * seat and gender of each seated player. Players with seat -1 are skipped. For example, a
     * four-seat table with three seated players sends three entries and maxPlayers 4.
     */
    @Override
    public void onPlayersChanged() {
        PlayersChangedDto playersChangedDto = new PlayersChangedDto();
        playersChangedDto.setPay(getTable().isTicketGame());
        playersChangedDto.setMaxPlayers(((MahjongTableOptions) getTable().getOpt()).getPlayersNumber());
        playersChangedDto.setBotsAllowed(((MahjongTableOptions) getTable().getOpt()).gameTableOptions.isAllowBots());
        playersChangedDto.setPlayers(new ArrayList<PlayerChangedDto>());

        if (table != null) {
            List<Player> players = table.getPlayersList();
            for (int i = 0; i < players.size(); i++) {
                Player player = players.get(i);
                if (player.getSeat(table) == -1) {
                    continue;
                }
                PlayerChangedDto playerChangedDto = new PlayerChangedDto();
                playerChangedDto.setSeat(player.getSeat(table));
                playerChangedDto.setGender(player.getGender());
                playersChangedDto.getPlayers().add(playerChangedDto);
            }
            Gson gson = new Gson();
            String json = gson.toJson(playersChangedDto);
            postEventToGame(ServerEvent.PLAYERS_CHANGED.value, json, true);
        }
    }

    /**
     * Only MahjongTableOptions are sent. The game mode is WATCHER when the local user is watching,
     * and GAME otherwise. reloadGameState runs afterwards in every case, but it only acts while
     * needLoadProgress is set.
     */
    @Override
    public void onOptionsChanged() {
        if (table != null && table.getOpt() instanceof MahjongTableOptions) {
            GameTableOptionsDto gameTableOptionsDto = new GameTableOptionsDto();
            gameTableOptionsDto.setTableOptionsDto(new TableOptionsDto());
            gameTableOptionsDto.getTableOptionsDto().setGameType(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType());
            gameTableOptionsDto.getTableOptionsDto().setTimePerMove(table.getOpt().timePerMove);
            gameTableOptionsDto.getTableOptionsDto().setMaxPlayers(((MahjongTableOptions) table.getOpt()).getPlayersNumber());
            gameTableOptionsDto.getTableOptionsDto().setTilesCount(((MahjongTableOptions) table.getOpt()).getGameTilesCount());
            gameTableOptionsDto.getTableOptionsDto().setGameMode(getState().imWatching() ? Mahjong.GameMode.WATCHER : Mahjong.GameMode.GAME);

            Gson gson = new Gson();
            String json = gson.toJson(gameTableOptionsDto);

            postEventToGame(ServerEvent.OPTIONS_CHANGED.value, json, true);
        }

        reloadGameState();
    }

    /**
     * The progress request happens at most once per needLoadProgress setting, because the flag is
     * cleared before the request is sent.
     */
    private void reloadGameState() {
        if (needLoadProgress) {
            needLoadProgress = false;
            GameState.IS_NEED_CACHE = false;
            client.sendGetGameProgress(table.getTid());
        }
    }


    /**
     * Turn, score, phase, round, swap, reject and connection-problem callbacks have empty bodies.
     * These events cause no HUD change and no native event here.
     */
    @Override
    public void onTurnChanged(Color color) {

    }

    @Override
    public void onScoreChanged() {

    }

    @Override
    public void onPhaseChanged() {
    }

    @Override
    public void onRoundStarted() {
    }

    @Override
    public void onRoundFinished() {
    }

    @Override
    public void onPlayersSwap() {
    }

    @Override
    public void onReject() {
    }

    @Override
    public void onConnectionProblemsStart() {

    }

    @Override
    public void onConnectionProblemsEnd() {

    }

    /**
     * The focus seat is the current player's own seat when playing, or seat 0 when watching.
     * Nothing is sent if there is no current player.
     */
    public void onFocusPlayerChanged() {
        Player currentPlayer = dataProvider.getCurrentPlayer();

        if (currentPlayer != null) {
            FocusPlayerChangedDto focusPlayerChangedDto = new FocusPlayerChangedDto();
            if (!getState().imWatching()) {
                focusPlayerChangedDto.setSeat(currentPlayer.getSeat(getTable()));
            } else {
                focusPlayerChangedDto.setSeat(0);
            }
            Gson gson = new Gson();
            String json = gson.toJson(focusPlayerChangedDto);

            postEventToGame(ServerEvent.FOCUS_PLAYER_CHANGED.value, json, true);
        }
    }

    /**
     * INVITE opens the invite chat screen. RIICHI only sends the click after a yes/no
     * confirmation. Any other action is sent straight to the native game as a BUTTONS_CLICKED
     * event carrying the action name.
     */
    public void onUserClickGameButton(final String action) {
        switch (action) {
            case ACTION_INVITE:
                onInviteButtonClick(null);
                break;
            case ACTION_RIICHI:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(GameActivity.this);
                dialogBuilder.setMessage(R.string.game_declare_riichi_text);
                dialogBuilder.setNegativeButton(R.string.no, null);
                dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ButtonClickedDto clickedDto = new ButtonClickedDto();
                        clickedDto.setAction(action);
                        Gson gson = new Gson();
                        String json = gson.toJson(clickedDto);
                        postEventToGame(ServerEvent.BUTTONS_CLICKED.value, json, true);
                    }
                });
                dialogBuilder.create().show();
                break;
            default:
                ButtonClickedDto clickedDto = new ButtonClickedDto();
                clickedDto.setAction(action);
                Gson gson = new Gson();
                String json = gson.toJson(clickedDto);
                postEventToGame(ServerEvent.BUTTONS_CLICKED.value, json, true);
                break;
        }
    }

    /**
     * The whole chosen variant DTO is serialised and sent. A null choice is ignored.
     */
    private void onMeldChoosed(VariantDto meld) {
        if (meld != null) {
            Gson gson = new Gson();
            String json = gson.toJson(meld);
            postEventToGame(ServerEvent.MELD_CHOOSED.value, json, true);
        }
    }

    /**
     * Messages with a negative sender pid are neither shown nor counted. The floating bubble
     * respects the player's preference, but the unread counter grows either way.
     */
    @Override
    public void onChatMessageReceived(ChatLineModel newMessage) {
        if (newMessage != null && newMessage.getSenderPid() >= 0) {
            if (!SettingPreferences.Companion.getInstance().getDisallowFloatingChatMessagesPref()) {
                showChatMessage(newMessage);
            }
            unreadedMessagesCount++;
            updateMessageCountView();
        }
    }

    /**
     * A count of 0 or less hides the badge. Counts from 1 to 98 show as is, and 99 or more shows
     * "99". For example, 150 unread messages display as 99.
     */
    private void updateMessageCountView() {
        if (unreadedMessagesCount <= 0) {
            messageIndicatorView.setText("");
            messageIndicatorView.setVisibility(View.GONE);
        } else if (unreadedMessagesCount >= 99) {
            messageIndicatorView.setText(String.valueOf(99));
            messageIndicatorView.setVisibility(View.VISIBLE);
        } else {
            messageIndicatorView.setText(String.valueOf(unreadedMessagesCount));
            messageIndicatorView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends the tile set and projection, then the aspect ratio, then optionally a
     * marker-recalculation request. The projection field is left unset if no projection string is
     * available.
     */
    private void sendGraphicSettings(boolean needRecalculateMarkers) {
        String currentTileSet = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tile_set", MahjongPreferencesActivity.getDefaultTileStyle().val);
        GameSettingsDto gameSettingsDto = new GameSettingsDto();
        gameSettingsDto.setSet(currentTileSet);
        String projection = MadjongPreferences.Companion.getInstance().getKeyGameProjection(DEFAULT_GAME_PROJECTION.name());
        if (projection != null) {
            gameSettingsDto.setGameProjection(GameSettingsDto.GameProjection.valueOf(projection));
        }
        Gson gson = new Gson();
        String json = gson.toJson(gameSettingsDto);
        postEventToGame(ServerEvent.GRAPHIC_SETTINGS.value, json, true);

        sendAspectRatio();

        if (needRecalculateMarkers) {
            sendRecalculateMarkersEvent();
        }
    }

    /**
     * From API 17 on, getRealSize gives the full display size, including areas used by system
     * bars. Older versions use the deprecated width and height getters. The float cast avoids
     * integer division: 2400 by 1080 gives 2.222 rather than 2.
     */
    private void sendAspectRatio() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            size.y = display.getHeight();
            size.x = display.getWidth();
        }
        float aspectRatio = size.x / (float) size.y;
        GameAspectDto gameAspectDto = new GameAspectDto(aspectRatio);
        Gson gson = new Gson();
        String json = gson.toJson(gameAspectDto);
        postEventToGame(ServerEvent.ASPECT_RATIO.value, json, true);
    }

    /**
     * Empty payload. The native game then reports new markers, which arrive in
     * onGameMarkersEventReceived.
     */
    private void sendRecalculateMarkersEvent() {
        postEventToGame(ServerEvent.RECALC_MARKERS.value, "", true);
    }


    /**
     * Sends mute (the inverse of the music flag) and three sound switches read from the settings
     * preferences. Defaults are on, on and off when unset.
     */
    private void sendPreferencesSettings() {
        boolean isMute = !SoundEngine.getInstance().isMusicOn();
        boolean isSoundOnMyMove = SettingPreferences.Companion.getInstance().getBoolean("soundOnYourMovePref", true);
        boolean isSoundOnOthersMove = SettingPreferences.Companion.getInstance().getBoolean("soundOnOpponentMovePref", true);
        boolean isDiscardVoice = SettingPreferences.Companion.getInstance().getBoolean("soundOnDiscardPref", false);

        ChangePreferencesDto changePreferencesDto = new ChangePreferencesDto();
        changePreferencesDto.setMute(isMute);
        changePreferencesDto.setSoundOnMyMove(isSoundOnMyMove);
        changePreferencesDto.setSoundOnOthersMove(isSoundOnOthersMove);
        changePreferencesDto.setDiscardVoice(isDiscardVoice);

        Gson gson = new Gson();
        String json = gson.toJson(changePreferencesDto);
        postEventToGame(ServerEvent.PREFERENCES.value, json, true);
    }

    /**
     * The keys are the same names as the string resources, so the native game can look texts up by
     * those names. "lang" carries the app's locale string.
     */
    private void sendLocalizedText() {
        Map<String, String> stringMap = new HashMap<>();
        stringMap.put("game_state_discard", getString(R.string.game_state_discard));
        stringMap.put("wind_east_short", getString(R.string.wind_east_short));
        stringMap.put("wind_west_short", getString(R.string.wind_west_short));
        stringMap.put("wind_north_short", getString(R.string.wind_north_short));
        stringMap.put("wind_south_short", getString(R.string.wind_south_short));
        stringMap.put("wall_tiles_count", getString(R.string.wall_tiles_count));
        stringMap.put("game_state_waiting_for_player_to_start", getString(R.string.game_state_waiting_for_player_to_start));
        stringMap.put("game_state_waiting_for_players_to_start", getString(R.string.game_state_waiting_for_players_to_start));
        stringMap.put("game_state_waiting_no_players", getString(R.string.game_state_waiting_no_players));
        stringMap.put("game_state_waiting_last_player_or_bots", getString(R.string.game_state_waiting_last_player_or_bots));
        stringMap.put("game_state_waiting_player_or_bots", getString(R.string.game_state_waiting_player_or_bots));
        stringMap.put("game_state_waiting_last_player_no_bots", getString(R.string.game_state_waiting_last_player_no_bots));
        stringMap.put("game_state_waiting_players_no_bots", getString(R.string.game_state_waiting_players_no_bots));
        stringMap.put("game_state_waiting_for_opponent", getString(R.string.game_state_waiting_for_opponent));
        stringMap.put("game_state_waiting_for_opponents", getString(R.string.game_state_waiting_for_opponents));
        stringMap.put("game_hint_zoom", getString(R.string.game_hint_zoom));
        stringMap.put("game_hint_unzoom", getString(R.string.game_hint_unzoom));
        stringMap.put("furiten_permanent", getString(R.string.furiten_permanent));
        stringMap.put("furiten_temporary", getString(R.string.furiten_temporary));
        stringMap.put("lang", getString(R.string.locale));
        stringMap.put("game_hint_dora", getString(R.string.game_hint_dora));

        Gson gson = new Gson();
        String json = gson.toJson(stringMap);
        postEventToGame(ServerEvent.LOCALIZABLE.value, json, true);
    }

    /**
     * The local named muted actually holds whether music is on. When music is on, the sound button
     * gets the "sound on" icon.
     */
    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();
        menu.addButton(MENU_OPTIONS, R.string.menu_options, R.drawable.ic_menu_manage);
        menu.addButton(MENU_PREFERENCES, R.string.menu_preferences, R.drawable.ic_menu_preferences);
        menu.addButton(MENU_HELP, R.string.menu_help, R.drawable.ic_menu_help);
        menu.addButton(MENU_RECONNECT, R.string.menu_reconnect, R.drawable.ic_menu_refresh);
        menu.addButton(MENU_CLOSE, R.string.menu_close_table, R.drawable.ic_menu_home);
        boolean muted = SoundEngine.getInstance().isMusicOn();
        menu.addButton(MENU_SOUND, R.string.MB_SOUND, muted ? R.drawable.img_sound_on : R.drawable.img_sound_off);
        menu.addButton(MENU_RESIGN, R.string.MB_RESIGN, R.drawable.ic_menu_game_resign);
        menu.addButton(MENU_ABORT, R.string.MB_ABORT, R.drawable.ic_menu_game_abort);
        menu.addButton(MENU_CONTACT_US, R.string.menu_contact_us, R.drawable.combined_shape);
    }

    /**
     * Nothing is adjusted until a table and state exist. Options are offered only while playing
     * and alone at the table. Resign and abort are offered only while playing a game in progress.
     */
    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();
        if (table == null || state == null) {
            return;
        }

        Player myPlayer = state.getPlayer(state.getMyColor());
        if (myPlayer != null) {
            menu.setVisibility(MENU_OPTIONS, state.imPlaying() && table.imAloneOnTable(myPlayer.getPid()));
        }

        menu.setVisibility(MENU_RESIGN, state.isGameInProgress() && state.imPlaying());
        menu.setVisibility(MENU_ABORT, state.isGameInProgress() && state.imPlaying());
    }

    @Override
    public boolean isAuthorizationRequires() {
        return true;
    }

    /**
     * The preferences screen class is supplied by the application instance, not fixed in this
     * activity.
     */
    public void onPreferencesClicked(View v) {
        Class<?> preferencesActivityClass = MahjongApplication.getInstance().getPreferencesActivityClass();
        Intent i = new Intent(this, preferencesActivityClass);
        startActivity(i);
    }

    /**
     * Handles the menu ids added in onCreateMenu. Any other id goes to the superclass.
     */
    @Override
    public void onMenuItemClick(int id) {
        switch (id) {
            case MENU_OPTIONS:
                // Opens table creation pre-filled with the current options. The result comes back
                // through onActivityResult, which sends the edited options to the server.
                Intent showTableIntent = new Intent(this, CreateTableActivity.class);
                showTableIntent.putExtra("DEFAULT_OPTIONS", table.getOpt());
                startActivityForResult(showTableIntent, 0);
                break;
            case MENU_PREFERENCES:
                onPreferencesClicked(null);
                break;
            case MENU_HELP:
                Intent helpIntent = new Intent(this, BaseApplication.getInstance().getHelpActivityClass());
                // The help page path template is passed as an extra key with the value true. The
                // {lang} placeholder is left for the help activity.
                helpIntent.putExtra("file:///android_asset/help/{lang}/help.html", true);
                startActivity(helpIntent);
                break;
            case MENU_CLOSE:
                showExitDialog();
                break;
            case MENU_RECONNECT:
                Log.d("[GAME ACTIVITY]", "User requested reconnection");
                reconnect();
                break;
            case MENU_SOUND:
                // Flips the music flag. The icon then shows the new state: if music was on, it is
                // now off and the "sound off" icon is used. The new mute state is also sent to the
                // native game.
                boolean muted = SoundEngine.getInstance().isMusicOn();
                SoundEngine.getInstance().setIsMusicOn(!muted);
                menu.getItemById(id).setImageRes(muted ? R.drawable.img_sound_off : R.drawable.img_sound_on);
                sendPreferencesSettings();
                break;
            case MENU_RULES:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.main_menu_rules)
                        .setMessage(getTable().getMatchStringLong())
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                di.dismiss();
                            }
                        }).show();
                break;
            case MENU_RESIGN:
                // The current player is read when the dialog is built. Only a yes sends RESIGN
                // with that pid and the table id.
                final Player me = dataProvider.getCurrentPlayer();
                AlertDialog.Builder resignDialogBuilder = new AlertDialog.Builder(GameActivity.this);
                resignDialogBuilder.setTitle(R.string.MB_CONFIRM);
                resignDialogBuilder.setMessage(R.string.PLAY_ASK_RESIGN);
                resignDialogBuilder.setNegativeButton(R.string.no, null);
                resignDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendMessageHelper.sendPlay(TCPClient.PlayCommand.RESIGN, me.getPid(), GameActivity.this.table.getTid());
                    }
                });
                resignDialogBuilder.create().show();
                break;
            case MENU_ABORT:
                // Same as resign, but the confirmed command is ABORT.
                final Player selfAbortMe = dataProvider.getCurrentPlayer();
                AlertDialog.Builder abortDialogBuilder = new AlertDialog.Builder(GameActivity.this);
                abortDialogBuilder.setTitle(R.string.PLAY_SELF_ABORT);
                abortDialogBuilder.setNegativeButton(R.string.no, null);
                abortDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendMessageHelper.sendPlay(TCPClient.PlayCommand.ABORT, selfAbortMe.getPid(), GameActivity.this.table.getTid());
                    }
                });
                abortDialogBuilder.create().show();
                break;
            case MENU_CONTACT_US:
                Intent contactUsIntent = new Intent(this, ContactUsActivity.class);
                startActivity(contactUsIntent);
                break;
            default:
                super.onMenuItemClick(id);
                break;
        }
    }

    /**
     * The table is refreshed for any request code. Only a RESULT_OK result with TABLE_OPTIONS
     * sends new options to the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        table = dataProvider.getMyTable();
        if (resultCode == Activity.RESULT_OK) {
            //send table options to server
            TableOptions opt = (TableOptions) data.getSerializableExtra("TABLE_OPTIONS");

            if (opt != null) {
                sendMessageHelper.sendTable(table.getTid(), opt);
            }
        }
    }

    /**
     * Sends START for the current player on this table. It then restores the message container's
     * layout beside the bottom panel, undoing the centring done by onStartButtonVisibility.
     */
    @Override
    public void onPlayEventReceived(String json) {
        if (table != null) {
            sendMessageHelper.sendPlay(TCPClient.PlayCommand.START, dataProvider.getCurrentPlayer().getPid(), table.getTid());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout.LayoutParams containerLayoutParam = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    containerLayoutParam.addRule(RelativeLayout.RIGHT_OF, playerContainerDown.getId());
                    containerLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    containerLayoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.view_dummy);
                    containerLayoutParam.setMargins(DIPConvertor.dptopx(8),0,0,DIPConvertor.dptopx(65));
                    containerMessages.setLayoutParams(containerLayoutParam);
                    containerMessages.setJustifyContent(JustifyContent.FLEX_START);
                    containerMessages.setBackgroundResource(0);
                    containerMessages.requestLayout();

                    // This listener stays registered and repositions the container on every layout
                    // pass, with no check on whether a game is in progress.
                    containerMessages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            containerMessages.setX(playerContainerDown.getX() + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET);
                            containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                        }
                    });

                }
            });
        }
    }

    /**
     * Forwards a move produced by the native game to the server for this table. The third argument
     * is passed as 0.
     */
    @Override
    public void onMoveEventReceived(String json) {
        if (table != null) {
            sendMessageHelper.sendMove(json, table.getTid(), 0);
        }
    }

    /**
     * Dispatches on the HUD action code. For each action other than HIDE_LOADING, the same JSON is
     * parsed again into that action's specific DTO. HIDE_LOADING sends the full set-up batch in
     * order: graphic settings without marker recalculation, preferences, localized texts, options
     * (which may trigger a progress reload), marker recalculation, focus seat and players. It then
     * reloads the cached events state and clears the cache flag.
     */
    @Override
    public void onChangeHUDEventReceived(ChangeHudDto changeHudDto, String json) {
        if (changeHudDto != null) {
            Gson gson = new Gson();
            if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_LOADING.value) {
                sendGraphicSettings(false);
                sendPreferencesSettings();
                sendLocalizedText();
                onOptionsChanged();
                sendRecalculateMarkersEvent();
                onFocusPlayerChanged();
                onPlayersChanged();
                getState().loadEventsState();
                GameState.IS_NEED_CACHE = false;
            } else if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_PANELS.value) {
                showDefaultStatePanels();
            } else if (changeHudDto.getAction() == EventManager.HUDAction.HIDE_ALL.value) {
                hidePanels(gson.fromJson(json, ChangeHudHideAllDto.class));
            } else if (changeHudDto.getAction() == EventManager.HUDAction.SHOW_PANEL.value) {
                showPanel(gson.fromJson(json, ChangeHudShowPanelsDto.class));
            } else if (changeHudDto.getAction() == EventManager.HUDAction.STATUS_MESSAGE.value) {
                ChangeHudShowMessageDto msg = gson.fromJson(json, ChangeHudShowMessageDto.class);
                showGameMessage(msg.getMessage());
            } else if (changeHudDto.getAction() == EventManager.HUDAction.SHOW_DIALOG.value) {
                showGameDialog(gson.fromJson(json, ChangeHudShowDialogDto.class));
            }
        }
    }

    /**
     * Marker names are first mapped to slots, then stored into the matching field. Unknown names
     * keep -1 and are ignored. Markers missing from this event keep their earlier values.
     * Afterwards the panels are moved to the new positions and the auto-pass button is rebuilt to
     * fit.
     */
    @Override
    public void onGameMarkersEventReceived(GameMarkersDto gameMarkersDto) {
        for (GameMarkerDto marker : gameMarkersDto.getGameMarkerDtoList()) {
            int markerNumber = -1;
            switch (marker.getMarker()) {
                case "topPlayer":
                    markerNumber = 0;
                    break;
                case "bottomPlayer":
                    markerNumber = 1;
                    break;
                case "bottomWall":
                    markerNumber = 2;
                    break;
                case "leftPlayer":
                    markerNumber = 3;
                    break;
                case "rightPlayer":
                    markerNumber = 4;
                    break;
            }

            switch (markerNumber) {
                case 0:
                    topGameMarkerDto = marker;
                    break;
                case 1:
                    bottomGameMarkerDto = marker;
                    break;
                case 2:
                    bottomWallGameMarkerDto = marker;
                    break;
                case 3:
                    leftGameMarkerDto = marker;
                    break;
                case 4:
                    rightGameMarkerDto = marker;
                    break;
                default:
                    break;
            }
        }

        redrawPlayersContainers();
        createAutoPassButton();
    }

    /**
     * Skipped for watchers or when there is no state. Any existing button is removed by id first,
     * so repeated marker events never leave two buttons. The width is the north panel's x minus
     * 8dp and the height is 32dp, so the button fills the space left of the top panel. Auto-size
     * is set from 2 to 100 sp in steps of 1.
     */
    private void createAutoPassButton() {
        if(getState() == null|| getState().imWatching()){
            return;
        }
        RelativeLayout mainContainer = findViewById(R.id.layout_game_overlay);
        View buttonOld = findViewById(R.id.button_auto_pass);
        if (buttonOld != null) {
            mainContainer.removeView(buttonOld);
        }

        int leftTopConnerX = (int) (findViewById(R.id.north_player).getX());
        Button button = new AppCompatButton(this, null);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(leftTopConnerX - DIPConvertor.dptopx(8), DIPConvertor.dptopx(32));
        rl.setMargins(DIPConvertor.dptopx(4), DIPConvertor.dptopx(4), 0, 0);

        button.setId(R.id.button_auto_pass);
        button.setLayoutParams(rl);
        button.setBackgroundResource(R.drawable.autopass_button_background);
        button.setTextColor(ContextCompat.getColor(this, R.color.autopass_button_color));
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 2, 100, 1, 2);
        button.setGravity(Gravity.CENTER);
        showAutoPassText(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-pass list is built for the table's game type on first use, then shown
                // in the dialog. The dialog reports back through onAutopassOptionsUpdated.
                Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));
                if (autoPassUtils.getAutopassList() == null) {
                    autoPassUtils.createAutoPassList(gameType);
                }
                FragmentManager fm = GameActivity.this.getFragmentManager();
                AutoPassDialogFragment.newInstance(gameType, autoPassUtils.getAutopassList())
                        .show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
            }
        });
        mainContainer.addView(button);
    }

    /**
     * With no list the label offers the options. With nothing checked it says off. With exactly
     * one checked item that has an AutoPass, it uses that item's own title. Any other case, such
     * as two checked items, shows the custom label. A null button is ignored.
     */
    private void showAutoPassText(Button button) {
        if (button != null) {
            List<AutoPassAdapter.CheckableAutopass> list = autoPassUtils.getAutopassList();

            if (list == null) {
                button.setText(R.string.pass_options_button);
            } else {
                byte checkCount = 0;
                AutoPassAdapter.CheckableAutopass singleCheckChecked = null;
                for (AutoPassAdapter.CheckableAutopass checkableAutopass : list) {
                    if (checkableAutopass.isChecked()) {
                        checkCount++;
                        singleCheckChecked = checkableAutopass;
                    }
                }
                if (checkCount == 0) {
                    button.setText(R.string.pass_off_button);
                    return;
                } else if (checkCount == 1 && singleCheckChecked.getAutoPass() != null) {
                    Mahjong.GameType gameType = Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US));
                    button.setText(singleCheckChecked.getAutoPass().getButtonTitle(this, gameType));
                } else {
                    button.setText(R.string.pass_custom_button);
                }
            }
        }
    }

    /**
     * Applies the same geometry as showDefaultStatePanels, but at once, using the current decor
     * size and measured panel sizes instead of waiting for a layout pass. Called whenever new
     * markers arrive.
     */
    private void redrawPlayersContainers() {
        final int width = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        final int height = ((Activity) getContext()).getWindow().getDecorView().getHeight();

        if (topGameMarkerDto != null) {
            findViewById(R.id.north_player).setVisibility(View.VISIBLE);

            float currentX = calculateVerticalPlayersLeftOffset();
            float currentY = DIPConvertor.dptopx(2);

            findViewById(R.id.north_player).setX(currentX);
            findViewById(R.id.north_player).setY(currentY);
        }

        if (bottomGameMarkerDto != null && bottomWallGameMarkerDto != null) {
            playerContainerDown.setVisibility(View.VISIBLE);
            float targetYPosition;
            float currentX = calculateVerticalPlayersLeftOffset();
            if (bottomGameMarkerDto != null) {
                float difference = height * bottomGameMarkerDto.getY() - height * bottomWallGameMarkerDto.getY();

                if (difference <= playerContainerDown.getHeight()) {
                    targetYPosition = height * bottomGameMarkerDto.getY() - PLAYER_CONTAINER_OFFSET;
                } else {
                    targetYPosition = height * bottomGameMarkerDto.getY() - difference / 2;
                }
                float currentY = targetYPosition - playerContainerDown.getHeight();

                playerContainerDown.setX(currentX);
                playerContainerDown.setY(currentY);
                // While a game runs, the message container follows the bottom panel: one offset to
                // its right, with its bottom aligned to the panel's bottom.
                if (state.isGameInProgress()) {
                    containerMessages.setX(currentX + playerContainerDown.getWidth() + PLAYER_CONTAINER_OFFSET);
                    containerMessages.setY(playerContainerDown.getY() + playerContainerDown.getHeight() - containerMessages.getHeight());
                }
            }
        }

        if (getTable() != null && getTable().getOpt() != null && ((MahjongTableOptions) getTable().getOpt()).getPlayersNumber() > 2) {
            if (leftGameMarkerDto != null && rightGameMarkerDto != null) {
                playerContainerLeft.setVisibility(View.VISIBLE);
                playerContainerRight.setVisibility(View.VISIBLE);
                Player myPlayer = dataProvider.getCurrentPlayer();
                // Despite their names, these flags only record whether positions holds some seat
                // placed on the left or right side by showPanel.
                boolean opponentOnLeftIsNotBot = false;
                boolean opponentOnRightIsNotBot = false;

                for (Map.Entry<Integer, GameSeat> positionEntry : positions.entrySet()) {
                    if (positionEntry.getValue() == GameSeat.LEFT && positionEntry.getKey() != null) {
                        opponentOnLeftIsNotBot = true;
                        break;
                    }
                }

                for (Map.Entry<Integer, GameSeat> positionEntry : positions.entrySet()) {
                    if (positionEntry.getValue() == GameSeat.RIGHT && positionEntry.getKey() != null) {
                        opponentOnRightIsNotBot = true;
                        break;
                    }
                }

                // Because the test below already requires no game in progress, this value reduces
                // to whether the current player owns the table. Panels stay horizontal when the
                // owner is looking, or when neither side has a recorded seat. For example, a
                // non-owner before the start with a seat recorded on the left gets the rotated
                // layout.
                boolean shouldPlayerPlaceBeVisible = state.isGameInProgress() || table.getOwner() == myPlayer.getPid();
                if (!state.isGameInProgress() && (shouldPlayerPlaceBeVisible || !opponentOnLeftIsNotBot) && (shouldPlayerPlaceBeVisible || !opponentOnRightIsNotBot)) {
                    if (leftGameMarkerDto != null) {

                        float currentX = width * leftGameMarkerDto.getX() - playerContainerLeft.getWidth();
                        if (currentX <= 0) {
                            currentX = PLAYER_CONTAINER_OFFSET;
                        }
                        float currentY = height * leftGameMarkerDto.getY();
                        int textBubbleTopOffset = 0;
                        if (findViewById(R.id.player_west).getHeight() == DIPConvertor.dptopx(31)) {
                            textBubbleTopOffset = DIPConvertor.dptopx(11);
                        }
                        playerContainerLeft.setX(currentX);
                        playerContainerLeft.setY(currentY - textBubbleTopOffset);
                    } else {
                        playerContainerLeft.setVisibility(View.GONE);
                    }
                    if (rightGameMarkerDto != null) {
                        float currentX = width * rightGameMarkerDto.getX() + playerContainerRight.getWidth();
                        if (currentX >= width) {
                            currentX = width - playerContainerRight.getWidth() - PLAYER_CONTAINER_OFFSET;
                        }
                        float currentY = height * rightGameMarkerDto.getY();

                        int textBubbleTopOffset = 0;
                        if (findViewById(R.id.player_east).getHeight() == DIPConvertor.dptopx(31)) {
                            textBubbleTopOffset = DIPConvertor.dptopx(11);
                        }

                        playerContainerRight.setX(currentX);
                        playerContainerRight.setY(currentY - textBubbleTopOffset);
                    } else {
                        playerContainerRight.setVisibility(View.GONE);
                    }
                } else {
                    if (leftGameMarkerDto != null) {
                        playerContainerLeft.setVisibility(View.VISIBLE);
                        float playerContainerLeftOffset = (playerContainerLeft.getWidth() - playerContainerLeft.getHeight()) / 2 + playerContainerLeft.getHeight();
                        float currentX = width * leftGameMarkerDto.getX() - playerContainerLeftOffset;
                        if (currentX <= 0) {
                            int textBubbleTopOffset = 0;
                            if (findViewById(R.id.player_west).getHeight() == DIPConvertor.dptopx(31)) {
                                textBubbleTopOffset = PLAYER_CONTAINER_OFFSET * 2;
                            } else {
                                textBubbleTopOffset = PLAYER_CONTAINER_OFFSET;
                            }
                            currentX = -(playerContainerLeft.getWidth() / 2 - playerContainerLeft.getHeight() + textBubbleTopOffset);
                        }
                        float currentY = height * leftGameMarkerDto.getY();

                        playerContainerLeft.setX(currentX);
                        playerContainerLeft.setY(currentY);

                        // In the rotated layout the left chat bubble is moved to the panel's y, so
                        // it starts level with it.
                        textViewSeatLeftMessageBubble.setY(currentY);
                    } else {
                        playerContainerLeft.setVisibility(View.GONE);
                    }

                    if (rightGameMarkerDto != null) {
                        playerContainerRight.setVisibility(View.VISIBLE);
                        int playerContainerRightOffset = (playerContainerRight.getWidth() - playerContainerRight.getHeight()) / 2 + playerContainerRight.getHeight();
                        float currentX = width * rightGameMarkerDto.getX() - playerContainerRightOffset / 4;
                        if (currentX >= width) {
                            currentX = width - playerContainerRightOffset - PLAYER_CONTAINER_OFFSET;
                        }
                        float currentY = height * rightGameMarkerDto.getY();

                        playerContainerRight.setX(currentX);
                        playerContainerRight.setY(currentY);

                    } else {
                        playerContainerRight.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * The native game's menu button opens the same menu as the overlay button.
     */
    @Override
    public void onMenuButtonClicked() {
        showMenu();
    }

    @Override
    public void onGameStatsChangedEventReceived(GameStatsDto gameStats) {
        showRoundInfo(gameStats);
    }

    /**
     * When shown, the title buttons are hidden, the game type is filled in from the table options,
     * and a results fragment is added over the overlay under its tag. When hidden, the buttons
     * return and the fragment, if present, is removed. A null DTO is treated like a load error.
     */
    @Override
    public void onGameEndedEventReceived(GameEndDto gameEndDto) {
        if (gameEndDto != null) {
            if (gameEndDto.isDisplay()) {
                hideTitleButtonActivity();
                gameEndDto.setGameType(Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)));
                GameResultsFragment gameResults = GameResultsFragment.newInstance(gameEndDto);
                getFragmentManager().beginTransaction().add(R.id.layout_game_overlay, gameResults, FRAGMENT_TAG_GAME_RESULTS).commit();
            } else {
                showTitleButtonActivity();
                Fragment gameResults = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
                if (gameResults != null) {
                    getFragmentManager().beginTransaction().remove(gameResults).commit();
                }
            }
        } else {
            onErrorLoadResults();
        }
    }

    /**
     * Runs on the UI thread and highlights the side whose turn it is. That side's panel and avatar
     * get the light backgrounds, and the other three get the normal ones. The avatar background is
     * changed only when the avatar is visible. A hidden avatar means the panel uses the fully
     * rounded background, matching setAvatar.
     */
    @Override
    public void onGameTurnChangedEventReceived(final GameTurnChangedDto gameTurnChangedDto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameTurnChangedDto != null && gameTurnChangedDto.getPosition() != null) {
                    switch (gameTurnChangedDto.getPosition()) {
                        case UP:
                            ViewGroup currentUpViewGroup = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light_north));
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }

                            ViewGroup currentLeftViewGroup = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            ViewGroup currentRightViewGroup = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            ViewGroup currentDownViewGroup = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        case LEFT:
                            currentUpViewGroup = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentLeftViewGroup = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }

                            currentRightViewGroup = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentDownViewGroup = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        case RIGHT:
                            currentUpViewGroup = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentLeftViewGroup = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentRightViewGroup = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }

                            currentDownViewGroup = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                        case DOWN:
                            currentUpViewGroup = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_north));
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentLeftViewGroup = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentRightViewGroup = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentDownViewGroup = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar_light));
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player_light));
                            } else {
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player_light));
                            }
                            break;
                        default:
                            currentUpViewGroup = (ViewGroup) textViewSeatUpPlayerName.getParent();
                            if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatUpPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentUpViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentLeftViewGroup = (ViewGroup) textViewSeatLeftPlayerName.getParent();
                            if (imageViewSeatLeftPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatLeftPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentLeftViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentRightViewGroup = (ViewGroup) textViewSeatRightPlayerName.getParent();
                            if (imageViewSeatRightPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatRightPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentRightViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }

                            currentDownViewGroup = (ViewGroup) textViewSeatDownPlayerName.getParent();
                            if (imageViewSeatDownPlayerAvatar.getVisibility() == View.VISIBLE) {
                                imageViewSeatDownPlayerAvatar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_rounded_corner_for_game_player_avatar));
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_half_rounded_corners_player));
                            } else {
                                currentDownViewGroup.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_with_full_rounded_corners_player));
                            }
                            break;
                    }

                }

            }
        });
    }

    /**
     * Removes the results fragment if it was added. Nothing happens if it is absent.
     */
    @Override
    public void onErrorLoadResults() {
        Fragment gameResults = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
        if (gameResults != null) {
            getFragmentManager().beginTransaction().remove(gameResults).commit();
        }
    }

    /**
     * Only the tile list is stored. It is shown the next time the round-info dialog opens.
     */
    @Override
    public void onGameDoraTilesChangedEventReceived(GameDoraChangedDto gameDoraChangedDto) {
        if (gameDoraChangedDto != null) {
            doraTiles = gameDoraChangedDto.getTiles();
        }
    }

    /**
     * Hides all four wands, then shows one for each listed side. An empty array leaves all four
     * hidden, while a null DTO or a null array changes nothing. With an avatar the top wand aligns
     * to the bottom of its row, otherwise to the top.
     */
    @Override
    public void onGameRiichiDeclaredEventReceived(final GameRiichiDeclaredDto gameRiichiDeclaredDto) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (gameRiichiDeclaredDto != null && gameRiichiDeclaredDto.getPositions() != null) {
                    imageViewSeatUpRiichiWand.setVisibility(View.GONE);
                    imageViewSeatDownRiichiWand.setVisibility(View.GONE);
                    imageViewSeatLeftRiichiWand.setVisibility(View.GONE);
                    imageViewSeatRightRiichiWand.setVisibility(View.GONE);

                    if (gameRiichiDeclaredDto.getPositions().length > 0) {
                        for (GameSeat gameSeat : gameRiichiDeclaredDto.getPositions()) {
                            if (gameSeat != null) {
                                switch (gameSeat) {
                                    case UP:
                                        imageViewSeatUpRiichiWand.setVisibility(View.VISIBLE);

                                        if (imageViewSeatUpPlayerAvatar.getVisibility() == View.VISIBLE) {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewSeatUpRiichiWand.getLayoutParams();
                                            layoutParams.gravity = Gravity.BOTTOM;
                                            imageViewSeatUpRiichiWand.setLayoutParams(layoutParams);
                                        } else {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageViewSeatUpRiichiWand.getLayoutParams();
                                            layoutParams.gravity = Gravity.TOP;
                                            imageViewSeatUpRiichiWand.setLayoutParams(layoutParams);
                                        }
                                        break;
                                    case LEFT:
                                        imageViewSeatLeftRiichiWand.setVisibility(View.VISIBLE);
                                        break;
                                    case RIGHT:
                                        imageViewSeatRightRiichiWand.setVisibility(View.VISIBLE);
                                        break;
                                    case DOWN:
                                        imageViewSeatDownRiichiWand.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * INVISIBLE keeps the buttons' space in the layout while the results are shown. The auto-pass
     * button does not exist for watchers, and the helper skips null buttons.
     */
    private void hideTitleButtonActivity() {

        Button gameProjectionButton = findViewById(R.id.button_game_projection);
        Button buttonRoundInfo = findViewById(R.id.button_round_info);
        Button buttonAutoPass = findViewById(R.id.button_auto_pass);


        setVisibleTitleButton(View.INVISIBLE, gameProjectionButton);
        setVisibleTitleButton(View.INVISIBLE, buttonRoundInfo);
        setVisibleTitleButton(View.INVISIBLE, buttonAutoPass);
    }

    private void showTitleButtonActivity() {

        Button gameProjectionButton = findViewById(R.id.button_game_projection);
        Button buttonRoundInfo = findViewById(R.id.button_round_info);
        Button buttonAutoPass = findViewById(R.id.button_auto_pass);

        setVisibleTitleButton(View.VISIBLE, gameProjectionButton);
        setVisibleTitleButton(View.VISIBLE, buttonRoundInfo);
        setVisibleTitleButton(View.VISIBLE, buttonAutoPass);
    }

    private void setVisibleTitleButton(Integer isVisible, Button button) {
        if (button != null) {
            button.setVisibility(isVisible);
        }
    }

    /**
     * A phantom bot is removed at once through the data provider, without confirmation. Any other
     * player is only barred from the table after the owner confirms.
     */
    public void onBanButtonClick(View v, final Player targetPlayer) {
        if (targetPlayer.isPhantomBot()) {
            dataProvider.tablePlayerLeft(table.getTid(), targetPlayer.getPid(), targetPlayer.getSeat(table), true);
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.MB_WARNING);
            adb.setMessage(R.string.PLAY_ASK_BAR);
            adb.setNegativeButton(R.string.no, null);
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (targetPlayer != null) {
                        sendMessageHelper.sendTableOp(targetPlayer.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
                    }
                }
            });
            adb.create().show();
        }
    }

    /**
     * Opens chat for this table with the invite button allowed and the list limited to players.
     */
    public void onInviteButtonClick(View v) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("intent_extra_table_id", table.getTid());
        intent.putExtra("intent_extra_allow_invites_button", true);
        intent.putExtra("intent_extra_players_only", true);
        startActivity(intent);
    }

    /**
     * Sends a fixed CONTINUE action as a move for this table, then brings back the title buttons
     * and removes the results fragment.
     */
    @Override
    public void onContinueGameButtonClicked() {
        sendMessageHelper.sendMove("{\"actionName\":\"CONTINUE\"}", table.getTid(), 0);

        showTitleButtonActivity();
        Fragment gameResults = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_GAME_RESULTS);
        if (gameResults != null) {
            getFragmentManager().beginTransaction().remove(gameResults).commit();
        }
    }

    /**
     * Integer codes understood by the native postEventToGame. The numbering has gaps (25 to 28 and
     * 31 to 34 are unused here), so new entries must keep the exact values the native side
     * expects.
     */
    enum ServerEvent {
        GAME_STARTED(1),
        GAME_FINISHED(2),
        ROUND_STARTED(3),
        ROUND_FINISHED(4),
        TURN_CHANGED(5),
        PHASE_CHANGED(6),
        SCORE_CHANGED(7),
        OPPONENT_LOST_CONNECTION(8),
        OPPONENT_RECONNECTED(9),
        CONNECTION_PROBLEMS_START(10),
        CONNECTION_PROBLEMS_END(11),
        REJECT(12),
        PLAYERS_CHANGED(13),
        OPTIONS_CHANGED(14),
        PLAYERS_SWAP(15),
        BUTTONS_CLICKED(16),
        RECEIVE_MOVE(17),
        FOCUS_PLAYER_CHANGED(18),
        NEED_START_RECEIVED(19),
        GRAPHIC_SETTINGS(20),
        MELD_CHOOSED(21),
        GAME_PROGRESS(22),
        PAUSE(23),
        ASPECT_RATIO(24),
        PREFERENCES(29),
        LOCALIZABLE(30),
        AUTOPASS(35),
        RECALC_MARKERS(36)
        ;

        public final int value;

        ServerEvent(int value) {
            this.value = value;
        }

        /**
         * A linear scan of values() matching the numeric code. It returns null when no constant
         * matches, and is used only for logging.
         */
        public static ServerEvent fromVal(int val) {
            for (int i = 0; i < ServerEvent.values().length; i++) {
                ServerEvent e = ServerEvent.values()[i];
                if (e.value == val) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Screen side of a panel as seen by the local player. It is used in HUD DTOs from the native
     * game and as the value type of positions.
     */
    public enum GameSeat {
        DOWN,
        UP,
        LEFT,
        RIGHT
    }

    /**
     * Clears the shared auto-pass list when the table closes, so the next table starts with no
     * stored choices and builds a fresh list for its own game type.
     */
    @Override
    public void eventOnCloseTable() {
        autoPassUtils.setAutopassList(null);
    }

    /**
     * Stores the new choices, relabels the auto-pass button if it exists, converts the items to
     * the DTO the native game expects, and sends them as an AUTOPASS event.
     */
    @Override
    public void onAutopassOptionsUpdated(List<AutoPassAdapter.CheckableAutopass> checkedItems) {
        autoPassUtils.updateAutoPassList(checkedItems);
        Button button = findViewById(R.id.button_auto_pass);
        showAutoPassText(button);


        AutoPassOptionsDto autoPassOptionsDto = Mahjong.AutoPass.convert(checkedItems);

        Gson gson = new Gson();
        String json = gson.toJson(autoPassOptionsDto);

        postEventToGame(ServerEvent.AUTOPASS.value, json, true);
    }

    /**
     * Drops all stored choices and relabels the button with the default options text. Nothing is
     * sent to the native game.
     */
    @Override
    public void onResetAutopassEventReceived() {
        autoPassUtils.updateAutoPassList(null);
        Button button = findViewById(R.id.button_auto_pass);
        showAutoPassText(button);
    }

    /**
     * Opens the same round-info dialog as the round-info button, using the latest stored stats.
     * createRoundInfo stores placeholder stats during onCreate, so there is normally something to
     * show.
     */
    @Override
    public void onShowStatsEventReceived() {
        if (currentGameStatus != null) {
            FragmentManager fm = GameActivity.this.getFragmentManager();

            Player dealerPlayer = null;
            if (currentGameStatus.getDealerSeat() != null) {
                dealerPlayer = table.getPlayer(currentGameStatus.getDealerSeat());
            }

            Player firstDealer = null;
            if (currentGameStatus.getFirstDealerSeat() != null) {
                firstDealer = table.getPlayer(currentGameStatus.getFirstDealerSeat());
            }

            RoundInfoDialogFragment.newInstance(currentGameStatus.getWind(), dealerPlayer != null ? dealerPlayer.getName() : "",
                    firstDealer != null ? firstDealer.getName() : "", table.getOpt().minPoints, currentGameStatus.getRoundNumber(),
                    (int) ((MahjongTableOptions) table.getOpt()).gameTableOptions.getRoundsNumber(), doraTiles,
                    currentGameStatus.getDealsCount(), table.getOpt().maxPoints,
                    Mahjong.GameType.valueOf(((MahjongTableOptions) table.getOpt()).gameTableOptions.getGameType().toUpperCase(Locale.US)),
                    currentGameStatus.getRiichi(), currentGameStatus.getCounter(), getTable().getMatchStringLong())
                    .show(fm, DIALOG_FRAGMENT_GAME_ROUND_INFO);
        }
    }
}
