/*
 * Lets the user re-share a chosen set of album photos and videos as a feed post, with a message,
 * an audience choice and a Send button. The host sets the share list, the candidate list and the
 * local flag through the setters before the view is created, because onCreateView reads the share
 * list right away; the same fields are saved to and restored from the instance state bundle. The
 * grid shows the items in rows of four tiles, with either an add tile or a tile counting the items
 * not shown. Child activities and the gallery fragment send back new lists or a new audience; each
 * change updates the fields and redraws the grid. Sending builds a FeedBean, passes it to
 * FeedsManager and finishes the activity; back and up instead return the current lists to the
 * caller.
 */
package com.fenlabex.videoalbum;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.feed.FeedBean;
import com.fenlabex.feed.FeedsManager;
import com.fenlabex.multiplemedia.gallery.ImageShareGalleryFragment;
import com.fenlabex.multiplemedia.mediaitem.CommonMediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItemUtility;
import com.fenlabex.multiplemedia.util.FragmentActionBarUtil;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.multiplemedia.view.VideoView;
import com.fenlabex.utils.MultiStyleText;
import com.fenlabex.utils.Utils;
import com.fenlabex.videoalbum.group.VideoAlbumChooseGroupActivity;
import com.fenlabex.videoalbum.group.VideoAlbumGroupMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumMetaData;
import com.fenlabex.videoalbum.service.VideoAlbumUploadInfo;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;
import com.fenlabex.view.fragment.BaseFragment;
import com.fenlabex.view.view.RateLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.frakbot.imageviewex.ImageViewNext;

/**
 * 二次分享
 *
 */
public class VideoAlbumShareFragment extends BaseFragment {
	/**
	 * Inflated by the base class in onCreateView; updateShareText and the view lookups depend on
	 * it, so they run only after that call.
	 */
	private View mRootView;
	private EditText mMsgText;
	/**
	 * Must be non-null before onCreateView runs, because updateListView and the text watcher call
	 * size() on it without a null check.
	 */
	private ArrayList<VideoAlbumUploadInfo> mShareDataList; // 准备分享的资源
	/**
	 * Candidate items passed to and returned from the add activity; this fragment only carries the
	 * list and never reads it.
	 */
	private ArrayList<VideoAlbumUploadInfo> mTempUploadList; // 供选择的集合
	/**
	 * Forwarded unchanged to the add activity so it knows which source to offer.
	 */
	private boolean mIsLocal; //判断是本地还是相册获取
	
	/**
	 * Holds one inflated row per four tiles; it is rebuilt from scratch on every grid refresh.
	 */
	private LinearLayout mListView;
	
	/**
	 * The ordinals are used as request codes (ChooseGroup = 1, AddPhoto = 2), and None's ordinal 0
	 * is also used as the result code on the up action.
	 */
	public enum RequestCode {
	    None,
	    ChooseGroup,
	    AddPhoto;
	}
	
	/**
	 * Shown by createWaitPorgressDialog and cleared by removeProgressDlg, so at most one dialog
	 * exists at a time.
	 */
	private Dialog mProgressDlg;
	
	// 可以看到该相册视频的人 
   	private String mShareType = "share_all_friend";
   	/**
   	 * Non-null only while mShareType is "share_group"; onActivityResult resets it for the other
   	 * types.
   	 */
   	private VideoAlbumGroupMetaData mGroupInfo;
   	
	public void setIsLocal(boolean isLocal) {
		this.mIsLocal = isLocal;
	}

	public void setShareDataList(ArrayList<VideoAlbumUploadInfo> shareDataList) {
		this.mShareDataList = shareDataList;
	}
	
	
	
	public void setTempUploadList(ArrayList<VideoAlbumUploadInfo> tempUploadList) {
		this.mTempUploadList = tempUploadList;
	}

	
	/**
	 * The keys written here must match the ones read back in onCreateView, which restores the
	 * state instead of onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The lists are Parcelable, so the items survive process death as well as rotation.
        outState.putParcelableArrayList("mShareDataList", mShareDataList);
        outState.putParcelableArrayList("mTempUploadList", mTempUploadList);
        outState.putBoolean("mIsLocal", mIsLocal);
        outState.putParcelable("mGroupInfo", mGroupInfo);
        outState.putString("mShareType", mShareType);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getContentViewLayout, so mRootView already holds
        // the share layout at this point.
        mRootView = super.onCreateView(inflater, container, savedInstanceState);
        // Restored values replace whatever the setters put in, so after recreation the fragment
        // shows the last state the user saw.
        if(savedInstanceState != null) {
            mShareDataList = savedInstanceState.getParcelableArrayList("mShareDataList");
            mTempUploadList = savedInstanceState.getParcelableArrayList("mTempUploadList");
            mIsLocal = savedInstanceState.getBoolean("mIsLocal");
            mGroupInfo = savedInstanceState.getParcelable("mGroupInfo");
            mShareType = savedInstanceState.getString("mShareType");
        }
        
    	// Needed so onCreateOptionsMenu is called and the Send button exists; until then
    	// mShareView is null.
    	setHasOptionsMenu(true);
    	applySelfActionBar();
    	
    	mMsgText = ((EditText)mRootView.findViewById(R.id.msg));

		View chooseFriendClickView = mRootView.findViewById(R.id.btn_selected_linear);
		
		// Passes the current audience, and the group when one is chosen, so the chooser can open
		// with that selection.
		chooseFriendClickView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						VideoAlbumChooseGroupActivity.class);
				intent.putExtra(VideoAlbumChooseGroupActivity.IntentParam.ShareType.name(), mShareType);
				if(mShareType.equals("share_group")) {
				    intent.putExtra(VideoAlbumChooseGroupActivity.IntentParam.GroupInfo.name(), mGroupInfo);
				}
				startActivityForResult(intent, RequestCode.ChooseGroup.ordinal());
			}  
		});
		mListView = (LinearLayout)mRootView.findViewById(R.id.list);
        // The grid must be built before the text is set, and both before the menu exists;
        // checkShareBtn is skipped here because mShareView is still null.
        updateListView();
        updateShareText();
        
		
		float h;
    	// Reads the theme's action bar height and pads the root view top by that amount so the
    	// content starts below the bar.
    	TypedArray actionbarSizeTypedArray = 
    			mRootView.getContext().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
	    h = actionbarSizeTypedArray.getDimension(0, 0);
	    
		mRootView.setPadding(0, (int)h, 0, 0);
		
    	// Keeps Send enabled while there is either non-blank text or at least one item, which is
    	// the same rule checkShareBtn applies after grid changes.
    	mMsgText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The pattern removes every whitespace character, so text made only of spaces or
				// newlines counts as empty.
				String str = s.toString().replaceAll("\\s*", "");
				
				// The menu may not have been created yet, in which case the button state is set
				// later by onCreateOptionsMenu.
				if(VideoAlbumShareFragment.this.mShareView != null) {
    				if(str.length() <= 0 && VideoAlbumShareFragment.this.mShareDataList.size() <= 0) {
    					VideoAlbumShareFragment.this.mShareView.setEnabled(false);
    				} else {
    					VideoAlbumShareFragment.this.mShareView.setEnabled(true);
    				}
    			}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				 
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

    	});
        
        return mRootView;
    }
	
	/**
	 * Ids of the four tile slots in each row layout; the column index j selects one, and its
	 * length also sets the row width used when tile positions are recorded.
	 */
	private int []  viewIds = new int[] {R.id.first,R.id.second,R.id.third,R.id.forth};
	/**
	 * One shared listener for every tile; it tells the add tile from an item tile by the integer
	 * tag set in updateListView.
	 */
	private OnImageClickListener mOnImageClickListener = new OnImageClickListener();
	/**
	 * Rebuilds the grid from mShareDataList and then refreshes the Send state. It must be called
	 * after any change to the list, because the tiles keep no link to it apart from their tags.
	 */
	private void updateListView() {
	    mListView.removeAllViews();
	    int lineMaxPhoto = 4;
	    // At most ten items get their own tiles; beyond that one extra tile shows how many are
	    // hidden.
	    int showPhotoMaxNum = 10;
	    int photoNum = mShareDataList.size();
	    int remainPhoto = 0;
        // 添加一个按钮
 	    if(photoNum <= showPhotoMaxNum) {
 	        ++photoNum;
 	    } else {
 	        remainPhoto = photoNum - showPhotoMaxNum;
 	        photoNum = showPhotoMaxNum + 2;
 	    }
 	    // Ceiling division by four: photoNum 9 gives 2 full rows plus 1 partial row, so 3 rows;
 	    // photoNum 12 gives exactly 3.
 	    int rowNum = photoNum/lineMaxPhoto + (((photoNum % lineMaxPhoto) == 0) ? 0 : 1) ;
   	    for(int i=0;i<rowNum;++i) {
   	        View v = getActivity().getLayoutInflater().inflate(R.layout.my_photo_list_item, null);

			for(int j=0;j<lineMaxPhoto;++j) {
				RateLayout ratelayout = (RateLayout)(v.findViewById(viewIds[j]));
			    // Every slot is made visible with the placeholder image, including slots past
			    // photoNum, which then get no tag and no listener.
			    ratelayout.setVisibility(View.VISIBLE);
			    ImageViewNext imageView = ((ImageViewNext)(ratelayout.findViewById(R.id.image)));
			    imageView.setSourceScaleType(ImageViewNext.SourceScaleType.Max);
			    imageView.setImageResource(R.drawable.video_album_imgbg);
			    int index = i*lineMaxPhoto+j;
			    if(index < photoNum) {
					// The tag is the position in mShareDataList that the gallery opens at; the add
					// tile replaces it with -1.
					imageView.setTag(index);
			
    			    // The add icon appears only when photoNum is below 10, for example with 8
    			    // items (photoNum 9, last index 8).
    			    if(index == photoNum - 1) {
    			        if(photoNum < 10) {
    			            imageView.setImageResource(R.drawable.ic_action_new);
                            imageView.setTag(-1);
                            imageView.setOnClickListener(mOnImageClickListener);
    			        }
    			    } else if(index == showPhotoMaxNum){//超出显示上限时，显示剩余的数量
    			        TextView tv = (TextView)(getActivity().getLayoutInflater().inflate(R.layout.video_album_share_remain_text, null));
    			        int strId = R.string.item_singlur;
    			        // Uses the singular string for exactly one hidden item and the plural
    			        // string otherwise; 3 hidden items give text such as "3 " followed by the
    			        // plural word.
    			        if(remainPhoto > 1) {
    			            strId = R.string.item_plural;
    			        }
    			        String remainText = new StringBuilder().append(remainPhoto).append(" ").append(getString(strId)).toString();
    			        tv.setText(remainText);
    			        // The -1, -1 sizes are MATCH_PARENT, so the count text covers the whole
    			        // tile over the image.
    			        ratelayout.addView(tv, -1, -1);
    			      //imageview的listener
                        imageView.setOnClickListener(mOnImageClickListener);
    			    } else {
                        VideoAlbumUploadInfo info = mShareDataList.get(index);
                        // The item is stored on the tile's container, which is how the gallery
                        // setup in OnImageClickListener finds the item tiles again.
                        ratelayout.setTag(info);
                        View videoView = ratelayout.findViewById(R.id.video_time_layout);
                        // Type 1 is video; the duration is converted from seconds to milliseconds
                        // before it is formatted by VideoView.
                        if(info.getMetaData().getType() == 1) {
                            videoView.setVisibility(View.VISIBLE);
                          //duration
                            int duration =(int)(info.getMetaData() .getDuration() * 1000.0);
                            int maxTimeUnit = VideoView.getMaxTimeUnit(duration);
                            String durationText = VideoView.getTimeString(duration, maxTimeUnit);
                            TextView video_time = ((TextView)(ratelayout.findViewById(R.id.video_time)));
                            video_time.setText(durationText);
                        } else {
                            videoView.setVisibility(View.GONE);
                        }
                        VideoAlbumMetaData metaData = info.getMetaData();
                        // Videos load their thumbnail URL; pictures load the picture thumbnail and
                        // apply the stored rotation so it shows upright.
                        if(metaData.getType() == 1) {
                            String url =  metaData.getVideoThumbnailsUrl();
                            imageView.loadFromDiskOrUrl(url);
                        } else {
                            String imageUrl = metaData.getPictrueThumbnailsUrl();
                            imageView.loadFromDiskOrUrl(imageUrl, null);
                            int rotation = metaData.getPictureRotation();
                            imageView.setRotationAngle(rotation);
                        }
                      //imageview的listener
                        imageView.setOnClickListener(mOnImageClickListener);
    			    }
			    }
			}
			mListView.addView(v);
   	    }
   	    // The grid can be rebuilt before the menu exists, for example from onCreateView, so the
   	    // button check waits for onCreateOptionsMenu in that case.
   	    if(mShareView != null) {
   	        checkShareBtn();
   	    }
	}
	/**
	 * Handles taps on grid tiles: tag -1 opens the add activity, and any other tag opens a gallery
	 * over all share items at that position.
	 */
	public class OnImageClickListener implements View.OnClickListener {
        @SuppressWarnings("unchecked")
		@Override
        public void onClick(View view) {
            // Every clickable tile carries an Integer tag from updateListView, so this cast only
            // meets tiles that got a listener.
            int pos = (Integer)view.getTag();
			if (pos < 0) {
				// Sends the current selection and candidates; the reply comes back through
				// onActivityResult under AddPhoto.
				Intent intent = new Intent(getActivity(),VideoAlbumShareAddActivity.class);
				intent.putExtra(VideoAlbumShareAddActivity.IntentParam.DataList.name(), mShareDataList);
				/*添加*/
				intent.putParcelableArrayListExtra(VideoAlbumShareActivity.IntentParam.TempList.name(), mTempUploadList);
				intent.putExtra(VideoAlbumShareAddActivity.IntentParam.IsLocal.name(), mIsLocal);
				startActivityForResult(intent, RequestCode.AddPhoto.ordinal());				
			} else {
                // create image share gallery fragment
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                List<VideoAlbumUploadInfo> dataList = mShareDataList;
                if(dataList != null) {
                    // Builds one MediaItem per share item in list order, so gallery positions
                    // match indexes in mShareDataList and in the checked set returned later.
                    for(VideoAlbumUploadInfo dataInfo:dataList) {
                        VideoAlbumMetaData metaData = dataInfo.getMetaData();
                        String thumbnaiUrl = null, url = null, mimeType = null;
                        int rotation = 0;
                        // Used only when the item has no metadata, so each item still has an id,
                        // for example "index:2" for the third item.
                        String uniqueId = "index:"+items.size();
                        if(metaData != null) {
                            uniqueId = metaData.getHashId();
                            int type = metaData.getType();
                            
                            switch(type) {
                                case 0:
                                    mimeType = "image/*";
                                    thumbnaiUrl = metaData.getPictrueThumbnailsUrl();
                                    url = metaData.getPictureUrl();
                                    rotation = metaData.getPictureRotation();
                                    break;
                                case 1:
                                    mimeType = "video/*";
                                    thumbnaiUrl = metaData.getVideoThumbnailsUrl();
                                    url = metaData.getVideoUrl();
                                    rotation = metaData.getVideoRotation();
                                    break;
                                default:
                                    mimeType = "*/*";
                                    break;
                            }
                        }
                        CommonMediaItem commonItem = new CommonMediaItem();
                        commonItem.setMimeType("image/*");
                        commonItem.setThumbnaiUrl(thumbnaiUrl);
                        commonItem.setUrl(url);
                        commonItem.setMimeType(mimeType);
                        MediaItem item = MediaItemUtility.convert(commonItem);
                        item.setRotation(rotation);
                        item.setUniqueId(uniqueId);
                        items.add(item);
                    }
                }
                ImageShareGalleryFragment imageShareGalleryFragment = new ImageShareGalleryFragment();
                imageShareGalleryFragment.setMediaItems(items);
                imageShareGalleryFragment.setPosition(pos);
                imageShareGalleryFragment.setSameActivity(true);
                // The gallery returns the positions the user left checked; only a strict subset
                // changes the list, so checking all of them keeps it unchanged.
                imageShareGalleryFragment.setOnOnCompleteButtonClickListener(new ImageShareGalleryFragment.OnCompleteButtonClickListener() {
                    
                    @Override
                    public void onClick(Set<Integer> checkedPositionSet) {
                        if(checkedPositionSet != null) {
                            // An empty set is smaller than any non-empty list, so unchecking
                            // everything empties the share list.
                            if(checkedPositionSet.size() < mShareDataList.size()) {
                                ArrayList<VideoAlbumUploadInfo> newShareDataList = new ArrayList<VideoAlbumUploadInfo>();
                                for(int i=0;i<mShareDataList.size();i++) {
                                    VideoAlbumUploadInfo info = mShareDataList.get(i);
                                    if(checkedPositionSet.contains(i)) {
                                        newShareDataList.add(info);
                                    }
                                }
                                mShareDataList = newShareDataList;
                                updateListView();
                            }
                        }
                    }
                });
                RateLayout baseView = null;
                VideoAlbumUploadInfo iViewInfo = null;
                // Supplies tile positions to the gallery so it can animate between the grid tile
                // and the full view.
                GalleryViewPager.IPhotoViewer viewHandler = new GalleryViewPager.IPhotoViewer() {

                    @Override
                    public boolean needHideActionBarWhenDrag() {
                        return false;
                    }

                    @Override
                    public ColorDrawable getBackgDrawable() {
                        return null;
                    }

                    @Override
                    public GalleryViewPager.PlaceItemObject getItemObjectFromList(int position) {
                        // mObjList is filled below after this handler is created, and it is read
                        // only when the gallery asks for a position.
                        if(mObjList.size()<=0) {
                            return null;
                        }
                        if(position >= 0 && position < items.size()) {
                            
                            MediaItem mItem = items.get(position);
                            // Tiles are matched by the item's hash id, so items without metadata,
                            // whose fallback id is "index:n", never get an animation target.
                            String tClientId = mItem.getUniqueId();
                            for(int i=0;i<mObjList.size();++i) {
                                GalleryViewPager.PlaceItemObject obj = mObjList.get(i);
                                if(obj.mClientId.equals(tClientId)) {
                                    return obj;
                                }
                            }
                            return null;
                        }
                        return null;
                    }

                    @Override
                    public int getLastRotation() {
                        return 0;
                    }

                    @Override
                    public boolean needCheckRotation() {
                        return true;
                    }
                };
                imageShareGalleryFragment.setPhotoViewerHandler(viewHandler);
                // 为动画准备数据
                int photoNum = mShareDataList.size();
                // Records the on-screen rect of every item tile, row by row, so the gallery can
                // animate from the tapped tile.
                mObjList.clear();
                if(mListView!=null) {
                    int len = mListView.getChildCount();
                    for(int i=0;i<len;++i) {
                        View v = mListView.getChildAt(i);
                        for(int j=0;j<viewIds.length;++j) {
                            int posTotal = i*viewIds.length+j;
                            int viewId = viewIds[j];
                            // Slots past the item count are skipped; slots up to that point
                            // without a VideoAlbumUploadInfo tag, such as the add and count tiles,
                            // are skipped by the checks below.
                            if(posTotal > photoNum) {
                                break;
                            } else {
                                baseView = (RateLayout)(v.findViewById(viewId));
                              if(baseView == null || baseView.getTag() == null) //添加按钮的话，view为空
                                    continue;
                              if(! (baseView.getTag() instanceof VideoAlbumUploadInfo)) {
                                    continue;
                              }
                              iViewInfo = (VideoAlbumUploadInfo)baseView.getTag();
                              if(iViewInfo.getMetaData() == null) {
                                  continue;
                              }
                              //开始装载数据
                              Rect viewRect =new Rect(); 
    	                      baseView.getGlobalVisibleRect(viewRect);
    	                      int []location = new int[2];
    	                      baseView.getLocationInWindow(location);
    	                      GalleryViewPager.PlaceItemObject obj = new GalleryViewPager.PlaceItemObject();
    	                      
    	                      obj.viewX = location[0];
    	                      obj.viewY = location[1];
    	                      // The width and height run from the view's window position to the
    	                      // far edge of its visible rect, so they cover the whole tile even
    	                      // when its top or left edge is clipped.
    	                      obj.viewWidth = (viewRect.left - obj.viewX) +  viewRect.width();
    	                      obj.viewHeight = (viewRect.top - obj.viewY) + viewRect.height();
    	                      obj.mClientId = iViewInfo.getMetaData().getHashId();
    	                      obj.screenY = 0;
    	                      // Clipped at the top: a tile at y 100 whose visible rect starts at
    	                      // 150 gets screenY 50. Clipped at the bottom: screenY becomes the
    	                      // negative hidden amount and the height is reset to the tile's full
    	                      // height.
    	                      if(viewRect.top > obj.viewY) {
    	                          obj.screenY = viewRect.top - obj.viewY;
    	                      } else {
    	                          int theight = baseView.getHeight();
    	                          if(obj.viewHeight < theight) {
    	                              obj.screenY = obj.viewHeight - theight;
    	                              obj.viewHeight = theight;
    	                          }
    	                      }
    	                      mObjList.add(obj);
                            }        
                        }
                    }
                }
                // parentActivity must be a FragmentStackActivity; the gallery is pushed onto its
                // stack under the tag "image_gallery".
                FragmentStackActivity activity = (FragmentStackActivity)parentActivity;
                activity.presentFragment(imageShareGalleryFragment, "image_gallery", false);
			}

         }
    }
	
	/**
	 * Shows the current audience, using the group name and member count for a group. It needs
	 * mGroupInfo to be non-null whenever the type is "share_group".
	 */
	public void updateShareText() {
	    TextView shareText = ((TextView)(mRootView.findViewById(R.id.share_to_friend)));
	    if(mShareType.equals("share_all_friend")) {
	        shareText.setText(R.string.videoalbum_all_friends);
	    } else if(mShareType.equals("share_only_me")) {
	        shareText.setText(R.string.only_me);
	    } else if (mShareType.equals("share_group")) {
	        shareText.setText(mGroupInfo.getName() 
	           + "(" +mGroupInfo.getUserInfoList().size() 
	                + ")");
	    }
	}
	@SuppressWarnings("unchecked")
    @Override
   	public void onActivityResult(int requestCode, int resultCode, Intent data) {
   		super.onActivityResult(requestCode, resultCode, data);
   		// Result codes are compared against each child activity's own ResultCode ordinals, so any
   		// other result leaves the state unchanged.
   		if(requestCode == RequestCode.ChooseGroup.ordinal()) {
   		    if (resultCode == VideoAlbumChooseGroupActivity.ResultCode.Success.ordinal()) {
   		        mShareType = data.getStringExtra(VideoAlbumChooseGroupActivity.IntentParam.ShareType.name());
   		        // Cleared first so that a non-group audience never keeps an old group, which done
   		        // would otherwise add to the visibility list.
   		        mGroupInfo = null;
   		        if(mShareType.equals("share_group")) {
   		            mGroupInfo = data.getParcelableExtra(VideoAlbumChooseGroupActivity.IntentParam.GroupInfo.name());
   		        }
   		        updateShareText();
   		    }
   		} else if(requestCode == RequestCode.AddPhoto.ordinal()) {
   	        if(resultCode == VideoAlbumShareAddActivity.ResultCode.Success.ordinal()) {
   	        	// A success without data is taken to mean the selection should be cleared, while
   	        	// data without a list replaces only the candidate list.
   	        	if(data!= null) {
   	        		ArrayList<VideoAlbumUploadInfo> newDataList = data.getParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.DataList.name());
   	        		mTempUploadList = data.getParcelableArrayListExtra(VideoAlbumShareAddActivity.IntentParam.TempList.name());
   	        		if(newDataList != null) {
   	        			mShareDataList = newDataList;
   	   	   	           updateListView();
   	        		}
   	        	} else { //清空刚刚选择的图片
   	        		clearSelectedPhoto();
   	        	}
   	        }
   	    } 
   	}
	
	private void clearSelectedPhoto() {
		// Returns early on a null or empty list, so no redraw happens in those cases.
		if(mShareDataList == null || mShareDataList.size() <= 0) {
			return;
		}
		
		mShareDataList.clear();
		updateListView();
	}
	/**
	 * 判断分享联发送的是不是可以
	 * 如果数目为0，且文字为空，则不能发送
	 */
	private void checkShareBtn() {
		
		// Reads mShareView without a null check, so callers must call it only after
		// onCreateOptionsMenu has created the button.
		int photoNum = mShareDataList.size();
		if(photoNum <= 0) {
			String str = mMsgText.getText().toString().replaceAll("\\s*", "");
			if(str.length() > 0) {
				mShareView.setEnabled(true);
			} else {
				mShareView.setEnabled(false);
			}
		} else {
			mShareView.setEnabled(true);
		}
	}
	
	
	private SupportMenuItem mShareMenuItem;
	 /**
	  * The Send button inside the action view; it stays null until the menu is created, and every
	  * use elsewhere depends on that.
	  */
	 private Button mShareView;
	 /**
	  * Menu item id for the Send action; taps go straight to done through the button's listener
	  * rather than through onOptionsItemSelected.
	  */
	 private static final int DONE_ITEM_ID = 1;
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 
	        // The item has no title because its action view shows the button instead.
	        mShareMenuItem = (SupportMenuItem)menu.add(Menu.NONE, DONE_ITEM_ID, Menu.NONE, null);
	        mShareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        // The Send button lives inside this action view layout and is looked up by id just
	        // below.
	        mShareMenuItem.setActionView(R.layout.complete_action_item_layout);
	        mShareView = (android.widget.Button)mShareMenuItem.getActionView().findViewById(R.id.share);
	        mShareView.setText(R.string.send);
	        mShareView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                done();
	            }
	        });
	       
	        // Sets the first enabled state once the button exists, since earlier grid builds
	        // skipped it.
	        checkShareBtn();
	        super.onCreateOptionsMenu(menu, inflater);
	        
	    }
	 

	@Override
    public void onResume() {
        super.onResume();
        FragmentStackActivity activity = (FragmentStackActivity) parentActivity;
        activity.showActionBar();
		((FragmentStackActivity) parentActivity).updateActionBar();
    }
	
	    @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
	        boolean ret =false;
	        //当前的fragment不是要显示的Fragment，退出
	        List<Fragment> list = Utils.getAddedFragmentList(parentActivity.getSupportFragmentManager());
	        if(list == null || list.isEmpty())
	            return ret;
	        Fragment fragment = list.get(list.size() - 1);
	        if(fragment != this)
	            return ret;
	        switch (item.getItemId()) {
	            case android.R.id.home:{
	            	Intent intent = new Intent();
	            	intent.putExtra(VideoAlbumShareActivity.IntentParam.DataList.name(), mShareDataList);
	            	intent.putExtra(VideoAlbumShareActivity.IntentParam.TempList.name(), mTempUploadList);
	            	// Returns the current lists to the caller with result code 0
	            	// (RequestCode.None) before closing.
	            	getActivity().setResult(RequestCode.None.ordinal(),intent);
	            	getActivity().finish();
	            	ret = true;
	            }
	            break;
	            default:
	                ret = super.onOptionsItemSelected(item);
	                break;
	        }
	        return ret;
	    }
	    
	/**
	 * Builds the post and hands it to FeedsManager, then closes the screen with a success result.
	 */
	private void done() {
	    
	    FeedBean feedBean = new FeedBean();
	    // The id is negative, built from a temporary id string that must parse as a long, so the
	    // local post has an id until the server assigns one.
	    feedBean.feedId = -Long.parseLong(Utils.getTempId());
	    // The creation time is in seconds, not milliseconds.
	    feedBean.createTime = System.currentTimeMillis() / 1000;
	    feedBean.isSend = false;
	    feedBean.authorUserBean = MyUserInfo.getSingleton();
	    feedBean.mediaList = mShareDataList;
	    
	    String msg = mMsgText.getText().toString(); 
		msg = MultiStyleText.trimFirstAndLastChar(msg);
		feedBean.rawText = msg;
		// Audience codes: 1 for all friends, 4 for only me and 6 for a group.
		feedBean.privacy =  1;
		if(this.mShareType.equals("share_only_me")) {
		    feedBean.privacy =  4;
		} else if(mShareType.equals("share_group")) {
		    feedBean.privacy =  6;
		}
		// The group's members are added to the visibility list only when a group is set, which
		// onActivityResult allows only for "share_group".
		if(mGroupInfo != null) {
		    
		    feedBean.canSeeFriendList.addAll(mGroupInfo.getUserIdList());
		}
		
		FeedsManager.getInstance().sendFeed(feedBean);

		FragmentActivity fa = getActivity();
		// The activity may be gone by this point; the post has already been handed off either way.
		if (fa != null) {
			fa.setResult(VideoAlbumShareActivity.ResultCode.SendSuccess
					.ordinal());
			fa.finish();
		}
	}
	
    
    @Override
    public void applySelfActionBar() {
    	super.applySelfActionBar();
    	
    	// Both this method and onResume make the bar visible, so it shows again when returning
    	// from the gallery.
    	FragmentStackActivity activity = (FragmentStackActivity) parentActivity;
    	activity.showActionBar();
    	ActionBar actionBar = parentActivity.getSupportActionBar();
        // Shows only the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.share);
        FragmentActionBarUtil.setActionBarBackgroundDrawable(this, getResources().getDrawable(R.drawable.action_bar_background));
    }
	
	private void removeProgressDlg() {
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
	}

	/**
	 * Creates the dialog only when none is showing; cancelling it dismisses it and cancels pending
	 * login and registration requests.
	 */
	private void createWaitPorgressDialog() {
		if (mProgressDlg == null) {
			mProgressDlg = DialogBuilder.showProgress(getActivity(),
					getString(R.string.app_tip),
					getString(R.string.app_waiting), false,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							removeProgressDlg();
							LoginInfo.getSingleton().cancelAllLoginAndRegister();
						}

					});
		}
	}
	
	@Override
    protected int getContentViewLayout() {
	    return  R.layout.video_album_share;
    }
	
    @Override
    public boolean onBackPressed() {
    	// Returns the current lists with the ResultCode.None ordinal so the caller can keep the
    	// user's edits.
    	Intent intent = new Intent();
    	intent.putExtra(VideoAlbumShareActivity.IntentParam.DataList.name(), mShareDataList);
    	intent.putExtra(VideoAlbumShareActivity.IntentParam.TempList.name(), mTempUploadList);
    	getActivity().setResult(VideoAlbumShareActivity.ResultCode.None.ordinal(), intent);
    	return super.onBackPressed();
    }
    
    
    /**
     * Tile positions for the gallery animation; cleared and refilled on each item tap and read by
     * the gallery's IPhotoViewer handler.
     */
    private ArrayList<GalleryViewPager.PlaceItemObject> mObjList = new ArrayList<GalleryViewPager.PlaceItemObject>();
}
