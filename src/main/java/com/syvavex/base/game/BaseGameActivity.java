/*
 * Base screen for a game table. It binds shared table views from a layout chosen by the subclass,
 * routes chat taps and menu clicks, and handles leaving, forfeiting or reconnecting through
 * dialogs posted to Messenger. Setup and teardown come in pairs: onCreate builds a TicketPurchase
 * kept in a static field, onResume registers the guest helper and the data-provider listener, and
 * onDestroy closes billing and unregisters both. The connection manager's TCP client and its
 * DataProvider are used to leave tables, reconnect and read the current player. Debug builds add
 * menu entries that simulate connection faults and show sample dialogs.
 */
package com.syvavex.base.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.domain.helpers.CheckGuestHelper;
import com.syvavex.base.domain.managers.RateManager;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.menu.OnMenuItemClickListener;
import com.syvavex.base.misc.DataProvider;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.purchaseTickets.TicketPurchase;
import com.syvavex.base.ui.interfaces.DataProviderListener;
import com.syvavex.base.ui.interfaces.DataProviderListenerIface;
import com.syvavex.base.ui.message.FreeWinMessage;
import com.syvavex.base.ui.navigators.ActivityNavigator;
import com.syvavex.base.utils.Sharing;
import com.zenberel.utils.AdvancedLogger;
import com.zenberel.utils.Log;
import com.zenberel.utils.MessageBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

//support for DataProviderListener
public abstract class BaseGameActivity extends BaseMenuActivity
        implements BaseTable.OnTableChangedListener, OnGameStateChangedListener, OnMenuItemClickListener,
        DataProviderListenerIface
{
    /**
     * Screen size in pixels, read once from the default display when the class loads and not
     * updated afterwards.
     */
    protected final static int VIEW_WIDTH;
    protected final static int VIEW_HEIGHT;
    
    private CheckGuestHelper guestHelper= new CheckGuestHelper(this);
    
    // Hidden features part.
    private final int MENU_SENDLOGS = 101;
    /**
     * Ids for the hidden menu entries. They must stay distinct from the ids used by the base menu,
     * because onMenuItemClick switches on them.
     */
    private final int MENU_SIM_PROBLEMS = 102;
    private final int MENU_SIM_ERROR = 103;
    private final int MENU_SIM_URGE = 104;
    private final int MENU_SHOW_FREE_WIN = 105;
    private final int MENU_SHOW_TICKET_WIN = 106;

    private final int MENU_SIM_PROBLEMS_DELAYED = 107;
    private final int MENU_SHOW_RATE = 108;
    private final int MENU_SHOW_OOOPS = 109;
    
    protected Button banButton;
    
    static {
        // Needs the application instance to exist already, because it runs on first use of the
        // class.
        WindowManager wm = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        
        VIEW_WIDTH = metrics.widthPixels;
        VIEW_HEIGHT = metrics.heightPixels; 
    }

    protected BaseTable table;
    protected BaseGameState state;
    protected StatusLine statusLine;
    protected ReconnectionView reconnectionView;
    protected ClockView clockView;
    protected ViewGroup rootElement;
    protected MiniChatView miniChat;
    protected ProgressBar connectionProblemsIndicator;
    protected ViewGroup rightColumn;

    /**
     * Counts created game activities so each instance gets a sequential id. The id appears in the
     * onCreate and onDestroy log lines to tell overlapping instances apart.
     */
    private static int gameActivityIdCounter = 1;
    /**
     * Static and replaced on every onCreate, so the static buyTickets method always uses the
     * purchase object of the most recently created game activity.
     */
    private static TicketPurchase ticketPurchase;
    private int gameActivityId;

    protected BaseTable getTable() {
        return table;
    }

    public BaseGameState getState() {
        return state;
    }

    public BaseGameActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        gameActivityId = gameActivityIdCounter;
        gameActivityIdCounter++;

        ticketPurchase = new TicketPurchase(this);

        Log.d(getClass().getSimpleName(), "onCreate " + String.valueOf(gameActivityId));

        // A subclass returning 0 gets no content view, and all view fields stay null.
        if(getLayout() != 0){
            setContentView(getLayout());
            rootElement = findViewById(R.id.rootElement);
            rightColumn = findViewById(R.id.rightColumn);

            statusLine = findViewById(R.id.statusLine);
            clockView = findViewById(R.id.clock);
            reconnectionView = findViewById(R.id.reconnectionDialog);
            miniChat = findViewById(R.id.miniChatView);
            connectionProblemsIndicator = findViewById(R.id.connectionProblemsIndicator);
            banButton = findViewById(R.id.banButton);

            // Treats a press as a tap when it moves less than 10 px on each axis and lifts within
            // 500 ms. For example, a drag of 4 px over 300 ms opens the chat, while a 15 px drag
            // does not.
            miniChat.setOnTouchListener(new View.OnTouchListener() {
                private float startX, startY;
                private long startTime;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = motionEvent.getX();
                        startY = motionEvent.getY();
                        startTime = System.currentTimeMillis();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                        if (Math.abs(motionEvent.getX() - startX) < 10 && Math.abs(motionEvent.getY() - startY) < 10
                                && System.currentTimeMillis() - startTime < 500)
                            onChatButtonClick(null);
                    // Returning false leaves the event to the chat view's own handling, so
                    // scrolling still works.
                    return false;
                }
            });

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        guestHelper.registerListener();
        DataProviderListener.Companion.getInstance().registerDataProviderListener(this);
    }

    @Override
    public void startMainHallActivityWhenLeaveTable()
    {
        startMainHallActivity();
    }
    
    private void startMainHallActivity()
    {
        ActivityNavigator activityNavigator = new ActivityNavigator(this);
        activityNavigator.startMainHallActivity(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ticketPurchase.closeBillingConnection();
        guestHelper.unregisterListener();
        DataProviderListener.Companion.getInstance().unregisterDataProviderListener(this);
        Log.d(getClass().getSimpleName(), "onDestroy " + String.valueOf(gameActivityId));
    }

    protected abstract int getLayout();
    
   
    public void onChatButtonClick(View view)
    {
    	// Without a table there is no table id to open chat for, so the user is sent to the main
    	// hall or to login instead.
    	if (table!=null)
    	{
	    	guestHelper.onChatButtonClick(table.getTid(), "CHAT", null);
    	}
    	else
    	{
    		checkIsTableActive();
    	}
    }
    
    /**
     * If the TCP client is connected, it returns to the main hall. CLEAR_TOP with SINGLE_TOP
     * reuses an existing main hall instance and closes the activities above it. Otherwise it goes
     * to the login screen.
     */
    public void checkIsTableActive() {
        if (BaseApplication.getInstance().getConnectManager().getTcpClient().isConnected()) {
        	Intent intent = new Intent(this, MainHallActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(intent);
        } else
        	switchToLoginScreen();
    }
   
    public void onMenuButtonClick(View view)
    {
        showMenu();
    }

    protected void showExitDialog() {
        // Only a player in a running game gets the three-way choice of forfeit, reconnect or
        // cancel. Watchers and players between games get a plain OK/cancel. Every path calls
        // onExitDialogDisapper, with true only when the table is actually left.
        if (state != null && state.imPlaying() && state.isGameInProgress()) {
            state.onExitDialogAppear();
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(getString(R.string.MB_WARNING));
            builder.setMessage(getString(R.string.TABLE_ASK_CLOSE) + getString(R.string.LOGIN_RC_FORCE));
            builder.addOption(getString(R.string.MB_CLOSE_FORFEIT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    eventOnCloseTable();
                    leaveTable(true);
                    state.onExitDialogDisapper(true);
                }
            });
            builder.addOption(getString(R.string.MB_RECONNECTION), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    reconnect();
                    state.onExitDialogDisapper(false);
                }
            });
            builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    state.onExitDialogDisapper(false);
                }
            });
            builder.setCancelListener(new DialogInterface.OnCancelListener() {
                
                public void onCancel(DialogInterface dialog) {
                    state.onExitDialogDisapper(false);
                }
            });
            
            Messenger.Message msg = builder.create();
            // Marks the message as having three options, matching the three addOption calls above.
            msg.threeButtons = true;
            
            Messenger.getInstance().postMessage(msg);
        } else {
            if (state != null) state.onExitDialogAppear();
            
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(getString(R.string.TABLE_CLOSE_TITLE));
            builder.setMessage(getString(R.string.TABLE_WARN_NORMAL));
            builder.addOption(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    eventOnCloseTable();
                    leaveTable(true);
                    if (state != null) state.onExitDialogDisapper(true);
                }
            });
            builder.addOption(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (state != null) state.onExitDialogDisapper(false);
                }
            });
            builder.setCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface arg0) {
                    if (state != null) state.onExitDialogDisapper(false);
                }
            });
            Messenger.getInstance().postMessage(builder.create()); 
        }
    }

    /**
     * used to clear States when leaveing table
     */
    public void eventOnCloseTable() {
    }

    /**
     * The activity always finishes, even when there is no DataProvider to notify about leaving.
     */
    public void leaveTable(Boolean forfeit) {
        DataProvider dataProvider = getConnectManager().getTcpClient().getDataProvider();
        if (dataProvider != null) dataProvider.leaveTable(this, forfeit);
        finish();
    }

    
    protected void reconnect() {
        // The notification service is stopped only for a watched game. The game state is then
        // reset and the main hall opened before the reconnect is requested; any exception from
        // these steps is ignored.
        if (table.getGameState().imWatching())
            stopNotificationService();
        try{
            table.resetGameState();
            startMainHallActivity();
            getConnectManager().getTcpClient().reconnect();
        } catch (Exception e) {
        }
    }

    public void stopNotificationService() {
        Intent svc = new Intent(this, NotificationService.class);
        stopService(svc);
    }

    @Override
    protected void onCreateMenu() {
        super.onCreateMenu();

        // Entries added after this return appear only in debug builds.
        if (!BaseApplication.getInstance().isDebugBuild())
            return;

        // Hidden features part.
        menu.addButton(MENU_SIM_URGE, R.string.simulate_urge_message, 0);
        menu.addButton(MENU_SHOW_FREE_WIN, R.string.show_free_win_dialog, 0);
        menu.addButton(MENU_SHOW_TICKET_WIN, R.string.show_ticket_win_dialog, 0);
        menu.addButton(MENU_SIM_PROBLEMS_DELAYED, R.string.break_connection_after_5s, 0);
        menu.addButton(MENU_SIM_PROBLEMS, R.string.simulate_connection_problems, 0);
        menu.addButton(MENU_SIM_ERROR, R.string.simulate_connection_error, 0);
        menu.addButton(MENU_SHOW_RATE, R.string.simulate_rate_message, 0);
        menu.addButton(MENU_SHOW_OOOPS, R.string.simulate_oops_message, 0);
        
    }
    
    @Override
    public void onMenuItemClick(int id) {
        // MENU_SENDLOGS reaches this switch only when onUpdateMenu has added it. The other cases
        // exist only in debug builds.
        switch(id) { 
            case MENU_SENDLOGS:
                sendLog("support@mail.example", Game.getInstance().getAppIdentifier() + " logs", "");
                break;
            case MENU_SIM_PROBLEMS:
                getConnectManager().getTcpClient().testConnectionError();
                break;
            case MENU_SIM_ERROR:
                getConnectManager().getTcpClient().testConnectionFailure();
                break;
            case MENU_SIM_URGE:
                getState().onUrgeRecieved();
                break;
            case MENU_SHOW_FREE_WIN:
                String header =  String.format("%s%s!", getString(R.string.you), getString(R.string.MB_WON));
                String text = getString(R.string.PLAY_MY_FREE_WIN);
                String textButton = getString(R.string.PLAY_GET_TICKETS);
                Messenger.getInstance().postMessage(new FreeWinMessage(header, text + "\n\n" + textButton,
                        Sharing.createSharingObject(getState()), null));
                break;
            case MENU_SHOW_TICKET_WIN:
            {
                SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
                Messenger.TicketWinMessage msg = new Messenger.TicketWinMessage(getString(R.string.MB_RESULTSOF),
                        "You won.\nReason: resign.", Sharing.createSharingObject(getState()));
                Messenger.getInstance().postMessage(msg, false);
                break;
            }
            case MENU_SIM_PROBLEMS_DELAYED:
            {
                // Posts to the current thread's looper, so the simulated connection error fires
                // 5000 ms after the click on that same thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getConnectManager().getTcpClient().testConnectionError();
                    }
                }, 5000);
                break;
            }
            case MENU_SHOW_RATE: {
                RateManager.Companion.getInstance().showRate(BaseActivity.getCurrentActivity());
                break;
            }
            case MENU_SHOW_OOOPS:
                guestHelper.testShowNeedRegistrGuestDialog();
                break;

        }
    }
    
    @Override
    protected void onUpdateMenu() {
        super.onUpdateMenu();

        // Hidden features part.
        menu.removeButton(MENU_SENDLOGS);
        
        final Player currentPlayer = getConnectManager().getTcpClient().getDataProvider().getCurrentPlayer();
        
        if (currentPlayer!=null && currentPlayer.canSendLogs() && Game.getInstance().getGameId()==5) {
            menu.addButtonAndRebuild(MENU_SENDLOGS, R.string.send_logs, R.drawable.ic_menu_send);
        }  
    }
    
    /**
     * Creates the destination file if it is missing and copies the source's full size from offset
     * 0. Both channels are closed in the finally block even if the copy throws.
     */
    private static void copyFile(File src, File dst) throws IOException
    {
    	if (!dst.exists())
    	    dst.createNewFile();

    	FileChannel inChannel = null;
    	FileChannel outChannel = null;
    	try
    	{
    		inChannel = new FileInputStream(src).getChannel();
    		outChannel = new FileOutputStream(dst).getChannel();
    		outChannel.transferFrom(inChannel, 0, inChannel.size());
    	}
    	finally
    	{
    		if (inChannel != null)
    			inChannel.close();
    		if (outChannel != null)
    			outChannel.close();
    	}
    }

    private void sendLog(String adress, String title, String body) {
        File logFile = null;
        try {
            File basePath = getExternalFilesDir(null);
            // The timestamp gives each saved log a distinct name per second; the kk pattern gives
            // hours as 1–24.
            String logfilename = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss").format(new Date()) + ".log";

            logFile = new File(basePath, logfilename);
            // Copies the combined log into the app's external files directory and shows the saved
            // path. Any failure is reported in a message box and the log.
            copyFile(AdvancedLogger.getCombinedLog(this),logFile);
            Toast.makeText(this, logFile.getAbsolutePath() + " saved.", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            MessageBox.show(this, R.string.error, "Cannot save logs to file. " + ex.getMessage());
            Log.e("Cannot save log to file!");
            ex.printStackTrace();
        }

        // The mail step runs even when saving failed. Only a missing mail app is caught here.
        try {
            // Send mail
        	
          final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

          emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {adress});
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
          emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse( "file://" + logFile.getAbsolutePath()));

          emailIntent.setType("text/plain");
          startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            MessageBox.show(this, R.string.error, "No mail application found. Cannot send logs.");
            Log.e("Cannot send log by mail!");
            ex.printStackTrace();
        }
    }
    
   
    /**
     * Static so that result banners can call it without an activity reference. It relies on at
     * least one game activity having been created. Two analytics events are logged when an
     * analytics manager exists.
     */
    public static void buyTickets() {
    	if (BaseActivity.getAnalyticsManager() != null) {
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_click");
            BaseActivity.getAnalyticsManager().logEvent("buy_tickets_win_result_banner");
        }
        ticketPurchase.startBuyTickets();
    }
}
