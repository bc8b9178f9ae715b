/*
 * Full-screen gallery for the images and videos of one chat session. onCreate reads the starting
 * intent to find the session and the start message. It turns the session's ChatImageItem entries
 * into MediaItem objects, kept in a list parallel to the chat items they came from, then adds an
 * ImageGalleryFragment over that list. The fragment calls back through ImageGalleryOperater for
 * deletes, and through GalleryViewPager.IPhotoViewer for the background, per-item placement
 * objects and rotation. The two lists share indexes, so both must change together, as delete does.
 */
package com.fenlabex.multiplemedia.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fenlabex.baseinfo.ChatImageItem;
import com.fenlabex.baseinfo.ChatItem;
import com.fenlabex.baseinfo.ChatSessionInfo;
import com.fenlabex.baseinfo.ChatSessionInfoManager;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaSource;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.ui.more.ChatOption;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatImageGalleryActivity extends FragmentStackActivity implements ImageGalleryOperater, GalleryViewPager.IPhotoViewer
{
    public static final String EXTRA_KEY_START_SERVER_MSG_ID = "EXTRA_KEY_START_SERVER_MSG_ID";
    public static final String EXTRA_KEY_START_CLIENT_MSG_ID = "EXTRA_KEY_START_CLIENT_MSG_ID";

    private ImageGalleryFragment mImageGalleryFragment;
    private String mStartClientMsgId;
    private int mStartServerMsgId;
    private int mPosition;
    /**
     * Chat items that produced a media item, at the same index as in mMediaItems.
     */
    private List<ChatItem> mChatItems;
    private ArrayList<MediaItem> mMediaItems;
    private ChatSessionInfo mChatSessionInfo;
    /**
     * Placement entries passed in by the opener, matched to items by client message id in
     * getItemObjectFromList.
     */
    private ArrayList<GalleryViewPager.PlaceItemObject> mObjList = null;
    private ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
    private int mLastRotation = 0;

    @Override
    public boolean enableSwipeGesture()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_container_layout);
        // Only a fresh start reads the intent and adds the fragment. When the activity is
        // re-created from saved state, both steps are skipped and the fields here keep their
        // defaults.
        if (savedInstanceState == null)
        {
            initiateDataMembersFromStartingIntent();
            initiateImageGalleryFragment();
        }
    }

    private void initiateDataMembersFromStartingIntent()
    {
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            mStartServerMsgId = startingIntent.getIntExtra(EXTRA_KEY_START_SERVER_MSG_ID, 0);
            mStartClientMsgId = startingIntent.getStringExtra(EXTRA_KEY_START_CLIENT_MSG_ID);
            // Session id and type together select the session from ChatSessionInfoManager; with no
            // match, mMediaItems and mChatItems stay null.
            int serverSessionID = getIntent().getIntExtra(ChatOption.IntentParam.ServerSessionId.name(), 0);
            ChatSessionInfo.Type type = (ChatSessionInfo.Type)getIntent().getSerializableExtra(ChatOption.IntentParam.Type.name());
            mChatSessionInfo = ChatSessionInfoManager.getSingleton().getSessionByServerId(serverSessionID, type);
            if (mChatSessionInfo != null)
            {
                List<ChatItem> chatItems = mChatSessionInfo.getDataList();
                if (chatItems != null)
                {
                    initiateDataMembersFromChatItems(chatItems);
                }
            }
            mObjList = startingIntent.getParcelableArrayListExtra(GalleryViewPager.IntentParam.ViewItemList.name());
            mLastRotation = startingIntent.getIntExtra(GalleryViewPager.IntentParam.LastRotation.name(), 0);
        }
    }

    private void initiateDataMembersFromChatItems(List<ChatItem> chatItems)
    {
        if (chatItems != null)
        {
            if (mMediaItems != null)
            {
                mMediaItems.clear();
            }
            else
            {
                mMediaItems = new ArrayList<MediaItem>();
            }

            if (mChatItems != null)
            {
                mChatItems.clear();
            }
            else
            {
                mChatItems = new ArrayList<ChatItem>();
            }

            // Loops over an array copied from the session list here, so the loop works on that
            // snapshot.
            ChatItem[] chatItemArray = new ChatItem[chatItems.size()];
            chatItems.toArray(chatItemArray);
            for (int i = 0; i < chatItemArray.length; ++i)
            {
                ChatItem chatItem = chatItemArray[i];
                if (chatItem != null && chatItem instanceof ChatImageItem)
                {
                    int owner_uid = chatItem.getOwner_uid();
                    long sentTime = chatItem.getLocalTime();
                    String strMimeType = "image/*";
                    String url = null;
                    String thumbnaiUrl = null;
                    int rotation = 0;
                    // Transform to MediaItem
                    ChatImageItem chatImageItem = (ChatImageItem)chatItem;
                    // Hash type 1 marks a video item
                    if (chatImageItem.getHashType() == 1)
                    {
                        strMimeType = "video/*";
                        String hashId = chatImageItem.getHashId();
                        // Remote video: the URL comes from the hash id and the rotation from the
                        // stored transpose value.
                        rotation = VideoAlbumMetaData.videoTranspose2Rotation(chatImageItem.getTranspose());
                        if (hashId != null)
                        {
                            url = VideoAlbumMetaData.getVideoUrl(chatImageItem.getHashId());
                        }
                        String localUri = chatImageItem.getLocalUri();
                        // A local file that passes the validity check wins over the remote URL and
                        // resets rotation to 0. If neither source exists, url stays null.
                        if (localUri != null && VideoAlbumMetaData.isFileValied(localUri))
                        {
                            url = localUri;
                            rotation = 0;
                        }
                    }
                    else
                    {
                        // Skip GIF images
                        url = chatImageItem.getLocalOriginImage();
                        // Prefers the local original, then the remote one; the .gif check runs on
                        // whichever was chosen.
                        if (url == null)
                            url = chatImageItem.getOriginImageUrl();
                        if (url != null && url.endsWith(".gif"))
                            continue;
                    }
                    // The thumbnail follows the same local-then-remote order.
                    thumbnaiUrl = chatImageItem.getLocalSmallImage();
                    if (thumbnaiUrl == null)
                        thumbnaiUrl = chatImageItem.getSmallImageUrl();
                    // Items with a sticker get no entry, so they are left out of both lists.
                    if (chatImageItem.getSticker() == null)
                    {
                        MediaItem item = new MediaItem();
                        item.setOwnerUID(owner_uid);
                        item.setSentTime(sentTime);
                        item.setMediaSource(MediaSource.createDefaultMediaSource());
                        item.setMimeType(strMimeType);
                        item.setUrl(url);
                        item.setThumbnaiUrl(thumbnaiUrl);
                        item.setRotation(rotation);
                        // The unique id is the item's index as text, e.g. the third kept item gets
                        // "2".
                        item.setUniqueId("" + mMediaItems.size());

                        mMediaItems.add(item);
                        mChatItems.add(chatItem);
                        int serverId = chatItem.getServerMsgId();
                        String clientId = chatItem.getClientMsgId();
                        // A non-zero server id is compared first, then the client id. A later
                        // match overwrites an earlier one, and with no match mPosition stays 0.
                        if (serverId != 0 && serverId == mStartServerMsgId)
                        {
                            mPosition = mChatItems.size() - 1;
                        }
                        else if (clientId != null && clientId.equals(mStartClientMsgId))
                        {
                            mPosition = mChatItems.size() - 1;
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns the same drawable that initiateImageGalleryFragment sets as the window background,
     * so an alpha change made through it shows on the window.
     */
    @Override
    public ColorDrawable getBackgDrawable()
    {
        return backgroundDrawable;
    }

    @Override
    public GalleryViewPager.PlaceItemObject getItemObjectFromList(final int position)
    {
        // Uses mObjList from the intent. Returns null when that list is empty, when position is
        // outside the chat list, or when no entry has the chat item's client id.
        if (mObjList.size() <= 0)
        {
            return null;
        }

        if (position < 0 || position >= mChatItems.size())
        {
            return null;
        }
        final ChatItem mItem = mChatItems.get(position);
        GalleryViewPager.PlaceItemObject object = null;
        String tClientId = mItem.getClientMsgId();

        for (int i = 0; i < mObjList.size(); ++i)
        {
            object = mObjList.get(i);
            if (object.mClientId.equals(tClientId))
            {
                return object;
            }
        }
        return null;
    }

    private void initiateImageGalleryFragment()
    {
        if (mImageGalleryFragment == null)
        {
            mImageGalleryFragment = new ImageGalleryFragment();
            mImageGalleryFragment.setDeleteViewVisible(true);
        }

        // Alpha 254 of 255 leaves the black window background nearly opaque.
        backgroundDrawable.setAlpha(254);
        getWindow().setBackgroundDrawable(backgroundDrawable);
        mImageGalleryFragment.setDataAndInitPosition(mMediaItems, mPosition);
        mImageGalleryFragment.setOperator(this);
        mImageGalleryFragment.setShowAllMediaEnabled(true);
        mImageGalleryFragment.setPhotoViewerHandler(this);

        FragmentManager manager = getSupportFragmentManager();
        if (mImageGalleryFragment != null)
        {
            FragmentTransaction transaction = manager.beginTransaction();
            // The fragment goes on the back stack and into the container from the layout set in
            // onCreate.
            transaction.addToBackStack(null);
            transaction.replace(R.id.ll_gallery_fragment_container, mImageGalleryFragment, null);

            transaction.commit();
        }
    }
    
    @Override
    public void delete(int position, ImageGalleryOperater.DeleteCallback callback)
    {
        // An out-of-range position does nothing and never calls the callback. In range, the item
        // is removed from the session and from both lists at the same index, and emptying the
        // lists finishes the activity. The callback gets true whenever the position is in range,
        // even if no session was found to delete from.
        if (position >= 0 && position < mChatItems.size())
        {
            ChatItem chatItem = mChatItems.get(position);
            if(mChatSessionInfo!=null){
                mChatSessionInfo.delData(chatItem);
                mChatItems.remove(position);
                mMediaItems.remove(position);
                if(mMediaItems.size()==0){
                    finish();
                }
            }
            callback.onDeleteFinish(true);
        }
    }

    @Override
    public void finish()
    {
        // Passing 0 for both animations removes the closing transition.
        super.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean needHideActionBarWhenDrag()
    {
        return true;
    }

    /**
     * Rotation comes from the intent's LastRotation extra, or 0 when it is absent.
     */
    @Override
    public int getLastRotation()
    {
        return mLastRotation;
    }

    @Override
    public boolean needCheckRotation()
    {
        return true;
    }
}
