/*
 * Lets the user search for users by id or name and opens the matches. A text watcher keeps the
 * clear and search buttons in step with the input. Both the IME search action and the search
 * button go through doFind, which trims the input and runs findFriendByIdOrName. That class shows
 * a progress dialog, calls NetworkEngine.searchDigiUser and, in the response callback, shows an
 * error or "no result" alert, a result list or a single profile. The soft keyboard is shown or
 * hidden by updateKeyBoardShowState: a handler message posted 100 ms after onResume calls it, and
 * so does each visibility change of the view.
 */
package com.fenlabex.view.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngine;
import com.fenlabex.service.WebLog;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.ui.FindFriendsView;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.friends.FindPeopleResult;
import com.fenlabex.view.profile.ProfileCard;
import com.global.context.helper.GlobalContextHelper;

public class FindFriendsFragment extends Fragment {
	private EditText editNumber;
	private ImageView clearTxtBtn;
	private Button search_btn;
	/**
	 * Set by onPreExecute and cleared when the search response is handled.
	 */
	private Dialog progressDlg = null;
	
	 /**
	  * Every message just re-evaluates keyboard state, whatever its contents.
	  */
	 Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateKeyBoardShowState();
		}
	};
	
	@Override
	public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
		FindFriendsView view = (FindFriendsView) inflater.inflate(R.layout.find_friends_fragment, container, false);
		// Re-checks the keyboard each time the view's visibility flips.
		view.setOnVisibilityChangedListener(new FindFriendsView.OnVisibleChanagedListener() {
			@Override
			public void onVisiblityChanged(boolean isVisible) {
				updateKeyBoardShowState();
			}
		});
		inflate(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The 100 ms delay lets the view settle before its visibility is checked.
		mHandler.sendEmptyMessageDelayed(0, 100);
	}

	
	@Override
	public void onDestroyView() {
		// These are cleared when the view goes away. Because updateKeyBoardShowState checks
		// editNumber for null, a pending handler message then does nothing.
		editNumber = null;
		clearTxtBtn = null;
		search_btn = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onInflate( final Activity activity, final AttributeSet attrs, final Bundle savedInstanceState )
	{
		super.onInflate( activity, attrs, savedInstanceState );
	}
	
	public void inflate(View view) 
			throws RuntimeException
	{
		// The listeners below use clearTxtBtn and search_btn before those fields are assigned.
		// That is fine because the listeners only run on later edits or actions.
		editNumber = (EditText)view.findViewById(R.id.edit_findbyid);
        editNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean pass = false;
				// IME search action
				if (actionId == 3) {
					doFind();
					pass = true;
				}
				return pass;
			}
		});
        
        editNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Non-empty text shows the clear button and enables search, and empty text
				// reverses both.
				if(s != null && s.length() > 0){
					clearTxtBtn.setVisibility(View.VISIBLE);
					search_btn.setEnabled(true);
				}else{
					clearTxtBtn.setVisibility(View.INVISIBLE);
					search_btn.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
        });
        
        clearTxtBtn = (ImageView)view.findViewById(R.id.clear_txt);
        clearTxtBtn.setVisibility(View.INVISIBLE);
        clearTxtBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires the watcher above, which hides this button and disables
				// search.
				editNumber.setText("");				
			}
        });
        
        search_btn = (Button)view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFind();
			}
		});
	}
	
	/**
	 * execute calls onPreExecute and then doInBackground directly on the calling thread. The
	 * network reply arrives later through the response handler.
	 */
	private class findFriendByIdOrName
    {
		 public void execute( final String... info )
		 {
			 onPreExecute();
			 doInBackground( info );
		 }
		 protected void onPreExecute()
		 {
			 progressDlg = DialogBuilder.showProgress(FindFriendsFragment.this.getActivity(), getString(R.string.app_tip), getString(R.string.app_waiting), true, new DialogInterface.OnCancelListener() {	
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    			}
	    	});
		 }
		 protected void doInBackground( String... params )
		 {
			 NetworkEngine.getSingleton().searchDigiUser(params[0], new DigiJsonHttpResponseHandler() {
						@Override
						public void onFinish(com.alibaba.fastjson.FastJSONObject json_obj) {
							// The response is ignored after detach, so the dialog can stay up in
							// that case.
							if( getActivity() != null ) {
								try{progressDlg.dismiss();}catch(Exception e){e.printStackTrace();}
								progressDlg = null;
								// A null response or a system error code shows the server-derived
								// error message.
								if (json_obj == null || ERROR_CODE.hasSystemErrorCode(json_obj)) {
								
									final String info = ERROR_CODE.getSystemErrorMsg(GlobalContextHelper.getContext(), json_obj);
									DialogBuilder.alert(FindFriendsFragment.this.getActivity(), info, getString(R.string.app_tip));
								}
								else {
									final FastJSONArray userList = json_obj.optJSONArray("array");

									// A missing or empty "array" counts as no result.
									if ((userList == null) || (userList.length() <= 0)) {
										WebLog.getSingleton().searchUser("0");
										DialogBuilder.alert(FindFriendsFragment.this.getActivity(),R.string.find_friends_no_result,R.string.app_tip, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										});
									} else {
										WebLog.getSingleton().searchUser("1");
										// More than one match opens the result list with the raw
										// JSON. Exactly one is added to UserInfoManager and opened
										// as a profile by its id.
										if (userList.length() > 1) {
											Intent i = new Intent(FindFriendsFragment.this.getActivity(), FindPeopleResult.class);
											i.putExtra("userlist", userList.toString());
											startActivity(i);
										} else {
											try {
												String user = userList.getString(0);
												UserBean ub = UserInfoManager.getSingleton().addUser(user);
												Intent i = new Intent(FindFriendsFragment.this.getActivity().getBaseContext(), ProfileCard.class);
												i.putExtra("USER_ID", ub.getId());
												i.putExtra("FROM", 15);
												startActivity(i);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

									
								}
							}
					}
				});
		 }
    }
	
	private void doFind() {
		final String searchInput = editNumber.getText().toString().trim();
		// Searches with only whitespace are ignored.
		if( searchInput.length() > 0 ){
			new findFriendByIdOrName().execute(searchInput);
		}
	}
	
	private void updateKeyBoardShowState(){
		if(editNumber != null){
			// The field counts as shown only if it and its ancestors are visible and its window
			// visibility is View.VISIBLE (0).
			final boolean isShow = editNumber.isShown() && (editNumber.getWindowVisibility() == 0);
			if(isShow){
				editNumber.requestFocus();
				// The focus is taken and the keyboard is forced visible. The else branch forces it
				// hidden and releases focus.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editNumber, 0);
			}else{
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editNumber.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				editNumber.clearFocus();
			}	
		}
	}
}
