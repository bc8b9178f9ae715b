/*
 * Shows the user's Facebook contacts and sends app invitations to the selected ones. Contact data
 * lives in the FacebookFriendInfoManager singleton. When the view is created, autoLogin either
 * builds rows from that cache or fetches contacts with GetThirdPartyContactListTask, which refills
 * the cache. parseData then turns the cache into sorted adapter rows. The invite button sends up
 * to 50 selected contacts without an account through an "apprequests" dialog. InviteDialogListener
 * then removes those ids from the selection, reports them to the server and calls inviteFriends
 * again for the rest. Selection changes in the adapter keep the invite button's label and enabled
 * state current.
 */
package com.fenlabex.view.fragment;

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
import android.widget.ListView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.FacebookFriendInfo;
import com.fenlabex.baseinfo.FacebookFriendInfoManager;
import com.fenlabex.baseinfo.FacebookInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.task.GetThirdPartyContactListTask;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.utils.AVC;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.view.adapter.FaceBookFriendListAdapter;
import com.fenlabex.view.profile.ProfileCard;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class FaceBookFriendsFragment extends Fragment {
	
	private ListView mListView;
	private View mConnectLayout;
	private View mInviteLayout;
	
	private Button mConnectButton;
	private Button mInviteButton;
	
	private CheckBox mAllCheckBox;
	
	private FaceBookFriendListAdapter mAdapter;
	
	/**
	 * Holds the last non-null list given to updateDataList. It stays null until data first
	 * arrives, and the item-click bounds check reads its size.
	 */
	private FaceBookFriendListAdapter.DataListType mDataList;
	
	private Dialog mLoadingDialog;
	
	/**
	 * Registered with the adapter for icon taps, and its handler does nothing.
	 */
	private OnIconClickListener mOnIconClickListener = new OnIconClickListener();
	
	class OnIconClickListener implements FaceBookFriendListAdapter.OnIconClickListener{
		@Override
		public void OnClickIcon(View v, FaceBookFriendListAdapter.DataType item) {
		}
	}
	
	private View.OnClickListener mOnButtonConnectListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Starts authorization only when no access token is stored. With a token, this click
			// has no effect.
			doLoginFacebookAndupLoad();
		}
	};
	
	private View.OnClickListener mOnButtonInviteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Passing null makes inviteFriends read the adapter's current selection.
			inviteFriends(null);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mOnCheckBoxAllListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mAdapter.selectAll(isChecked);
		}
	};
	
	private FaceBookFriendListAdapter.OnSelectedUserChangedListener mOnSelectedUserChangedListener = new FaceBookFriendListAdapter.OnSelectedUserChangedListener() {
		
		@Override
		public void onChanged() {
			updateInviteButton();
		}
	};
	
	/**
	 * Shows the dialog only while the fragment is attached. The handle is kept so the contact-list
	 * callback can dismiss it.
	 */
	private void createLoadingDialog() {
		if ( getActivity() != null ) {
			mLoadingDialog = DialogBuilder.showProgressNotCancel(
					getActivity(),
					getString( R.string.app_tip ),
					getString( R.string.app_loading ),
					true);
		}
	}
	
	/**
	 * Derives the label from the selection size. With 0 the button is disabled and shows the
	 * default text, 1 uses the singular string, and 3 uses the plural string formatted with 3.
	 */
	private void updateInviteButton() {
		int count = mAdapter.getSelectedList().size();
		if ( count > 0 ) {
			mInviteButton.setEnabled( true );
			final String text;
			if( count > 1 ) {
				text = getString( R.string.invite_num_friends, count );
			} else {
				text = getString( R.string.invite_num_friend, count );
			}
			mInviteButton.setText( text );
		} else {
			mInviteButton.setEnabled( false );
			mInviteButton.setText( R.string.invite_friends );
		}
	}
	
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		// If any step throws, the trace is printed and v is returned as it stands: null if
		// inflation failed, otherwise a partly wired view.
		try {
			v = inflater.inflate(R.layout.facebook_friends_fragment, container, false);
			
			mListView = (ListView)v.findViewById(R.id.facebook_friend_lv);
			mListView.setScrollingCacheEnabled(false);
			mAdapter = new FaceBookFriendListAdapter();
			mAdapter.setSelectedUserChangedListener( mOnSelectedUserChangedListener );
			mAdapter.setOnIconClickListener( mOnIconClickListener );
			mListView.setAdapter(mAdapter);
			setupListView();
			
			View emptyView = v.findViewById(R.id.empty);
			mListView.setEmptyView(emptyView);
			
			mConnectLayout = v.findViewById(R.id.layout_connect);
			mInviteLayout = v.findViewById(R.id.layout_invite);
		
			mConnectButton = (Button)v.findViewById(R.id.button_connect);
			mConnectButton.setOnClickListener( mOnButtonConnectListener );
			
			mInviteButton = (Button)v.findViewById(R.id.button_invite);
			mInviteButton.setOnClickListener( mOnButtonInviteListener );
			
			mAllCheckBox = (CheckBox)v.findViewById(R.id.checkbox_all);
			mAllCheckBox.setOnCheckedChangeListener(mOnCheckBoxAllListener);
			
			// Calling the listener directly sets the invite button to its disabled, default state
			// before any row is selected.
			this.mOnSelectedUserChangedListener.onChanged();
			
			// Runs last because it can reach getContactListFinish, which needs the layouts found
			// above.
			autoLogin();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	private void getContactList(final String _accessToken, final String _code,
			final String _expired) {
		// Passes "facebook" as the source. getContactList() supplies empty strings for the code
		// and expiry.
		GetThirdPartyContactListTask task = new GetThirdPartyContactListTask( (DigiBaseActivity)getActivity(), _accessToken, _code, _expired, "facebook" );
		task.execute( new ITaskResultListener() {
			@Override
			public void onResult(FastJSONObject obj) {
				// Drops the result once the fragment is detached, since getString and the views
				// would need an activity.
				if ( getActivity() != null ) {
					// On success the JSON replaces the cached contacts, rows are rebuilt from the
					// cache and the invite layout is shown. On null or error the connect layout
					// stays.
					if (obj != null && !ERROR_CODE.hasSystemErrorCode(obj)) {
						FacebookFriendInfoManager.getSingleton().setJSONObject( obj );
						FaceBookFriendListAdapter.DataListType ls = parseData();
						updateDataList( ls );
						getContactListFinish();
					}
					// The dialog is dismissed on both outcomes. It may be null if
					// createLoadingDialog ran while detached.
					if ( mLoadingDialog != null ) {
						mLoadingDialog.dismiss();
					}
				}
			}
		});
	}
	
	private void inviteFriends(Iterator<String> it) {
		// A null iterator means "use the adapter's selection", which is how both the button and
		// the follow-up round call it.
		if( it == null ) {
			final HashSet<String> list = mAdapter.getSelectedList();
			it = list.iterator();
		}
		
		final Bundle params = new Bundle();
		String friendNumber = "";

		int curCount = 0;
		// at most this many unregistered friends are invited per request
		final int maxInviteNum = 50;
		
		// Contacts with an account are skipped and not counted, and the loop stops at 50 others.
		// For example, with 60 unregistered ids selected, 50 go into "a,b,..." and 10 stay
		// selected for the next round.
		while (it.hasNext() && curCount < maxInviteNum) {
			final String fbid = it.next();
			final boolean isReg = this.checkIsReg( fbid );
			if ( !isReg ) {
				if (friendNumber.length() != 0) {
					friendNumber = friendNumber + ",";
				}
				friendNumber = friendNumber + fbid;
				curCount++;
			}
		}
		
		// Nothing is sent when no selected id lacks an account. This is what ends the repeat cycle
		// started from InviteDialogListener.
		if ( curCount > 0 ) {
			params.putString("to", friendNumber);
			final String msgStr = getString( R.string.Hey__try_DiDi___Free_Calls___Free_Texts_ );
			params.putString("message", msgStr);
			InviteDialogListener callback = new InviteDialogListener(it);
			// Authorization runs first, and the apprequests dialog opens only in its completion
			// callback. The dialog's result goes to InviteDialogListener.
			FacebookInfo.getSingleton().getFacebook().authorize(getActivity(), AVC.FACEBOOK_PERMISSIONS, new FacebookInfo.MyDialogListener() {
				@Override
				public void onComplete(String values, long long_value) {
					if(LogUtility.isEnable()){
						LogUtility.trace();
					}
					FacebookInfo.getSingleton()
						.getFacebook()
						.dialog(FaceBookFriendsFragment.this.getActivity(), "apprequests", params, callback);
				}
				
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
			});
		}
	}
	
	/**
	 * Scans the cached contacts linearly. An id counts as registered only if a matching entry has
	 * a non-zero id, so an unknown id returns false.
	 */
	private boolean checkIsReg( final String fid ){
		final FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
		boolean isReg = false;
		for( int i = 0; i < list.size(); i++ ){
			if( list.get(i).getFacebook().equals(fid) ){
				if( list.get(i).getId() != 0 ){
					isReg = true;
					break;
				}
			}
		}
		return isReg;
	}
	
	/**
	 * Builds one row per cached contact that has an account, or that lacks one but has a non-empty
	 * contact icon. Other contacts are dropped.
	 */
	private FaceBookFriendListAdapter.DataListType parseData() {
		final FaceBookFriendListAdapter.DataListType newDataList = new FaceBookFriendListAdapter.DataListType();
		final FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
		for( int i = 0; i < list.size(); i ++ ){
			final FacebookFriendInfo bean = list.get(i);
			final FaceBookFriendListAdapter.DataType map = new FaceBookFriendListAdapter.DataType();
			map.setName( bean.getName() );
			map.setFacebookId( bean.getFacebook() );
			map.setIsFriend(false);
			map.setIsHasDigiAccount(false);
			final String upperName = bean.getName().toUpperCase();
			String key = upperName;
			// An empty name uses '#', so its key becomes "#".
			char firstChar = key.length() > 0 ? key.charAt(0) : '#';
			if( firstChar < 'A' || firstChar > 'Z' ){
				key = "#" + key; 
			}
			map.setSortKey( key );
			// A non-zero id means the contact has an account. Such rows are keyed "!NAME", or
			// "+NAME" when either the cache entry or FriendInfoManager marks them as a friend.
			if( bean.getId() != 0 ){
				map.setDigiId( bean.getId() );
				map.setIsHasDigiAccount(true);
				map.setSortKey( "!" + upperName );
				map.setIconUrl( bean.getIcon() );
				if( list.get(i).isFriend() ){
					map.setSortKey("+" + upperName);
					map.setIsFriend( true );
				}else{
					if( FriendInfoManager.getSingleton().isFriend(bean.getId()) ){
						map.setSortKey("+" + upperName );
						map.setIsFriend( true );
					}
				}
				newDataList.add( map );
			}else{
				// Contacts without an account are shown only when they carry a contact icon.
				if( bean.getContactIcon() != null && bean.getContactIcon().length() > 0 ){
					map.setIconUrl( bean.getContactIcon() );
					newDataList.add( map );
				}
			}
		}
		// keys starting with '#' (non-letter names) go last
		Collections.sort( newDataList, new Comparator<FaceBookFriendListAdapter.DataType>() {
			@Override
			public int compare(FaceBookFriendListAdapter.DataType first,
					FaceBookFriendListAdapter.DataType second) {
				String k1 = first.getSortKey();
				String k2 = second.getSortKey();
				if( k1.charAt(0) !='#' && k2.charAt(0) == '#' ) {
					return -1;
				}
				if( k1.charAt(0) == '#' && k2.charAt(0) != '#' ) {
					return 1;
				}
				// The comparison is by character code, so '!' comes before '+', which comes before
				// letters. For example, "!ZED", "+ANN", "BOB" and "#9X" sort in that order:
				// account holders who are not friends come first, then friends, then other
				// contacts.
				return k1.compareTo( k2 );
			}
		});
		return newDataList;
	}
	
	private void doLoginFacebookAndupLoad() {
		// The connect button only authorizes when no token is stored. After authorization it shows
		// the loading dialog and fetches contacts if the fragment is still attached.
		final String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		if (token == null) {
			FacebookInfo.getSingleton().getFacebook().authorize(getActivity(), AVC.FACEBOOK_PERMISSIONS,new FacebookInfo.MyDialogListener() {
				@Override
				public void onComplete(String values, long long_value) {
					if(LogUtility.isEnable()){LogUtility.trace();}
					if(getActivity() != null){
						createLoadingDialog();
						getContactList();
					}
				}
				@Override
				public void onFacebookError(FacebookError e) {
					DialogBuilder.alert(getActivity(), e.toString(),"Facebook");
				}
				@Override
				public void onError(DialogError e) {
					DialogBuilder.alert(getActivity(), e.toString(),"Facebook");
				}
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	
	/**
	 * Does nothing without a stored token, which leaves the connect layout in place. With a token
	 * it reuses a non-empty cached list, or else fetches the list behind a loading dialog.
	 */
	public void autoLogin() {
		String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		if (token != null) {
			final FacebookFriendInfoManager.ItemListType list = FacebookFriendInfoManager.getSingleton().getDataList();
			if( list != null && !list.isEmpty() ) {
				final FaceBookFriendListAdapter.DataListType ls = parseData();
				updateDataList( ls );
				getContactListFinish();
			} else {
				createLoadingDialog();
				getContactList();
			}
		}
	}
	
	/**
	 * Swaps the connect layout for the invite layout once rows are available.
	 */
	public void getContactListFinish() {
		mConnectLayout.setVisibility( View.INVISIBLE );
		mInviteLayout.setVisibility( View.VISIBLE );
	}
	
	public void getContactList() {
		// Reads the stored token and fetches with empty code and expiry values.
		String token = FacebookInfo.getSingleton().getAccessToken(getActivity());
		getContactList(token,"","");
	}
	
	/**
	 * Receives the result of the apprequests dialog that inviteFriends opens.
	 */
	class InviteDialogListener implements Facebook.DialogListener {
		
		public Iterator<String> mIter;
		
		public InviteDialogListener( Iterator<String> iter ) {
			mIter = iter;
		}
		
	    public void onComplete(Bundle values) {
	    	if(LogUtility.isEnable()){LogUtility.trace("invite friends complete, values: " + values);}
	    	// A missing "request" value means no request was created, so nothing is reported and
	    	// no further round starts.
	    	String inviteId = values.getString("request");
	    	if( inviteId != null ) {
	    		FastJSONArray inviteUserList = new FastJSONArray();
	    		final int maxUserCount = 100;
	    		// Reads recipients from keys "to[0]", "to[1]" and so on, stopping at the first
	    		// missing key or after 100.
	    		for( int i = 0; i < maxUserCount; i++ ) {
	    			String fbid = values.getString( "to[" + i + "]" );
	    			if( fbid == null ) {
	    				break;
	    			}
	    			inviteUserList.put(fbid);
	    			mAdapter.removeFromSelectedList(fbid);
	    		}
	    		mAdapter.notifyDataSetChanged();
	    		updateInviteButton();
	    		// Reports the request id and the recipients as a JSON array string.
	    		NetworkEngine.getSingleton().notifyThirdPartyInviteFriend( inviteId, inviteUserList.toString(), "1", null );
	    		// continue with the friends still selected
	    		inviteFriends(null);
	    	} else {
	    		if(LogUtility.isEnable()){LogUtility.trace("invite friends complete, inviteId is null");}
	    	}
	    }
	    public void onFacebookError(FacebookError e) {
	    	DialogBuilder.alert(getActivity(), e.toString(),"Facebook");
	    }
	    public void onError(DialogError e) {
	    	DialogBuilder.alert(getActivity(), e.toString(),"Facebook");
	    	
	    }
	    public void onCancel() {
	    	
	    }
	}
	
	/**
	 * Sets how a row tap is handled.
	 */
	private void setupListView() {
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Taps outside the current data range are ignored.
				if(position >= 0 && position < getDataList().size()){
					FaceBookFriendListAdapter.DataType item = (FaceBookFriendListAdapter.DataType) mAdapter.getItem(position);
					// Rows with an account open their profile. Other rows toggle their selection
					// by Facebook id, which affects what inviteFriends sends.
					if(item.isHasDigiAccount()){
						Intent i = new Intent(getActivity(),ProfileCard.class);
						i.putExtra("USER_ID", item.getDigiId());
						i.putExtra("FROM", 4);
						startActivity(i);
					}else{
						mAdapter.onCheckChange( item.getFacebookId() );
					}
				}
			}
		});
	}
	
	/**
	 * Forwards a scroll-bar label to setSelected.
	 */
	class BaseListhScrollKeyChangedListener{
		BaseListhScrollKeyChangedListener(){}
		public final void selected(String label){
			FaceBookFriendsFragment.this.setSelected(label);
		}
	}
	
	private void setSelected(String label){
		// The search label scrolls the list to its first row.
		if (!getString(R.string.scroll_bar_search).equals(label)) {
			// Matches on the character code of the label's first character. The list jumps to the
			// matching key index plus any header rows. If no key matches, the selection does not change.
			int selectedIndex = label.charAt(0);
			int[] sortKeys = mAdapter.getSortKey();
			for (int i = 0; i < sortKeys.length; i++) {
				if (selectedIndex == sortKeys[i]) {
					mListView.setSelection(i + mListView.getHeaderViewsCount());
					return;
				}
			}
		} else {
			mListView.setSelection(0);
		}
	}

	/**
	 * A null list keeps the previous data, but the adapter is still told to refresh.
	 */
	public void updateDataList( FaceBookFriendListAdapter.DataListType ls ) {
		if( ls != null ) {
			mDataList = ls;
			mAdapter.setDataList( mDataList );
		}
		mAdapter.notifyDataSetChanged();
	}

	public FaceBookFriendListAdapter.DataListType getDataList() {
		return mDataList;
	}
}
