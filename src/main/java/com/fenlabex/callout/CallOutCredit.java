/*
 * Holds the current user's call-out credit figures in one shared instance and refreshes them from
 * the network. load passes the instance to NetworkEngine as its listener. Cached and fresh results
 * arrive as separate CallOutCredit objects; update copies their values into the shared instance
 * and then sends a CallOutCreditChange broadcast. Errors leave the current values as they are.
 */
package com.fenlabex.callout;

import android.content.Context;

import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;

public class CallOutCredit implements NetworkEngine.GetDataListener<CallOutCredit> {
    private static CallOutCredit instance;
    private int credits;
    private int showGetCredits;
    private int inviteRewardCredits;
    private int baseCredits;
    private int regularRewardCredits;
    private long availableTime;
    private int canUseCredits;

    public static CallOutCredit getInstance() {
        // Created lazily on the first call; after that every caller shares the same object, which
        // load fills in.
        if (instance == null)
            instance = new CallOutCredit();
        return instance;
    }

    private CallOutCredit() {
    }

    public CallOutCredit(int credits, int showGetCredits, int inviteRewardCredits, int baseCredits,
                         int regularRewardCredits, long availableTime,int todayCredit) {
        // Builds a value carrier for update to copy from. todayCredit is stored as the limit that
        // getLimitCredit returns.
        this.credits = credits;
        this.showGetCredits = showGetCredits;
        this.inviteRewardCredits = inviteRewardCredits;
        this.baseCredits = baseCredits;
        this.regularRewardCredits = regularRewardCredits;
        this.availableTime = availableTime;
        this.canUseCredits = todayCredit;
    }

    public int getCredits() {
        return credits;
    }

    public int getShowGetCredits() {
        return showGetCredits;
    }

    int getInviteRewardCredits() {
        return inviteRewardCredits;
    }

    void setInviteRewardCredits(int inviteRewardCredits) {
        this.inviteRewardCredits = inviteRewardCredits;
    }

    void setCredits(int credits) {
        this.credits = credits;
    }

    void setShowGetCredits(int showGetCredits) {
        this.showGetCredits = showGetCredits;
    }

    int getBaseCredits() {
        return baseCredits;
    }

    void setBaseCredits(int baseCredits) {
        this.baseCredits = baseCredits;
    }

    int getRegularRewardCredits() {
        return regularRewardCredits;
    }

    void setRegularRewardCredits(int regularRewardCredits) {
        this.regularRewardCredits = regularRewardCredits;
    }

    public long getAvailableTime() {
        return availableTime;
    }

    public int getLimitCredit(){
        return canUseCredits;
    }

    public void load(Context context) {
        NetworkEngine.getSingleton().getCallOutCredits(context, this);
    }

    private void update(CallOutCredit newData) {
        // Copies every field from newData, then broadcasts so listeners can read the getters
        // again. If both a cached and a fresh result arrive, two broadcasts are sent.
        baseCredits = newData.baseCredits;
        regularRewardCredits = newData.regularRewardCredits;
        showGetCredits = newData.showGetCredits;
        credits = newData.credits;
        inviteRewardCredits = newData.inviteRewardCredits;
        availableTime = newData.availableTime;
        canUseCredits = newData.canUseCredits;
        BroadcastCenter.getInstance().send(BroadcastId.CallOutCreditChange);
    }

    @Override
    public void onGetDataCache(CallOutCredit cache) {
       update(cache);
    }

    @Override
    public void onGetData(CallOutCredit data) {
        update(data);
    }

    @Override
    public void onGetDataError(ERROR_CODE.ErrorInfo errorInfo) {

    }
}
