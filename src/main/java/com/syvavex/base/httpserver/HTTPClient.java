/*
 * Holds the logged-in player's account state in an enum singleton and keeps the server balance in
 * sync. setUser and setSession copy the credentials into ApiWrapper and into the TCP client that
 * the singleton takes from the connect manager when it is first used. startBalanceAutorefresh arms
 * a main-thread timer that calls refreshBalance every 30 seconds while both credentials are set.
 * refreshBalance fetches the account action off the main thread and, back on it, updates
 * currentUserInfo and the current Player, flagging a change and offering a reconnect dialog when
 * the balance moved by more than 0.5.
 */
package com.syvavex.base.httpserver;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.data.network.TCPClient;
import com.syvavex.base.model.Player;

import java.util.Map;

public enum HTTPClient {
    
    INSTANCE;
    
    /**
     * Bound to the main looper, so the refresh timer and the refresh's follow-up work run on the
     * UI thread.
     */
    private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
    
    private String user = null;
    private String session = null;
    private String passwd = null;
    private long userId;
    
    private Boolean isGuestPlayer = false;
    
    private boolean registrationComplete;
    private boolean emailConfirmed;
    private boolean phoneConfirmed;   
    private boolean vip;
    private boolean needsSignature;
    
    private TCPClient client;
    
    private boolean balanceChangedSignificantly;
    
	// Singleton Signature
    public static HTTPClient getInstance() {
    	return INSTANCE;
    }
    
    /**
     * Each run refreshes and schedules the next one 30 seconds later. Once user or session is
     * null, the chain stops and only startBalanceAutorefresh restarts it.
     */
    private Runnable refreshBalanceRunnable = new Runnable() {
        @Override
        public void run() {
            if(user != null && session != null) {
                refreshBalance();
                mainLoopHandler.postDelayed(refreshBalanceRunnable, 30*1000);
            }
        }
    };
    
    public HTTPUserInfo currentUserInfo = new HTTPUserInfo();
    
    /**
     * Also clears the balance-change flag, so a new session starts with no pending significant
     * change.
     */
    public void setSession(String session) {
        this.session = session;
        ApiWrapper.setSession( session );
        client.setSession( session );
        balanceChangedSignificantly = false;
    }

    public void setUser(String user) {
        this.user = user;
        ApiWrapper.setUser( user );
        client.setUser( user );
    }
    
    /**
     * Kept only here; unlike user and session, the password is not passed to ApiWrapper or the TCP
     * client.
     */
    public void setPassword(String passwd) {
        this.passwd = passwd;
    }
    
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    public long getUserId() {
        return userId;
    }
    
    public String getSession() {
    	return this.session;
    }
    
    public String getUser() {
    	return this.user;
    }
    
    public Boolean isGuestPlayer() {
    	return isGuestPlayer;
    }
    
    public void setGuestPlayer(Boolean isGuest) {
    	isGuestPlayer = isGuest;
    }
    
    public String getPassword() {
        return passwd;
    }
    
    public boolean isRegistrationComplete() {
        return registrationComplete;
    }
    
    public void setRegistrationComplete(boolean registrationComplete) {
        this.registrationComplete = registrationComplete;
    }
    
    public boolean isEmailConfirmed() {
        return this.emailConfirmed;
    }
    
    public boolean isPhoneConfirmed() {
        return this.phoneConfirmed;
    }
    
    public boolean isVIP() {
        return this.vip;
    }
    
    public void setEmailConfirmed(boolean emailConfirmed) {
        this.emailConfirmed = emailConfirmed;        
    }
    
    /**
     * Only the exact text "Y" sets the flag; any other value, including "y", clears it.
     */
    public void setEmailConfirmed(String emailConfirmed) {
        this.emailConfirmed = emailConfirmed.equals("Y") ? true : false;
    }
    
    public void setPhoneConfirmed(String phoneConfirmed) {
        this.phoneConfirmed = phoneConfirmed.equals("Y") ? true : false;
    }
    
    /**
     * True when either the email or the phone is confirmed.
     */
    public boolean getUserConfirmed() {
    	return phoneConfirmed || emailConfirmed;
    }
    
    public void setVIP(boolean vip) {
        this.vip = vip;
    }
    
    public boolean needsSignature() {
        return needsSignature;
    }

    public void setNeedsSignature(boolean needsSignature) {
        this.needsSignature = needsSignature;
    }
    
    /**
     * Removing any pending run first keeps repeated calls from stacking several parallel 30-second
     * chains.
     */
    public void startBalanceAutorefresh() {
        mainLoopHandler.removeCallbacks(refreshBalanceRunnable);
        mainLoopHandler.postDelayed(refreshBalanceRunnable, 30*1000);
    }
    
    /**
     * Offers a reconnect option that asks the TCP client to reconnect, swallowing any error, and a
     * cancel option that does nothing; the dialog is shown through the Messenger.
     */
    public static void showReconnectionRequaredDialog() {
        final Messenger.MessageBuilder mb = new Messenger.MessageBuilder();
        mb.setTitle(BaseApplication.getInstance().getString(R.string.warning));
        
        mb.setMessage(BaseApplication.getInstance().getString(R.string.reconnection_balance_outdated));
        mb.addOption(BaseApplication.getInstance().getString(R.string.menu_reconnect), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    BaseApplication.getInstance().getConnectManager().getTcpClient().reconnect();
                } catch(Exception ignore) {
                    
                }
            }
        });
        
        mb.addOption(BaseApplication.getInstance().getString(R.string.cancel), null);
        
        Messenger.getInstance().postMessage(mb.create());
    }
    
    public void setBalanceDidChange(boolean didChange) {
    	balanceChangedSignificantly = didChange;
    }
    
    /**
     * Same flag as didBalanceChange; refreshBalance sets it, and setSession or setBalanceDidChange
     * clears it.
     */
    public boolean getBalanceDidChange() {
    	return balanceChangedSignificantly;
    }

    public boolean didBalanceChange() {
    	return balanceChangedSignificantly;
    }
    
    public void refreshBalance() {
        new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground( Void... params ) {
                Map<String, String> responseMap = null;
                try {
                    responseMap = ApiWrapper.requestAction("account", null);
                } catch(Exception e) {
                    // silent catch
                }
                
                return responseMap;
            }
            
            @Override
            protected void onPostExecute( Map<String, String> responseMap ) {
                if(responseMap != null) {
                    float acctValue; 
                    int advLevel;
                    // If either field is missing or unparsable, both fall back to the values
                    // already in currentUserInfo, so a bad reply changes nothing and produces no
                    // delta.
                    try {
                        acctValue = Float.parseFloat(responseMap.get("acct_value"));
                        advLevel = Integer.parseInt(responseMap.get("AdvLevel"));
                    } catch(Exception e) {
                        if(currentUserInfo == null) {
                            acctValue = 0;
                            advLevel = 0;
                        } else {
                            acctValue = currentUserInfo.accountBalance;
                            advLevel = currentUserInfo.advLevel;
                        }                        
                    }
                    
                    if(currentUserInfo != null) {
                        // Measured before the old balance is overwritten. A move from 10.0 to 10.4
                        // gives 0.4 and is ignored, while a move to 11.0 gives 1.0, which sets the
                        // flag and shows the dialog.
                        final float balanceDelta = Math.abs(acctValue - currentUserInfo.accountBalance);
                        if (balanceDelta > 0.5f) {
                        	balanceChangedSignificantly = true;
                            HTTPClient.showReconnectionRequaredDialog();
                        }
                        currentUserInfo.accountBalance = acctValue;
                        currentUserInfo.advLevel = advLevel;
                    }                    
                    // The current Player from the TCP client's data provider gets the same values,
                    // if one exists.
                    Player player = client.getDataProvider().getCurrentPlayer();
                    if(player != null) {
                        player.setAccount(acctValue);
                        player.setAdvLevel(advLevel);
                    }                   
                }
            }       
        }.execute();
    }

    /**
     * Runs once, when INSTANCE is first initialized, so BaseApplication and its connect manager
     * must already be available.
     */
    HTTPClient() {
        client = BaseApplication.getInstance().getConnectManager().getTcpClient();
    }    
}
