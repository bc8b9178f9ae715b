/*
 * Shows three privacy toggles bound to the shared MyUserInfo singleton and sends each change to
 * the server. initGUI wires the listeners first, then initData loads the stored values into the
 * toggles. Each listener writes the new code into the singleton and passes a field flag plus the
 * value to SavePrivacyTask, which picks the matching NetworkEngine update. The follow and friend
 * toggles store "0" when checked and "1" when not. The family-safe toggle stores "2" when checked
 * and "1" when not.
 */
package com.fenlabex.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.ui.more.BlackList;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

/**
 * 隐私设置
 */
public class PrivacySettings extends DigiBaseActivity {

	private ToggleButton toggleAllowFollow = null;
	private ToggleButton toggleAllowFriend = null;
	private ToggleButton toggleFamilySafe = null;
	/**
	 * Set only in initData, but every listener dereferences it, so it must be assigned before any
	 * toggle state changes.
	 */
	private MyUserInfo userMySelf = null;

	@Override
	protected int getContentViewLayout() {
		return R.layout.setting_privacy;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.privacy);

		initGUI();
		initData();

        TextView tvFollowApprove = (TextView) findViewById(R.id.tv_follow_approve);
        TextView tvDenyRequests = (TextView) findViewById(R.id.tv_deny_requests);

        TextView tvDisplayContent = (TextView) findViewById(R.id.tv_display_content);

        TextView tvGroupBlacklist = (TextView) findViewById(R.id.tv_group_blacklist);
	}

	private void initGUI() {
		toggleAllowFollow = (ToggleButton) findViewById(R.id.toggle_allow_follow);
		toggleAllowFriend = (ToggleButton) findViewById(R.id.toggle_allow_friend);
		toggleFamilySafe = (ToggleButton) findViewById(R.id.toggle_family_safe);

		// Example: checking this toggle stores "0" via setAllow_follow and calls SavePrivacyTask
		// with ("0", "0"); unchecking it sends ("0", "1").
		toggleAllowFollow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String s;
				if(isChecked){
					s = "0";
				}else{
					s = "1";
				}
				
				userMySelf.setAllow_follow(s);
				new SavePrivacyTask().execute("0", s);
			}
		});
		
		toggleAllowFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String s;
				if(isChecked){
					s = "0";
				}else{
					s = "1";
				}
				
				userMySelf.setAllow_friend(s);
				new SavePrivacyTask().execute("1", s);
			}
		});
		
		// Unlike the other two toggles, checked maps to "2" here, which matches the "2" test in
		// initData.
		toggleFamilySafe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String s;
				if(isChecked){
					s = "2";
				}else{
					s = "1";
				}
				
				userMySelf.setFamily_safe(s);
				new SavePrivacyTask().execute("2", s);
			}
		});

		View setting_blacklist = findViewById( R.id.block_list);
		setting_blacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getBaseContext(), BlackList.class );
				startActivity( it );
			}
		});


	}
	
	private void initData(){
		// Assigned before the setChecked calls below because setChecked fires the listeners
		// whenever the state differs from the layout default, and those listeners write to
		// userMySelf and send the value.
		userMySelf = MyUserInfo.getSingleton();
		
		toggleAllowFollow.setChecked("0".equals(userMySelf.getAllow_follow()));
		toggleAllowFriend.setChecked("0".equals(userMySelf.getAllow_friend()));
		toggleFamilySafe.setChecked("2".equals(userMySelf.getFamily_safe()));
		
	}
	
	class SavePrivacyTask{

		/**
		 * Runs doInBackground directly on the calling thread; no other thread is started here.
		 */
		public void execute(String ... param) {
			doInBackground(param);
		}

		protected void doInBackground(String ... param)  {
			// The first argument selects the field: "0" follow, "1" friend, "2" family safe. Any
			// other flag or argument count sends nothing.
			if (param.length == 2) {
				String flag = param[0];
				String msg = param[1];
				if (flag.equals("0")) {
					NetworkEngine.getSingleton().updateAllowFollow(msg, null);
				} else if (flag.equals("1")) {
					NetworkEngine.getSingleton().updateAllowFriend(msg, null);
				} else if (flag.equals("2")) {
					NetworkEngine.getSingleton().updateFamilySafe(msg, null);
				}
			}
		}

	}


}
