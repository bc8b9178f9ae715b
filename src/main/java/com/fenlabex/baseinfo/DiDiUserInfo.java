/*
 * Presents a fixed system user whose every name getter returns a string resource read when the
 * object is built. The screen name is null, and both avatar URLs point to one image on the API
 * host.
 */
package com.fenlabex.baseinfo;

import com.fenlabex.utils.AVC;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

public class DiDiUserInfo extends UserBean {
	public String mDiDiName = GlobalContextHelper.getContext().getString(R.string.didi_team);

	@Override
	public String getName() {
		return mDiDiName;
	}

	@Override
	public String getScreen_name() {
		return null;
	}

	// 显示名称
	@Override
	public String getDisplayName() {
		return mDiDiName;
	}

	// 用户的真实名称
	@Override
	public String getOriginalName() {
		return mDiDiName;
	}

	@Override
	public String getRealOriginalName() {
		return mDiDiName;
	}

	// 用户的头像路径
	@Override
	public String getProfile_image_url() {
		// The small and large avatar use the same path, so both change together if the host
		// changes.
		return AVC.getApiHost() + "/images/user/didi.png";
	}

	@Override
	public String getLargeHeadUrl() {
		return AVC.getApiHost() + "/images/user/didi.png";
	}



}
