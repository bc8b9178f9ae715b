/*
 * Shows friend suggestions and incoming friend requests, one row per NewFriendInfoManager item,
 * with a status text, an avatar and one action control. The inner adapter reads the shared
 * mDataList; callers replace that list with setDataList and then call notifyDataSetChanged.
 * Tapping a row goes to the user click listener. Tapping a row's add, request-sent or accept
 * control goes to the button click listener, which finds the item through the view's tag. Suggest
 * type 0 marks a suggestion and 1 marks a request, and it controls both the row's text and which
 * control is shown.
 */
package com.fenlabex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.ContactFriendInfoManager;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.NewFriendInfo;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.ImageViewNext;

public class NewFriendListView extends ListView {
	
	public interface OnButtonClickListener {
		void OnClickAdd(int id, int fromType);
		void OnClickAccept(int id, NewFriendInfo notification);
	}
	
	public interface OnUserClickListener {
		void OnClickUser(int id, int reqType, int fromType);
	}
	
	public NewFriendListView(Context context) {
		super(context);
	}

	public NewFriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Field initializers run during construction, before inflation finishes, so adapter and
	 * mDataList already exist when they are wired up here.
	 */
	protected void onFinishInflate () {
		super.onFinishInflate();
		
		setScrollingCacheEnabled(false);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is checked against mDataList, so a tap on a position past its end
				// does nothing.
				if (position >= 0 && position < mDataList.size()) {
					NewFriendInfoManager.ItemType obj = (NewFriendInfoManager.ItemType) mDataList.get(position);
					// Every item in the list must be a NewFriendInfo, or this cast throws
					// ClassCastException.
					NewFriendInfo noti = (NewFriendInfo)obj;
					// A request (suggest type 1) is reported with request type 9 and any other
					// item with -1. The user click listener must be set before the first tap,
					// since it is called without a null check.
					if (noti.getSuggestType()==1){
						mClickListener.OnClickUser(noti.getId(), 9, noti.getFromType());
					}else{
						mClickListener.OnClickUser(noti.getId(), -1, noti.getFromType());
					}
				}
			}
        	
        });
	}
	/**
	 * Notifies only the inner adapter, so rows are redrawn from whatever mDataList now holds.
	 */
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
	
	public NewFriendInfoManager.ItemListType getDataList() {
		return mDataList;
	}

	/**
	 * The list is stored as given, not copied; call notifyDataSetChanged afterwards to show it.
	 */
	public void setDataList(NewFriendInfoManager.ItemListType mDataList) {
		this.mDataList = mDataList;
	}
	
	public OnUserClickListener getOnUserClickListener() {
		return mClickListener;
	}

	public void setOnUserClickListener(OnUserClickListener mUserClickListener) {
		this.mClickListener = mUserClickListener;
	}
	
	public OnButtonClickListener getOnButtonClickListener() {
		return mOnButtonClickListener;
	}

	public void setOnButtonClickListener(OnButtonClickListener mButtonClickListener) {
		this.mOnButtonClickListener = mButtonClickListener;
	}
	
	public DigiApplication getApp() {
		return (DigiApplication)getContext().getApplicationContext();
	}

	private NewFriendInfoManager.ItemListType mDataList = new NewFriendInfoManager.ItemListType();
	private OnButtonClickListener mOnButtonClickListener;
	private OnUserClickListener mClickListener;
	
	/**
	 * Shared by every row's action controls; getView stores each row's item in the control's tag,
	 * which this handler reads back. Suggest type 0 leads to OnClickAdd and type 1 to
	 * OnClickAccept; other types do nothing, and so does a missing listener.
	 */
	private android.view.View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			NewFriendInfo item = (NewFriendInfo)v.getTag();
			if (item.getSuggestType()==0){
				if (mOnButtonClickListener != null)
					mOnButtonClickListener.OnClickAdd(item.getId(), item.getFromType());
			}else if(item.getSuggestType()==1){
				if (mOnButtonClickListener != null)
					mOnButtonClickListener.OnClickAccept(item.getId(), item);
			}
		}
    };
	
	private Adapter adapter = new Adapter();
    
    class Adapter extends BaseAdapter {   
    	

		/**
		 * Uses a ViewHolder kept in the row's tag so a recycled row skips layout inflation and
		 * view lookups. Every recycled row is rebound in full below.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {   
    		ViewHolder holder = null; 
			if (convertView == null) {   
	    		holder = new ViewHolder();    		
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.new_friend_item, null);   
				
				holder.mIcon = (ImageViewNext)convertView.findViewById(R.id.avatar_iv);
				holder.mTextViewName = (TextView)convertView.findViewById(R.id.nickname_tv);
				holder.mTextViewDesc = (TextView)convertView.findViewById(R.id.last_msg_tv);
				holder.mViewAdded = convertView.findViewById(R.id.text_added);
				holder.mButtonAdd = convertView.findViewById(R.id.button_add);
				holder.mButtonAccept = convertView.findViewById(R.id.button_accept);
				holder.mButtonRequestSent = convertView.findViewById(R.id.button_request_sent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

    		int count = position;
    		if (count >= 0 && count < mDataList.size() ) {

    			NewFriendInfoManager.ItemType obj = (NewFriendInfoManager.ItemType) mDataList.get(count);
    			
    			// The background is reset first, so a recycled row that used to show network data
    			// does not keep the unread selector.
    			convertView.setBackgroundResource(R.drawable.list_selector_background);
    			if (obj.isNetData())
    				convertView.setBackgroundResource(R.drawable.selector_list_item_unread);
                
		    	String name = obj.getOriginalName();
		    	String url = obj.getIconUrl(); 
		    	boolean isFriend = FriendInfoManager.getSingleton().isFriend(obj.getId());
		    	// The description is cleared first, so for suggestions from any source other than
		    	// 0, 4 or 6 the row shows no text rather than a recycled row's old text.
		    	holder.mTextViewDesc.setText("");
		    	if (obj.getSuggestType() == 0){
			    	switch(obj.getFromType()){
			        case 0:
			        {
		    			holder.mTextViewDesc.setText(R.string.normal_contact);
		    			break;
			        }
			        case 4:
			        {
		    			holder.mTextViewDesc.setText("Facebook: " + obj.getName());
		    			break;
			        }
			        case 6:
			        {
			    		// Source 6 uses a generic mobile-friend text, unless the user has bound a
			    		// mobile number and the item's number matches a known contact; then it
			    		// shows the contact prefix followed by that contact's name.
			    		String desc = convertView.getContext().getString(R.string.misc_from_mobile_friend_no_prefix);
			    		if (MyUserInfo.getSingleton().getIsBindMobile(getApp())) {
				    		ContactFriendInfo contactInfo = ContactFriendInfoManager.getSingleton().getContactInfo(obj.getMobile());
				    		if (contactInfo != null) {
				        		desc = GlobalContextHelper.getContext().getString(R.string.contact_);
				        		desc += contactInfo.getName();
				    		}
			    		}
		    			holder.mTextViewDesc.setText(desc);
		    			break;
			        }
		    		}
		    	}else if (obj.getSuggestType() == 1){
		    		// A request shows the default text unless it carries a non-empty request
		    		// message, which replaces it.
		    		holder.mTextViewDesc.setText(R.string.wants_to_be_your_friend);
		    		String reqContent = obj.getReqContent();
		    		if (reqContent != null && reqContent.length()>0){
		    			holder.mTextViewDesc.setText(reqContent);
		    		}
		    	}
	            if (name != null)
	            	holder.mTextViewName.setText(name);	            	            
	            // The default avatar, chosen from the user id, is set first and shows until
	            // loadFromDiskOrUrl has the real image.
	            holder.mIcon.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(obj.getId()));
	            holder.mIcon.loadFromDiskOrUrl(url, null);
	            holder.mButtonAdd.setOnClickListener(null);	
	            holder.mButtonAdd.setTag(obj);
	            holder.mButtonAccept.setTag(obj);
	            holder.mButtonRequestSent.setTag(obj);
	            // All four status controls are hidden before one is shown, so recycled rows never
	            // keep an old control. Existing friends show "added". A suggestion shows
	            // request-sent when the app's say-hi state is set for that id and the add button
	            // otherwise. A request shows accept.
	            holder.mButtonAdd.setVisibility(View.GONE);
	            holder.mViewAdded.setVisibility(View.GONE);
	            holder.mButtonAccept.setVisibility(View.GONE);
	            holder.mButtonRequestSent.setVisibility(View.GONE);
	            if (isFriend) {
	                holder.mViewAdded.setVisibility(View.VISIBLE);
	            } else {
	            	if (obj.getSuggestType()==0){
			        	if (getApp().getSayhiState(obj.getId())){
			        		holder.mButtonRequestSent.setVisibility(View.VISIBLE);
			        		holder.mButtonRequestSent.setOnClickListener(mButtonClickListener);
			        	}else{
				        	holder.mButtonAdd.setVisibility(View.VISIBLE);
				        	holder.mButtonAdd.setOnClickListener(mButtonClickListener);
			        	}
	            	}else if(obj.getSuggestType()==1){
	            		holder.mButtonAccept.setVisibility(View.VISIBLE);
	            		holder.mButtonAccept.setOnClickListener(mButtonClickListener);
	            	}
	            }
    		} else 
    			convertView = null;
		    return convertView;  
    	}    
    	
        /**
         * Holds a row's child views, found once when the row is inflated.
         */
        public final class ViewHolder {    
                public ImageViewNext mIcon;
                public TextView mTextViewName;
                public TextView mTextViewDesc;
                public View mViewAdded;
                public View mButtonAdd;
                public View mButtonAccept;
                public View mButtonRequestSent;
        }
    	
    	@Override
    	public int getCount() {
			return mDataList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return ((position < mDataList.size()) ? mDataList.get(position) : null);
    	}

    	@Override
    	public long getItemId(int position) {
    		// The position doubles as the id, since items have no stable id here.
    		return position;
    	}
    }
}
