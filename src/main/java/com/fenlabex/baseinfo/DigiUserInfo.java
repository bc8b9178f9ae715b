/*
 * A UserBean whose name getters all return one localized string, read from resources when the
 * object is built. It has no screen name, and both avatar URLs point at the same fixed image path
 * on the API host. The constructor needs GlobalContextHelper to already hold a context.
 */
package com.fenlabex.baseinfo;

import com.fenlabex.utils.AVC;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class DigiUserInfo extends UserBean {
    
    public String mHiName;
    
    public DigiUserInfo() {
        mHiName = GlobalContextHelper.getContext().getString(R.string.didi_team);
    }

    @Override
    public String getName() {
        return mHiName;
    }
    
    @Override
    public String getScreen_name() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return mHiName;
    }

    @Override
    public String getRealOriginalName() {
        return mHiName;
    }

    @Override
    public String getProfile_image_url() {
        // Built from AVC.getApiHost() on each call, so it tracks whatever host is current.
        return AVC.getApiHost()+"/images/user/didi.png";
    }

    @Override
    public String getLargeHeadUrl() {
        return AVC.getApiHost()+"/images/user/didi.png";
    }

}
