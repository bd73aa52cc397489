/*
 * Plain holder for account fields. isMoneyPlayer is true only without bonus tickets and with a
 * balance above 0.4, so 0.5 qualifies and null never does.
 */
package com.syvavex.base.httpserver;

public class HTTPUserInfo {
    
    public String userName;
    public String uid;
    public Float accountBalance;
    public int advLevel;
    public long flags;
    public boolean canSendLogs;
    public boolean isVip;
    public boolean badGuy;
    public boolean bonusTickets;
    
    public boolean isMoneyPlayer() {
        if(!bonusTickets && accountBalance != null && accountBalance > 0.4f) return true;
        else return false;
    }
}
