/*
 * Shows a pickable list made of a fixed "select phone contact" entry followed by the current
 * friends, and returns the pick to the hosting activity as its result. When the receiver
 * registered in onCreateView gets a FriendInfo broadcast, parseDataList rebuilds the rows and
 * updateDataList hands them to the base class. Clicking a friend opens a confirm dialog that
 * returns the user id. Clicking the contact entry starts a second picker, and its success result
 * is forwarded with an IsContact flag. mUserName, read from the activity intent, feeds both the
 * dialog text and that picker.
 */
package com.fenlabex.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.MsgHintTextView;
import com.fenlabex.ui.dialog.DigiDialogFragment;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.DefaultAvatarUtils;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.SelectContactNameCardActivity;
import com.fenlabex.view.activity.SelectNameCardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import net.frakbot.imageviewex.ImageViewNext;

public class SelectNameCardFragment extends ListBaseFragment {


	public SelectNameCardFragment(){

	}

	/**
	 * The ordinal is used as the request code, so SelectPhoneContact sends 1. Reordering the
	 * constants changes the code that onActivityResult matches.
	 */
	public enum RequestCode{
		None,
		SelectPhoneContact,
	}


	private static int  DONE_ITEM_ID=1;

	/**
	 * Starts as the empty list given to configListUI; updateListView later replaces it with a
	 * freshly built list.
	 */
	private ArrayList<DataType> mDataList = new ArrayList<DataType>();

	private ListView mListView;

    /**
     * Inserted into the confirmation message and passed on to the contact picker; it is null if
     * the intent lacks the extra.
     */
    private String mUserName;


	@Override
	protected int getContentViewLayout() {
		return R.layout.friends;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);
		parentActivity.getSupportActionBar().setTitle(R.string.select_friend);
		boolean isEanbleLeftBackBtn = false;
		Bundle args = getArguments();

        mUserName = getActivity().getIntent().getStringExtra(SelectNameCardActivity.IntentParam.Name.name());

		mListView = (ListView) retView.findViewById(R.id.friend_lv);
		mListView.setScrollingCacheEnabled(false);
		mListView.setOnItemClickListener(mListItemClickListener);
		// Returning false leaves the touch unconsumed, so scrolling and item clicks still work
		// while the keyboard is hidden.
		mListView.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent e){
		        
		        DigiApplication.getSingleton().hideSoftKeyBoard(SelectNameCardFragment.this.getActivity());

		        return false;
		    }
		});

		configListUI(retView, mListView,mDataList, false);


		addUpdateViewReceiver(new FriendsInfoReceiver());

        return retView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a success from the contact picker is forwarded; any other result leaves this list
        // open.
        if(requestCode == RequestCode.SelectPhoneContact.ordinal() && resultCode == SelectContactNameCardActivity.ResultCode.Success.ordinal()){
            // The picker's result intent is passed back as is, flagged so the caller can tell it
            // apart from a UserId result.
            data.putExtra(SelectNameCardActivity.IntentParam.IsContact.name(), true);
            getActivity().setResult(SelectNameCardActivity.ResultCode.Success.ordinal(), data);
            getActivity().finish();
        }
    }

    /**
     * Builds the prompt from the user's display name and mUserName. Confirming sets a Success
     * result carrying only the UserId extra and finishes the activity; cancelling does nothing, so
     * the list stays open for another pick.
     */
    public void onNameCardClick(final int uid){
        UserBean ub  = UserInfoManager.getSingleton().getUser(uid);
        String msg = getString(R.string.chat_card_confirm_send, ub.getDisplayName(), mUserName);

        DigiDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage(msg)
                .setPositiveButtonText(R.string.yes)
                .setNegativeButtonText(R.string.common_cancel)
                .setDialogListener(new DigiDialogListener() {
                    @Override
                    public void onPositiveButtonClicked(int requestCode) {

                        Intent data = new Intent();
                        data.putExtra(SelectNameCardActivity.IntentParam.UserId.name(), uid);
                        getActivity().setResult(SelectNameCardActivity.ResultCode.Success.ordinal(), data);
                        getActivity().finish();
                    }

                    @Override
                    public void onNegativeButtonClicked(int requestCode) {

                    }
                }).show();
    }

	@Override
	protected boolean isSeachKeyMatch(Object a, String str) {

		// Case-insensitive substring match on name, sort key or decimal id. For example, query
		// "12" keeps a friend with id 3120, and query "0" also keeps the contact entry, whose id
		// is 0.
		str = str.toLowerCase();

		DataType d = (DataType) a;
		String name = d.getName().toLowerCase();
		String fullPinYin = d.getSortKey().toLowerCase();

		String id =""+ d.getId();

		return (name.contains(str)||fullPinYin.contains(str)||id.contains(str));
	}



	@Override
	protected String getItemSortKey(Object object) {

		DataType d = (DataType) object;

		// parseDataList sets "" for every row, so the base class receives an empty key for each
		// item.
		return d.getSortKey();

	}

	AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

			// The position counts header views, so this rejects headers and anything past the
			// data. With one header, position 1 maps to adapter item 0, the contact entry.
			if(position >=mListView.getHeaderViewsCount() && position <getDataList().size()+mListView.getHeaderViewsCount() ) {


				final DataType dt = (DataType) getListViewAdapter().getItem(position - mListView.getHeaderViewsCount());


				DataType.Type type=dt.getType();
				// items without a user id are the "select phone contact" entry
				if(dt.getId() != 0) {
					onNameCardClick(dt.getId());
				}else{
                    // The answer arrives in onActivityResult under request code 1.
                    Intent intent = new Intent(getActivity(), SelectContactNameCardActivity.class);
                    intent.putExtra(SelectContactNameCardActivity.IntentParam.Name.name(), mUserName);
                    startActivityForResult(intent, SelectNameCardFragment.RequestCode.SelectPhoneContact.ordinal());


                }



			}
		}
	};


	@Override
	public final View getItemView(int arg0, View arg1, ViewGroup arg2) {

		// On first inflation, the child views are stored in a TreeMap tag keyed by name and reused
		// when the row is recycled.
		final DataType listItem = (DataType) getListViewAdapter().getItem(arg0);

		View ret;
		if (arg1 == null) {

			ret = View.inflate(getActivity(), R.layout.friends_item, null);
			Map<String, Object> holder = new TreeMap<String, Object>();
			View catalog_view = (View) ret
					.findViewById(R.id.catalog_view);
			TextView cataLogText = (TextView) ret
					.findViewById(R.id.catalog_text);
			ImageViewNext avatar = (ImageViewNext) ret
					.findViewById(R.id.friend_avatar);
			TextView name = (TextView) ret.findViewById(R.id.friend_name);
			TextView info = (TextView) ret.findViewById(R.id.friend_info);



			MsgHintTextView por = (MsgHintTextView) ret.findViewById(R.id.message_listview_item_newcount);

			holder.put("catalog", catalog_view);
			holder.put("catalog_text", cataLogText);
			holder.put("avatar", avatar);
			holder.put("name", name);
			holder.put("info",info);
			holder.put("unreadNum", por);
			ret.setTag(holder);

		} else {
			ret = arg1;
		}


		Map<String, Object> holder = (Map<String, Object>) ret.getTag();
		View catalog_view = (View) holder.get("catalog");
		TextView cataLogText = (TextView) holder.get("catalog_text");
		ImageViewNext avatar = (ImageViewNext) holder.get("avatar");
		TextView name = (TextView) holder.get("name");
		TextView info = (TextView) holder.get("info");

		MsgHintTextView por = (MsgHintTextView) holder.get("unreadNum");

		int[] sortkeyarray = getListViewAdapter().getSortKeys();

		// show the catalog header only at the first item of each sort key group
		if (arg0 == 0
				|| (arg0 > 0 && sortkeyarray[arg0] != sortkeyarray[arg0 - 1])) {

			// A key of 0 hides the header; any other value is shown as that single character.
			if (sortkeyarray[arg0] == 0)
				catalog_view.setVisibility(View.GONE);
			else {
				catalog_view.setVisibility(View.VISIBLE);
				String catalogStr = String.valueOf((char) sortkeyarray[arg0]);
				cataLogText.setText(catalogStr);
			}
		} else
			catalog_view.setVisibility(View.GONE);


		// Hidden first because a recycled row may still show the previous item's text. The online
		// string gets the link colour; any other status is gray.
		info.setVisibility(View.GONE);
		if(listItem.getInfo() != null) {
			info.setVisibility(View.VISIBLE);
			info.setText(listItem.getInfo());
			if(info.getResources().getString(R.string.chat_online).equals(listItem.getInfo())){
				info.setTextColor(info.getResources().getColor(R.color.color_txt_link));
			}else{
				info.setTextColor(info.getResources().getColor(R.color.color_txt_space_gray));
			}
		}

		String iconUrl = listItem.getIconUrl();

		int iconId = listItem.getIconId();


		// Reset first for the same reason. With a non-null URL, the default drawable for the user
		// id shows at once; the real image loads only when the URL is non-empty.
		avatar.setVisibility(View.GONE);
		if(iconUrl != null){
			avatar.setImageResource(DefaultAvatarUtils.getDefaultDrawableId(listItem.getId()));
			avatar.setVisibility(View.VISIBLE);
			if (iconUrl != null && !iconUrl.equals("")) {
				avatar.loadFromDiskOrUrl(iconUrl, null);
			}
		}else if(iconId != 0){
			avatar.setImageResource(iconId);
		}

		name.setText(listItem.getName());

		// The unread badge is cleared because rows here never carry a count.
		por.setNum(0);

		return ret;
	}

	/**
	 * Builds a new list on each call. First comes the contact entry, with id 0, no URL and no
	 * info. Then one Friend row per FriendInfoManager item, carrying its display name,
	 * profile_image_url2, id and last-seen text. The rows are sorted before the list is returned.
	 */
	public ArrayList<DataType> parseDataList() {


		ArrayList<DataType> tempList = new ArrayList<DataType>();

		{
			DataType item=new DataType();
			String str=getString(R.string.chat_cart_select_phone_contact);
			item.setName(str);
			item.setType(DataType.Type.ContactFriend);
			item.setSortKey("");
			tempList.add(item);

		}


        Activity activity=getActivity();

        FriendInfoManager.DataList friendList =FriendInfoManager.getSingleton().getDataList();
        for(int i=0;i<friendList.size();++i){
            FriendInfoManager.ItemType fb= (FriendInfoManager.ItemType)friendList.get(i);


            final String name = fb.getUser().getDisplayName();

            DataType item=new DataType();
            item.setName(name);
            item.setIconUrl(fb.getUser().profile_image_url2);
            item.setId(fb.getUser().getId());


            UserBean ub = fb.getUser();
            String statusStr = Utils.formatLastSeenStr(activity, ub, true);

            item.setInfo(statusStr);
            item.setType(DataType.Type.Friend);
            item.setSortKey("");

            tempList.add(item);


        }


		// Type ordinal is compared first, so ContactFriend (0) always precedes every Friend (1).
		// Non-empty keys starting with '#' sort after other non-empty keys. Two empty keys fall
		// back to names; otherwise the keys are compared.
		Collections.sort(tempList,
				new Comparator<DataType>() {
					public int compare(DataType object1, DataType object2) {

						int ret=-1;
						String k1 = object1.getSortKey();
						String k2 = object2.getSortKey();


						{
							DataType.Type type1 = object1.getType();
							DataType.Type type2 = object2.getType();

							if (type1 != type2) {
								if (type1.ordinal() < type2.ordinal())
									return -1;

								return 1;
							}
						}

						// keys starting with '#' go after all others
						if (!TextUtils.isEmpty(k1)
								&& !TextUtils.isEmpty(k2)) {
							char c1 = k1.charAt(0);
							char c2 = k2.charAt(0);
							if (c1 == '#' && c2 != '#') {
								return 1;
							} else if (c1 != '#' && c2 == '#') {
								return -1;
							}

						}




							// Every key here is "", so friends end up ordered by case-sensitive
							// String.compareTo on display name; "Zoe" sorts before "adam".
							if (TextUtils.isEmpty(k1)
									&& TextUtils.isEmpty(k2)) {
								String s1 = object1.getName();
								String s2 = object2.getName();
								ret = s1.compareTo(s2);
							} else {
								ret = k1.compareTo(k2);
							}




						return ret;
					}
				});


		return tempList;
	}


	/**
	 * Called from the receiver each time a FriendInfo broadcast arrives.
	 */
	private void updateUI(){


		updateListView();



	}


	/**
	 * The broadcast args are ignored; any FriendInfo event rebuilds the whole list.
	 */
	class FriendsInfoReceiver extends UIBroadcastCenterReceiver {

		@Override
		public BroadcastId getActionName() {
			return BroadcastId.FriendInfo;
		}

		@Override
		public void onReceive(BroadcastId id, Object... args) {

			updateUI();
		}
	}

	private void updateListView() {

		// The field is reassigned before it is handed to the base class, so the field and the
		// shown data stay the same list.
		mDataList = parseDataList();
		updateDataList(mDataList);
	}


	/**
	 * One list row. Its Type ordinal sets group order in the comparator, and an id of 0 marks the
	 * contact entry in the click listener.
	 */
	public static class DataType {

		public enum Type {
			ContactFriend,
			Friend,
		}


		private Type mType;

		private String mSortKey;
		private String mIconUrl;
		private int mIconId;
		private String mName;
		private String mInfo;
		private int mId;


		public Type getType() {
			return mType;
		}

		public void setType(Type type) {
			this.mType = type;
		}


		public int getId() {
			return mId;
		}

		public void setId(int Id) {
			this.mId = Id;
		}

		public int getIconId() {
			return mIconId;
		}

		public void setIconId(int IconId) {
			this.mIconId = IconId;
		}



		public String getName() {
			return mName;
		}

		public void setName(String Name) {
			this.mName = Name;
		}

		public String getIconUrl() {
			return mIconUrl;
		}

		public void setIconUrl(String IconUrl) {
			this.mIconUrl = IconUrl;
		}

		public String getSortKey() {
			return mSortKey;
		}

		public void setSortKey(String SortKey) {
			this.mSortKey = SortKey;
		}

		public String getInfo() {
			return mInfo;
		}

		public void setInfo(String info) {
			this.mInfo = info;
		}
	}

}
