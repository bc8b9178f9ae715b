/*
 * Shows the chat sessions in a list whose first row is a "new chat" entry, and sends each tap
 * either to createChat or to onItemClick, both empty hooks for subclasses. A receiver registered
 * in onCreate reacts to ChatMsgInfo broadcasts by calling updateTitle and then updateListView,
 * which rebuilds the adapter data from ChatMsgInfoManager. A subclass typically shows a
 * confirmation dialog in onItemClick with an OnDialogYesListener, whose positive button calls
 * enterChat. enterChat opens the chat through the manager, and subclasses call it first before
 * sending their payload.
 */
package com.fenlabex.view.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenlabex.baseinfo.ChatMsgInfoManager;
import com.fenlabex.baseinfo.ChatMsgInfoManager.ItemListType;
import com.fenlabex.baseinfo.ChatMsgInfoManager.ItemType;
import com.fenlabex.receiver.UIBroadcastCenterReceiver;
import com.fenlabex.ui.ChatForwardListAdapter;
import com.fenlabex.ui.dialog.DigiDialogListener;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.view.R;

public class ChatListBaseActivity extends DigiBaseActivity
{
	/**
	 * Subclasses pass the ordinal as the request code, so CreateChat is sent and compared as 1.
	 */
	protected enum RequestCode
	{
		None,
		
		CreateChat
	}
	
	private ChatForwardListAdapter mListAdapter;
	private ListView mListView;
	
	@Override
    protected int getContentViewLayout()
    {
		return R.layout.chat_forward;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mListView = (ListView) findViewById(R.id.main_chatting_lv);
		mListView.setScrollingCacheEnabled(false);
		
		mListAdapter = new ChatForwardListAdapter(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new getItemClickListener());
		
		addUpdateViewReceiver(new ReadNewMsgReceiver());
	}
	
    class getItemClickListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Tap positions count header rows, so they are shifted into adapter indices: with one
            // header, tapping list position 3 reads adapter item 2.
            position -= mListView.getHeaderViewsCount();
            if (position < mListView.getCount())
            {
                ItemType item = mListAdapter.getData(position);
                
                // The type string "new chat" marks the synthetic row built by createNewChatITem,
                // so both strings must stay identical for the routing to work.
                if (item.getType().equals("new chat"))
                {
                	createChat();
                }
                else
                {
                	ChatListBaseActivity.this.onItemClick(item);
                }
            }
        }
    }

    /**
     * Empty hook that subclasses override to react to a real chat row.
     */
    protected void onItemClick(ItemType item)
    {
    }
    
    /**
     * Empty hook that subclasses override to start a new chat for the "new chat" row.
     */
    protected void createChat()
    {
    }
	
    /**
     * Opens the chat for the item's session id and type; the subclass overrides call this before
     * sending their content.
     */
    protected void enterChat(ItemType item)
    {
		ChatMsgInfoManager.getSingleton().gotoChat(this, item.getSessionId(), item.getType());
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	return super.onKeyDown(keyCode, event);
    }
	
    private class ReadNewMsgReceiver extends UIBroadcastCenterReceiver
    {
		@Override
        public BroadcastId getActionName()
        {
    		return BroadcastId.ChatMsgInfo;
        }

		@Override
        public void onReceive(BroadcastId id, Object... params)
        {
			// The title is refreshed before the list, so both reflect the same broadcast.
			updateTitle();
			updateListView();
        }
    }

	protected void updateTitle()
	{
	}
	
    /**
     * Session id 0 and a localized name; only the type string marks this row.
     */
    private ItemType createNewChatITem()
    {
    	ItemType item = new ItemType();
    	
    	item.setType("new chat");
        item.setSessionId(0);
        item.setName(getString(R.string.new_chat));
        
        return item;
    }
	
	public void updateListView()
	{
		// The keyword is empty here, so the branch always runs and the list becomes the "new chat"
		// row followed by every manager entry.
		String assistSearchKeyword = "";
		ItemListType showdata = new ItemListType();
		if (assistSearchKeyword.length() == 0)
		{
			// the "new chat" entry always comes first
			showdata.add(createNewChatITem());
			showdata.addAll(ChatMsgInfoManager.getSingleton().getDataList());
		}
		
		// A new list object is handed to the adapter on every refresh.
		mListAdapter.setDataList(showdata);
    	mListAdapter.notifyDataSetChanged();
	}
    
    /**
     * Case-insensitive substring test on the name or the last text, with null fields treated as
     * empty: key "Ann" matches name "joanna". An empty key matches every item, and a null key
     * throws at toLowerCase.
     */
    public boolean isSeachKeyMatch(ItemType item, String searchKey)
    {
    	String key = searchKey.toLowerCase();
    	
    	String name = item.getName();
    	if (name == null)
    		name = "";
    	name = name.toLowerCase();
    	
    	String text = item.getLastText();
    	if (text == null)
    		text = "";
    	text = text.toLowerCase();
    	
    	return name.contains(key) || text.contains(key);
    }

    /**
     * Keeps the item chosen in the dialog; the positive button enters that chat, the negative does
     * nothing, and the request code is ignored.
     */
    class OnDialogYesListener implements DigiDialogListener
	{
		ItemType mItem;
		
		OnDialogYesListener(ItemType item)
		{
			mItem = item;
		}
		
		@Override
        public void onPositiveButtonClicked(int requestCode)
        {
			mItem.getType();
			enterChat(mItem);
        }

		@Override
        public void onNegativeButtonClicked(int requestCode)
        {
        }
	}
}
