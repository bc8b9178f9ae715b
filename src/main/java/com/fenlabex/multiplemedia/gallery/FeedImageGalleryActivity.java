/*
 * Full-screen, read-only gallery for a list of feed media. onCreate reads CommonMediaItem
 * parcelables and a start index from the intent, converts each with MediaItemUtility.convert, and
 * adds an ImageGalleryFragment with deletion and show-all turned off. The pager looks up placement
 * objects by position, using keys of the form index:N.
 */
package com.fenlabex.multiplemedia.gallery;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.fenlabex.multiplemedia.mediaitem.CommonMediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItem;
import com.fenlabex.multiplemedia.mediaitem.MediaItemUtility;
import com.fenlabex.multiplemedia.view.GalleryViewPager;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.FragmentStackActivity;

import java.util.ArrayList;

public class FeedImageGalleryActivity extends FragmentStackActivity implements GalleryViewPager.IPhotoViewer
{
    private ImageGalleryFragment mImageGalleryFragment;
    private int mPosition;
    private ArrayList<MediaItem> mDataList;
    private ColorDrawable backgroundDrawable = new ColorDrawable(Color.BLACK);
    private ArrayList<GalleryViewPager.PlaceItemObject> mObjList = null;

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

        if (savedInstanceState == null)
        {
            initiateDataMembersByStartingIntent();
            initiateImageGalleryFragment();
        }
    }

    private void initiateDataMembersByStartingIntent()
    {
        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // The list is created whenever an intent exists, so a missing media extra leaves the
            // fragment with an empty list rather than null.
            mDataList = new ArrayList<MediaItem>();
            ArrayList<CommonMediaItem> commonItems = startingIntent.getParcelableArrayListExtra("MEDIA_ITEM_ARRAYLIST");
            if (commonItems != null)
            {
                for (CommonMediaItem commonItem : commonItems)
                {
                    MediaItem item = MediaItemUtility.convert(commonItem);
                    mDataList.add(item);
                }
            }

            // The start index defaults to 0 and is not checked against the list size here.
            mPosition = startingIntent.getIntExtra("MEDIA_ITEM_POSITION", 0);
            mObjList = startingIntent.getParcelableArrayListExtra(GalleryViewPager.IntentParam.ViewItemList.name());
        }
    }

    @Override
    public ColorDrawable getBackgDrawable()
    {
        return backgroundDrawable;
    }

    @Override
    public GalleryViewPager.PlaceItemObject getItemObjectFromList(final int position)
    {
        // A missing or empty placement list, or a position outside the media list, gives null.
        if (mObjList == null || mObjList.size() <= 0)
        {
            return null;
        }

        if (position < 0 || position >= mDataList.size())
        {
            return null;
        }
        GalleryViewPager.PlaceItemObject object = null;

        for (int i = 0; i < mObjList.size(); ++i)
        {
            object = mObjList.get(i);
            // Entries are keyed by position, e.g. position 3 matches mClientId "index:3".
            if (object.mClientId.equals("index:" + position))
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

        backgroundDrawable.setAlpha(254);
        getWindow().setBackgroundDrawable(backgroundDrawable);
        mImageGalleryFragment.setDataAndInitPosition(mDataList, mPosition);
        mImageGalleryFragment.setShowAllMediaEnabled(false);
        // This overrides the true set at creation, so the delete control ends up hidden; no
        // operator is set, so the fragment has nothing to delete through.
        mImageGalleryFragment.setDeleteViewVisible(false);
        mImageGalleryFragment.setPhotoViewerHandler(this);

        FragmentManager manager = getSupportFragmentManager();
        if (mImageGalleryFragment != null)
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.ll_gallery_fragment_container, mImageGalleryFragment, null);

            transaction.commit();
        }
    }

    @Override
    public boolean needHideActionBarWhenDrag()
    {
        return true;
    }

    @Override
    public int getLastRotation()
    {
        // Always 0, since this gallery reads no rotation from its intent.
        return 0;
    }

    @Override
    public boolean needCheckRotation()
    {
        return true;
    }
}
