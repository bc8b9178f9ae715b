/*
 * Shows the user's Facebook friends in a sortable, selectable list and sends app invitations to
 * those who have no account here. Once a Facebook token exists, either at view creation or after
 * the connect button authorizes, a background task fetches the contact list into the shared
 * FacebookFriendInfoManager singleton. parseData turns that cached data into sorted rows and
 * updateDataList hands them to the list view, after which the connect panel is swapped for the
 * invite panel. Selecting rows updates the invite button, and inviting opens Facebook request
 * dialogs in batches, with each completed batch removed from the selection before the next one is
 * sent.
 */
package com.fenlabex.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FacebookFriendInfo;
import com.fenlabex.baseinfo.FacebookFriendInfoManager;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.GetThirdPartyContactListTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.ui.AlphabetScrollBar;
import com.fenlabex.ui.DigiBaseActivity;
import com.fenlabex.ui.FaceBookFriendListView;
import com.fenlabex.ui.IAlphabetScrollBarListenter;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.profile.ProfileCard;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class FaceBookFriendsFragment extends Fragment {

	/**
	 * Built in onCreateView; every other method here assumes it is set.
	 */
	private FaceBookFriendListView mListView;
	private AlphabetScrollBar alphabetScrollBar;
	private OnIconClickListener mOnIconClickListener = new OnIconClickListener();
	/**
	 * The last row list given to the list view; the item click handler uses its size as a bounds
	 * check.
	 */
	private FaceBookFriendListView.DataListType mDataList;

	private Dialog mLoadingDialog;
	private View mConnectLayout;
	private View mInviteLayout;

	private Button mConnectButton;
	private Button mInviteButton;
	private CheckBox mAllCheckBox;

	/**
	 * Forwards letters tapped on the alphabet scroll bar to setSelected, which moves the list to
	 * the first row with that key.
	 */
	class BaseListhScrollKeyChangedListener implements IAlphabetScrollBarListenter {
		@Override
		public final void selected(String key) {
			setSelected(key);
		}
	}

	/**
	 * Does nothing when the fragment is detached, so mLoadingDialog can stay null; the fetch
	 * callback checks for that before dismissing.
	 */
	private void createLoadingDialog () {
		if (getActivity() != null) {
			mLoadingDialog = DialogBuilder.showProgressNotCancel(getActivity(), getString(R.string.app_tip), getString(R.string.app_loading_data), true);
		}
	}
	
	private View.OnClickListener mOnButtonConnectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doLoginFacebookAndupLoad();
		}
	};
	
	private View.OnClickListener mOnButtonInviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			inviteFriends(null);
		}
	};
	
	/**
	 * Selecting or clearing every row is left to the list view, which reports the change back
	 * through mOnSelectedUserChangedListener.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckBoxAllListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean check) {
			mListView.selectAll(check);
		}
	};
	
	/**
	 * Picks the singular or plural format by count; for example, 3 selected ids fill the plural
	 * string with 3, while 0 disables the button and restores its default label.
	 */
	private void updateInviteButton () {
		int count = mListView.getSelectedList().size();
		if (count > 0) {
			mInviteButton.setEnabled(true);
			String str;
			if (count > 1) {
				str = getString(R.string.invite_num_friends);
			}
			else {
				str = getString(R.string.invite_num_friend);
			}
			str = String.format(str, count);
			mInviteButton.setText(str);
		}
		else {
			mInviteButton.setEnabled(false);
			mInviteButton.setText(R.string.contact_search_account_recommend_friend);
		}
	}
	
	private FaceBookFriendListView.OnSelectedUserChangedListener mOnSelectedUserChangedListener = new FaceBookFriendListView.OnSelectedUserChangedListener() {
		
		@Override
		public void onChanged() {
			updateInviteButton();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			view = inflater.inflate(R.layout.facebook_friends_fragment, container, false);
			
			mListView = (FaceBookFriendListView) view.findViewById(R.id.facebook_friend_lv);
			mListView.setSelectedUserChangedListener(mOnSelectedUserChangedListener);
			mListView.setOnIconClickListener(mOnIconClickListener);
			
			setupListView();
			
			View emptyView = (View) view.findViewById(R.id.empty);
			mListView.setEmptyView(emptyView);
			
			alphabetScrollBar = (AlphabetScrollBar) view.findViewById(R.id.address_scrollbar);
			IAlphabetScrollBarListenter selectCallBack = new BaseListhScrollKeyChangedListener();
			alphabetScrollBar.setCallback(selectCallBack);
			
			mConnectLayout = view.findViewById(R.id.layout_connect);
			mInviteLayout = view.findViewById(R.id.layout_invite);
			mConnectButton = (Button) view.findViewById(R.id.button_connect);
			mConnectButton.setOnClickListener(mOnButtonConnectListener);
			
			mInviteButton = (Button) view.findViewById(R.id.button_invite);
			mInviteButton.setOnClickListener(mOnButtonInviteListener);
			
			mAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_all);
			mAllCheckBox.setOnCheckedChangeListener(mOnCheckBoxAllListener);

			// Called once by hand so the invite button starts in the state that matches the
			// current selection, usually disabled.
			mOnSelectedUserChangedListener.onChanged();
			
			// Loads friends without user action when a Facebook token is already stored.
			autoLogin();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	/**
	 * The response is stored in the shared manager singleton before parseData reads it back from
	 * there, so the order of those two calls matters.
	 */
	private void getContactList (String _accessToken, String _code, String _expired) {
		
		GetThirdPartyContactListTask task = new GetThirdPartyContactListTask((DigiBaseActivity)getActivity(), _accessToken, _code, _expired, "facebook");
		task.execute(new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject result) {
				// The task can finish after the fragment has left its activity; returning here
				// avoids touching views and resources of a detached fragment.
				if (getActivity() == null) {
					return;
				}
				
				if (result != null) {
					// A null or error result leaves the current list and the connect panel
					// unchanged, but the loading dialog is still dismissed.
					if (!ERROR_CODE.hasSystemErrorCode(result)) {
						FacebookFriendInfoManager.getSingleton().setJSONObject(result);
						FaceBookFriendListView.DataListType ls = parseData();
						updateDataList(ls);
						getContactListFinish();
					}
				}
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Builds one comma-separated batch of at most 50 selected ids, skipping anyone who already has
	 * an account. With 120 unregistered ids selected, the first call sends 50, and
	 * InviteDialogListener triggers the next batch of the remainder after each completed request.
	 */
	private void inviteFriends (Iterator<String> it) {
		
		if (it == null) {
			HashSet<String> sl = mListView.getSelectedList();
			it = sl.iterator();
		}

		Bundle params = new Bundle();
		int num = 0;
		String friendNumber = "";
		final int maxInviteNum = 50;
		
		while (it.hasNext() && num < maxInviteNum) {
			String fbid = it.next();
			if (checkIsReg(fbid) == false) {
				if (friendNumber.length() != 0) {
					friendNumber += ",";
				}
				friendNumber += fbid;
				num++;
			}
		}

		// When every selected id is already registered, num stays 0 and no dialog opens.
		if (num > 0) {
			params.putString("to", friendNumber);
			
			String msgStr = getString(R.string.Hey__try_DiDi___Free_Calls___Free_Texts_);
			params.putString("message", msgStr);
			
			final InviteDialogListener callback = new InviteDialogListener(it);
			// Authorizes again before opening the "apprequests" dialog so it runs with a fresh
			// session.
			FacebookInfo.getSingleton().getFacebook().authorize(getActivity(), AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {

				@Override
				public void onComplete(String values, long expiresIn) {
					LogUtility.trace();
					FacebookInfo.getSingleton().getFacebook().dialog(getActivity(), "apprequests", params, callback);
				}

				@Override
				public void onFacebookError(FacebookError error) {
					DialogBuilder.alert(getActivity(), error.toString(), "Facebook");
				}

				@Override
				public void onError(DialogError e) {
					DialogBuilder.alert(getActivity(), e.toString(), "Facebook");
				}

				@Override
				public void onCancel() {

				}
			});
		}
		
	}

	/**
	 * Linear scan of the cached friend list: an id counts as registered only when its entry has a
	 * nonzero account id.
	 */
	private boolean checkIsReg (String fid) {
		FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
		
		for (int i = 0; i < list.size(); ++i) {
			if (list.get(i).getFacebook().equals(fid) && list.get(i).getId() != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rows get ordering prefixes: "!" for account holders, "+" for those who are also friends, "#"
	 * before names not starting with A-Z, and otherwise just the upper-cased name. Unregistered
	 * people without a contact icon are left out.
	 */
	private FaceBookFriendListView.DataListType parseData() {
		FaceBookFriendListView.DataListType newDataList = new FaceBookFriendListView.DataListType();

		FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
		for (int i = 0; i < list.size(); ++i) {
			FacebookFriendInfo bean = list.get(i);
			FaceBookFriendListView.DataType map = new FaceBookFriendListView.DataType();
			map.setName(bean.getName());
			map.setFacebookId(bean.getFacebook());
			map.setIsFriend(false);
			map.setIsHasDigiAccount(false);
			
			String upperName = bean.getName().toUpperCase();
			String key = upperName;
			char firstChar = key.charAt(0);
			if (!(firstChar >= 'A' && firstChar <= 'Z')) {
				key = "#"+key;
			}
			map.setSortKey(key);
			
			if (bean.getId() != 0) {
				map.setDigiId(bean.getId());
				map.setIsHasDigiAccount(true);
				map.setSortKey("!"+upperName);
				map.setIconUrl(bean.getIcon());
				if (list.get(i).isFriend()) {
					map.setSortKey("+"+upperName);
					map.setIsFriend(true);
				}
				else {
					if (FriendInfoManager.getSingleton().isFriend(bean.getId())) {
						map.setSortKey("+"+upperName);
						map.setIsFriend(true);
					}
				}
				newDataList.add(map);
			}
			else {
				if (bean.getContactIcon() != null && bean.getContactIcon().length() > 0) {
					map.setIconUrl(bean.getContactIcon());
					newDataList.add(map);
				}
			}
			
		}
		
		// The comparator forces "#" keys last; otherwise plain string order puts '!' before '+'
		// before letters. For example, !BOB, +ALICE, ZED, #9LIVES sort in exactly that order.
		Collections.sort(newDataList, new Comparator<FaceBookFriendListView.DataType>() {
			@Override
			public int compare(FaceBookFriendListView.DataType dt1, FaceBookFriendListView.DataType dt2) {
				String k1 = dt1.getSortKey();
				String k2 = dt2.getSortKey();
				if (k1.charAt(0) != '#' && k2.charAt(0) == '#') {
					return -1;
				}
				
				if (k1.charAt(0) == '#' && k2.charAt(0) != '#') {
					return 1;
				}
				
				return k1.compareTo(k2);
			}
		});
		
		return newDataList;
	}
	
	/**
	 * Runs only when no token is stored; with a token present the connect button does nothing
	 * here, because autoLogin has already loaded the list.
	 */
	private void doLoginFacebookAndupLoad () {
		String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		if (token == null) {
			FacebookInfo.getSingleton().getFacebook().authorize(getActivity(), AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {
				
				@Override
				public void onComplete(String values, long expiresIn) {
					LogUtility.trace();
					if (getActivity() != null) {
						createLoadingDialog();
						getContactList();
					}
				}
				
				@Override
				public void onFacebookError(FacebookError error) {
					DialogBuilder.alert(getActivity(), error.toString(), "Facebook");
				}
				
				@Override
				public void onError(DialogError e) {
					DialogBuilder.alert(getActivity(), e.toString(), "Facebook");
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	
	/**
	 * Reuses friend data already cached in the manager singleton, for example after the view is
	 * recreated, and fetches from the network only when that cache is null or empty.
	 */
	public void autoLogin () {
		String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		if (token != null) {
			FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
			if (list == null || list.isEmpty()) {
				createLoadingDialog();
				getContactList();
			}
			else {
				FaceBookFriendListView.DataListType ls = parseData();
				updateDataList(ls);
				getContactListFinish();
			}
		}
	}
	
	/**
	 * Hides the connect panel and shows the invite panel once rows are available.
	 */
	public void getContactListFinish () {
		mConnectLayout.setVisibility(View.INVISIBLE);
		mInviteLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fetches with only the stored access token; the code and expiry arguments are sent as empty
	 * strings.
	 */
	public void getContactList () {
		String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		getContactList(token, "", "");
	}
	
	private void setupListView() {
		
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				
				// Positions outside the current row list are ignored.
				if (position < 0 || position >= FaceBookFriendsFragment.this.getDataList().size()) {
					return;
				}
				FaceBookFriendListView.DataType bean = (FaceBookFriendListView.DataType) mListView.getItem(position);
				// Account holders open their profile card; any other row toggles its own checkbox,
				// which the list view keeps in the row's tag map under "checkBox".
				if (bean.isHasDigiAccount()) {
					Intent intent = new Intent(getActivity(), ProfileCard.class);
					intent.putExtra("USER_ID", bean.getDigiId());
					intent.putExtra("FROM", 4);
					startActivity(intent);
				}
				else {
					@SuppressWarnings("unchecked")
					Map<String, Object> tag = (Map<String, Object>) view.getTag();
					CheckBox checkBox = (CheckBox) tag.get("checkBox");
					
					if (checkBox.isEnabled()) {
						checkBox.setChecked(!checkBox.isChecked());
					}
				}
			}
		});
	}

	/**
	 * A null list keeps the previous rows but still refreshes the view; the scroll bar is shown
	 * only when the view has at least one row.
	 */
	public void updateDataList(FaceBookFriendListView.DataListType ls) {
		
		if (ls != null) {
			mDataList = ls;
			mListView.setDataList(mDataList);
		}
		mListView.notifyDataSetChanged();

		if (alphabetScrollBar != null) {
			alphabetScrollBar.setVisibility(View.INVISIBLE);
			if (!mListView.getDataList().isEmpty()) {
				alphabetScrollBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public FaceBookFriendListView.DataListType getDataList() {
		return mDataList;
	}
	
	/**
	 * Jumps to position i+1 for the first sort-key entry whose code equals the key's first
	 * character; the search entry scrolls to the top instead.
	 */
	private void setSelected(String key) {
		if (!getString(R.string.scroll_bar_search).equals(key)) {
			int ch= key.charAt(0);
			int[] sk = mListView.getSortKey();
			for (int i = 0; i < sk.length; ++i) {
				if (ch == sk[i]) {
					mListView.setSelection(i+1);
					break;
				}
			}
		} else {
			mListView.setSelection(0);
		}
	}
	
	
	/**
	 * Handles the result of one request dialog and chains the next batch.
	 */
	class InviteDialogListener implements Facebook.DialogListener {

        @Override
        public void onComplete(Bundle values) {

        	LogUtility.trace("invite friends complete, values: " + values);
            // A missing "request" id means no invitation was sent, so the selection is left
            // unchanged and no further batch starts.
            final String inviteId = values.getString("request");
            if (inviteId != null) {
                FastJSONArray inviteUserList = new FastJSONArray();
                // Collects the recipients reported as "to[0]", "to[1]" and so on until the first
                // missing index, reading at most 100 of them.
                for (int i = 0; i < 100; ++i) {
                	String fbid = values.getString("to["+i+"]");
                	if (fbid != null) {
                        inviteUserList.put(fbid);
                        // Removing the sent ids from the selection is what lets the following
                        // inviteFriends(null) call move on to the ids not yet invited.
                        mListView.removeFromSelectedList(fbid);
                	}
                	else {
                		break;
                	}
                }
                mListView.notifyDataSetChanged();
                
                updateInviteButton();

				// Reports the request id and the JSON array of recipient ids to the server.
				NetworkEngineImpl.getSingleton().notifyThirdPartyInviteFriend(inviteId, inviteUserList.toString(), "1", null);
                //invite the rest friends.
                inviteFriends(null);
            } else {
            	LogUtility.trace("invite friends complete, inviteId is null");
            }
        }
        
        public InviteDialogListener(Iterator<String> iter) {
            mIter = iter;
        }
        
        public Iterator<String> mIter;
        
        @Override
        public void onFacebookError(FacebookError e) {
        	DialogBuilder.alert(getActivity(), e.toString(), "Facebook");
        }

        @Override
        public void onError(DialogError e) {
        	DialogBuilder.alert(getActivity(), e.toString(), "Facebook");
        }

        @Override
        public void onCancel() {
        }

    }

	/**
	 * Handles icon taps from the list view; the handler has no effect here.
	 */
	class OnIconClickListener implements FaceBookFriendListView.OnIconClickListener {

		@Override
		public void OnClickIcon(View v, FaceBookFriendListView.DataType item) {

		}
    }
}
