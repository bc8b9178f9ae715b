/*
 * Shows an image that is loaded in the background through one shared drawable cache manager, and
 * ties that load to the view's lifecycle. A requested source is recorded in mLoadingInfo. It is
 * only sent to the manager once the view is attached, sized and visible, and the attach, detach,
 * visibility, size and draw hooks each re-check this to start or pause the request. The manager
 * reports back through FileCacheListener; on completion the source moves to mLoadedInfo together
 * with its drawable and tag. Detaching or hiding the window releases that drawable and copies the
 * source back to mLoadingInfo, so it reloads when the view returns, while mLoadState stops
 * repeated load calls from restarting a request.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Random;

public class ImageViewNext extends ImageViewEx {
    private static final boolean isEnableLog = false;
    private static Random sRandom;
    /**
     * Holds the ids returned by createGroup and not yet released; it is created together with
     * sRandom on the first createGroup call.
     */
    private static HashSet<Integer> sGroupIdSet;

    private static BaseDrawableCacheManager sDefaultDrawableCacheManager;

    private FileCacheListener mFileCacheListener = new FileCacheListener();
    /**
     * Describes the source that is waiting or in flight; a null url or type means nothing is
     * pending.
     */
    private LoadingInfo mLoadingInfo = new LoadingInfo();
    /**
     * Describes the source currently shown from the cache, keeping its drawable and tag so
     * unloadDrawable can hand them back.
     */
    private LoadedInfo mLoadedInfo = new LoadedInfo();
    /**
     * The listener for the current request; it is set to null before a completion or error
     * callback is delivered.
     */
    private ImageLoadCompletionListener mLoadCallbacks;
    private boolean mIsIgnoreVisible;
    private boolean mIsFirstAttech = true;
    private boolean mIsAttech = false;
    /**
     * Unload means no request is registered with the manager, Loading means one is in flight; load
     * compares against this so repeat calls don't restart a request.
     */
    private LoadState mLoadState = LoadState.Unload;
    private OnAttachListener mAttachListener;

    /**
     * A negative value means the view width bounds the decoded size, 0 means the source width, and
     * a positive value is a fixed bound; see convertToNeedSize and isSizeValid.
     */
    private int mMaxWidth = -1;
    private int mMaxHeight = -1;
    private SourceScaleType mSourceScaleType = SourceScaleType.Min;
    private float mRotationAngle;

    public static final int SOURCE_RATE = 0;
    public static final int MAX_UNUSED = -1;
    /**
     * When true, setting an image by hand drops any cached load, and onVisibilityChanged may start
     * or pause loads.
     */
    private boolean mIsInit = true;

    private void log(String message) {}

    /**
     * Lazily creates a single manager that every ImageViewNext shares through
     * getDrawableCacheManager.
     */
    public static BaseDrawableCacheManager getDefaultDrawableCacheManager() {
        if (sDefaultDrawableCacheManager == null) {
            sDefaultDrawableCacheManager = new DrawableCacheManager();
        }
        return sDefaultDrawableCacheManager;
    }

    private BaseDrawableCacheManager getDrawableCacheManager() {
        return getDefaultDrawableCacheManager();
    }

    public ImageViewNext(Context context) {
        super(context);
    }

    public ImageViewNext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttech = true;
        LoadingInfo tempLoading = mLoadingInfo;
        if (mIsFirstAttech) {
            mIsFirstAttech = false;
            if (mAttachListener != null) {
                mAttachListener.onFirstAttach(this);
            }
        }
        if (mAttachListener != null) {
            mAttachListener.onAttach(this);
        }
        // Re-issues whatever source is pending, including one saved by onDetachedFromWindow, so an
        // image released on detach comes back on reattach.
        load(tempLoading.mGroupId, tempLoading.mType, tempLoading.mUrl, mLoadCallbacks);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttech = false;
        if (mAttachListener != null) {
            mAttachListener.onDetach(this);
        }
        // A shown image is released and its source kept for reattach; a pending request is only
        // paused, so its info and listener stay in place.
        if (mLoadedInfo.isValid()) {
            super.setImageDrawable(null);
            cancelLoadedAndSaveToLoading();
        } else if (mLoadingInfo.isValid()) {
            pauseDownload();
        }
        mLoadState = LoadState.Unload;
    }

    @Override
    public void draw(Canvas canvas) {
        // Starts a pending load lazily once conditions allow, for example after the first layout
        // gives the view a non-zero size.
        if (!isLoadFinish() && isCanLoad()) {
            load(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mLoadCallbacks);
        }
        super.draw(canvas);
    }

    public void setOnAttachListener(OnAttachListener listener) {
        mAttachListener = listener;
    }

    public OnAttachListener getOnAttachListener() {
        return mAttachListener;
    }

    public ImageLoadCompletionListener getLoadCallbacks() {
        return mLoadCallbacks;
    }

    public boolean isLoadFinish() {
        return mLoadedInfo.isValid();
    }

    /**
     * A dimension with a bound of 0 or more counts as valid even before layout. For example, with
     * the defaults (-1, -1) and width 0 this returns false, but after setMaxConvertSize(0, 0) it
     * returns true.
     */
    private boolean isSizeValid() {
        int w = getWidth();
        if (mMaxWidth >= 0) {
            w = 1;
        }
        int h = getHeight();
        if (mMaxHeight >= 0) {
            h = 1;
        }
        return w > 0 && h > 0;
    }

    /**
     * Unless visibility is ignored, both the view's own visibility and its window's visibility
     * must be VISIBLE.
     */
    private boolean isVisibleValid() {
        boolean ret = true;
        if (!mIsIgnoreVisible) {
            boolean parentContainerShown = getVisibility() == View.VISIBLE;
            boolean screenShown = getWindowVisibility() == View.VISIBLE;
            ret = parentContainerShown && screenShown;
        }
        return ret;
    }

    // TODO: 是否需要拆分attach和size

    /**
     * 动态判断是否可以开始加载
     *
     * @return true为可以开始加载
     */
    private boolean isCanLoad() {
        return mLoadingInfo.isValid() && isCanShow();
    }

    /**
     * 是否可以显示
     *
     * @return true为可显示
     */
    private boolean isCanShow() {
        return mIsAttech && isSizeValid() && isVisibleValid();
    }

    // Load, Unload {
    public void loadFromAssets(String sourcePath, ImageLoadCompletionListener onLoadingCallbacks) {
        // A null or empty path is ignored; asset loads always use group 0.
        if (sourcePath != null && sourcePath.length() > 0) {
            load(0, FileCacheManager.SourceType.Asset, sourcePath, onLoadingCallbacks);
        }
    }

    public void loadFromDiskOrUrl(String urlOrPath) {
        loadFromDiskOrUrl(urlOrPath, null);
    }

    public void loadFromDiskOrUrl(String urlOrPath, ImageLoadCompletionListener onLoadingCallbacks) {
        loadFromDiskOrUrl(0, urlOrPath, onLoadingCallbacks);
    }

    public void loadFromDiskOrUrl(int groupId, String urlOrPath,
                                  ImageLoadCompletionListener onLoadingCallbacks) {
        if (urlOrPath != null) {
            FileCacheManager.SourceType type = FileCacheManager.SourceType.Disk;
            // The "http" prefix also matches "https"; any other non-null string, including an
            // empty one, is treated as a disk path.
            if (urlOrPath.startsWith("http")) {
                type = FileCacheManager.SourceType.Net;
            }
            load(groupId, type, urlOrPath, onLoadingCallbacks);
        }
    }

    private void load(int groupId, FileCacheManager.SourceType type, String sourcePathOrUrl,
                      ImageLoadCompletionListener loadCallbacks) {
        // The same source is already shown, so the given listener receives started and completed
        // at once and is not stored.
        if (mLoadedInfo.isEqual(groupId, type, sourcePathOrUrl) && mLoadState == LoadState.Completed) {
            if (loadCallbacks != null) {
                loadCallbacks.onLoadStarted(this, mLoadedInfo.mUrl);
                loadCallbacks.onLoadCompleted(this, mLoadedInfo.mUrl);
            }
       } else if (mLoadingInfo.isEqual(groupId, type, sourcePathOrUrl) && mLoadState == LoadState.Loading) {
            if (mLoadCallbacks != loadCallbacks) {
                mLoadCallbacks = loadCallbacks;
                if (mLoadCallbacks != null) {
                    mLoadCallbacks.onLoadStarted(this, mLoadingInfo.mUrl);
                }
            }
        } else {
            // Any other source replaces the pending one: the old request is cancelled and its
            // listener dropped before the new source is recorded.
            cancelPreLoad();
            this.mLoadingInfo.mGroupId = groupId;
            this.mLoadingInfo.mType = type;
            this.mLoadingInfo.mUrl = sourcePathOrUrl;
            this.mLoadCallbacks = loadCallbacks;

            // If the view cannot show yet, the source stays recorded and a later draw, attach,
            // size or visibility change starts it.
            if (isCanLoad()) {
                mLoadState = LoadState.Loading;
                getDrawableCacheManager().loadDrawable(mLoadingInfo.mGroupId, mLoadingInfo.mType,
                        mLoadingInfo.mUrl, mFileCacheListener);
            }
        }
    }

    /**
     * Unlike pauseDownload, this also clears the pending source and listener, so nothing will
     * restart it.
     */
    private void cancelPreLoad() {
        if (mLoadingInfo.isValid()) {
            getDrawableCacheManager().unloadDrawable(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mFileCacheListener,
                    null, Integer.valueOf(0));
            this.mLoadingInfo.reset();
            mLoadCallbacks = null;
            mLoadState = LoadState.Unload;
        }
    }

    private void cancelLoadedAndSaveToLoading() {
        if (mLoadedInfo.isValid()) {
            // A different source is already pending, so it is paused and stays the one to reload;
            // otherwise the shown source is copied over to be reloaded later.
            if (mLoadingInfo.isValid()) {
                pauseDownload();
            } else {
                this.mLoadingInfo.mGroupId = mLoadedInfo.mGroupId;
                this.mLoadingInfo.mType = mLoadedInfo.mType;
                this.mLoadingInfo.mUrl = mLoadedInfo.mUrl;
            }
            super.setImageDrawable(null);
            unloadDrawable();
        }
    }

    /**
     * Returns the shown drawable and tag to the manager and clears mLoadedInfo.
     */
    private void unloadDrawable() {
        if (mLoadedInfo.isValid()) {
            getDrawableCacheManager().unloadDrawable(mLoadedInfo.mGroupId, mLoadedInfo.mType, mLoadedInfo.mUrl, mFileCacheListener,
                    mLoadedInfo.mDrawable, mLoadedInfo.mTag);
            mLoadedInfo.reset();
        }
    }

    /**
     * Keeps mLoadingInfo and mLoadCallbacks, so a later load with the same source registers it
     * again.
     */
    private void pauseDownload() {
        if (mLoadingInfo.isValid()) {
            getDrawableCacheManager().unloadDrawable(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mFileCacheListener,
                    null, Integer.valueOf(0));
            mLoadState = LoadState.Unload;
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // An image set directly replaces any cached load, so both the pending request and the
        // shown cached drawable are released.
        if (mIsInit) {
            cancelPreLoad();
            unloadDrawable();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mIsInit) {
            cancelPreLoad();
            // Setting the drawable that is already shown from the cache keeps its cache entry
            // instead of releasing it.
            if (mLoadedInfo.mDrawable != drawable) {
                unloadDrawable();
            }
        }
    }

    public void setIgnoreVisible(boolean isIgnoreVisible) {
        mIsIgnoreVisible = isIgnoreVisible;
    }

    public void setMaxConvertSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
    }

    public void setSourceScaleType(SourceScaleType sst) {
        this.mSourceScaleType = sst;
    }

    /**
     * Turns the shown image by the given degrees about the view's centre, e.g. the transpose of a
     * picture thumbnail; 0 shows it upright.
     */
    public void setRotationAngle(float angle) {
        if (mRotationAngle != angle) {
            mRotationAngle = angle;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Multiples of 360, such as 0 or 720, skip the save and rotate; 450 rotates by 90.
        if (mRotationAngle % 360 == 0) {
            super.onDraw(canvas);
        } else {
            int save = canvas.save();
            canvas.rotate(mRotationAngle, getWidth() / 2f, getHeight() / 2f);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Shows a drawable that the manager has delivered and records it as the loaded source.
     */
    private void setLoadedImageDrawable(Drawable drawable, Object tag, int loadGroupId, FileCacheManager.SourceType type, String sourcePathOrUrl) {
        super.setImageDrawable(drawable);

        // A pending request for this same source is simply forgotten; a pending request for
        // another source is cancelled with the manager.
        if (mLoadingInfo.isValid()) {
            if (mLoadingInfo.isEqual(loadGroupId, type, sourcePathOrUrl)) {
                mLoadingInfo.reset();
            } else {
                cancelPreLoad();
            }
        }
        // If the same drawable for the same source is delivered again, nothing is released;
        // otherwise the previous entry is unloaded before the new one is recorded.
        if (mLoadedInfo.mDrawable != drawable || !mLoadedInfo.isEqual(loadGroupId, type, sourcePathOrUrl)) {
            unloadDrawable();
            this.mLoadedInfo.mTag = tag;
            this.mLoadedInfo.mDrawable = drawable;
            mLoadedInfo.mGroupId = loadGroupId;
            mLoadedInfo.mType = type;
            mLoadedInfo.mUrl = sourcePathOrUrl;
        }
    }

    /**
     * These static queries go to the shared manager, so they can be used without a view instance.
     */
    public static FileCacheManager.CacheStatus getCacheStatus(String url) {
        return getDefaultDrawableCacheManager().getCacheStatus(url);
    }

    public static FileCacheManager.CacheStatus getMemCacheStatus(String url) {
        return getDefaultDrawableCacheManager().getMemCacheStatus(url);
    }

    public static FileCacheManager.CacheStatus getDiskCacheStatus(String url) {
        return getDefaultDrawableCacheManager().getDiskCacheStatus(url);
    }
    // Load, Unload }

    // Callbacks {
    protected void onMyLoadStart(int groupId, FileCacheManager.SourceType type, String source) {
        if (mLoadCallbacks != null) {
            mLoadCallbacks.onLoadStarted(ImageViewNext.this, source);
        }
    }

    protected void onMyLoading(int groupId, FileCacheManager.SourceType type, String source, int loadedSize, int totalSize) {
        if (mLoadCallbacks != null) {
            mLoadCallbacks.onLoading(ImageViewNext.this, source, loadedSize, totalSize);
        }
    }

    protected void onMyLoadCompleted(int groupId, FileCacheManager.SourceType type, String source, Drawable drawable, Object tag) {
        mLoadState = LoadState.Completed;
        // Clearing the pending source first means setLoadedImageDrawable skips its pending-request
        // branch on this path.
        mLoadingInfo.reset();
        setLoadedImageDrawable(drawable, tag, groupId, type, source);
        if (mLoadCallbacks != null) {
            // The field is cleared before the callback runs, so a load started inside the callback
            // keeps its new listener.
            ImageLoadCompletionListener temp = mLoadCallbacks;
            mLoadCallbacks = null;
            temp.onLoadCompleted(ImageViewNext.this, source);
        }
    }

    protected void onMyLoadError(int groupId, FileCacheManager.SourceType type, String source, LoadError error, Throwable e) {
        // mLoadingInfo is kept, so the next draw or visibility change while the view can show
        // issues the request again, now without a listener.
        mLoadState = LoadState.Failed;
        if (mLoadCallbacks != null) {
            ImageLoadCompletionListener temp = mLoadCallbacks;
            mLoadCallbacks = null;
            temp.onLoadError(ImageViewNext.this, source, error, e);
        }
    }
    // Callbacks }

    // Observer {
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A loaded image is released only when the window change makes the view unable to show;
        // otherwise the pending request is started or paused to match.
        if (isLoadFinish()) {
            if (!isCanShow()) {
                cancelLoadedAndSaveToLoading();
            }
        } else {
            if (isCanLoad()) {
                load(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mLoadCallbacks);
            } else {
                pauseDownload();
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes never release a loaded image; they only start or pause a pending one.
        if (!mIsInit || isLoadFinish()) {
            return;
        }

        if (isCanLoad()) {
            load(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mLoadCallbacks);
        } else {
            pauseDownload();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Size changes only matter before loading finishes, because isSizeValid gates starting a
        // request.
        if (isLoadFinish()) {
            return;
        }
        if (isCanLoad()) {
            load(mLoadingInfo.mGroupId, mLoadingInfo.mType, mLoadingInfo.mUrl, mLoadCallbacks);
        } else {
            pauseDownload();
        }
    }
    // Observer }

    public static int createGroup() {
        int ret;
        if (sRandom == null) {
            sRandom = new Random();
            sGroupIdSet = new HashSet<>();
        }
        while (true) {
            ret = sRandom.nextInt();
            // 0 is skipped because 0 is the group used by the one- and two-argument loads and by
            // reset. Values already in the set are drawn again, so each returned id is unique
            // until it is released.
            if (ret == 0) {
                continue;
            }
            if (sGroupIdSet.add(ret)) {
                break;
            }
        }
        return ret;
    }

    /**
     * Frees an id so createGroup may return it again; this does nothing before the first
     * createGroup call.
     */
    public static void releaseGroup(int groupId) {
        if (sGroupIdSet != null) {
            sGroupIdSet.remove(groupId);
        }
    }

    private enum LoadState {
        Unload,
        Loading,
        Completed,
        Failed
    }

    /**
     * Max scales the source until it covers the needed size (larger ratio), Min scales it to fit
     * inside (smaller ratio), and Source keeps a factor of 1.0.
     */
    public enum SourceScaleType {
        Max, Min, Source
    }

    // Inner class {
    private class LoadingInfo {
        protected int mGroupId;
        protected String mUrl;
        protected FileCacheManager.SourceType mType;

        /**
         * Both the url and the type are needed for a source to count; the group id may be 0.
         */
        protected boolean isValid() {
            return mUrl != null && mType != null;
        }

        protected void reset() {
            mGroupId = 0;
            mType = null;
            mUrl = null;
        }

        /**
         * Compares the group and type by identity and the urls with null-safe equals, so two null
         * urls match.
         */
        protected boolean isEqual(int groupId, FileCacheManager.SourceType type, String source) {
            boolean ret = false;
            if (mGroupId == groupId && mType == type) {
                if ((mUrl == null && source == null) || (mUrl != null && source != null && mUrl.equals(source))) {
                    ret = true;
                }
            }
            return ret;
        }
    }

    private class LoadedInfo extends LoadingInfo {
        private Drawable mDrawable;
        private Object mTag;

        @Override
        protected boolean isValid() {
            // A loaded entry also needs its drawable and tag, so a half-filled mLoadedInfo is
            // treated as nothing shown.
            return super.isValid() && mDrawable != null && mTag != null;
        }

        @Override
        protected void reset() {
            super.reset();
            mDrawable = null;
            mTag = null;
        }
    }

    /**
     * Forwards manager events to the view's onMy* methods and tells the manager what scale factor
     * to decode at.
     */
    private class FileCacheListener extends BaseDrawableCacheManager.LoadListener {
        @Override
        public void onLoadStarted(int groupId, FileCacheManager.SourceType type, String source) {
            onMyLoadStart(groupId, type, source);
        }

        @Override
        public void onLoading(int groupId, FileCacheManager.SourceType type, String source, int loadedSize, int totalSize) {
            onMyLoading(groupId, type, source, loadedSize, totalSize);
        }

        @Override
        public void onLoadCompleted(int groupId, FileCacheManager.SourceType type, String source, Drawable drawable, Object tag) {
            onMyLoadCompleted(groupId, type, source, drawable, tag);
        }

        @Override
        public void onLoadError(int groupId, FileCacheManager.SourceType type, String source, LoadError error, Throwable e) {
            onMyLoadError(groupId, type, source, error, e);
        }

        @Override
        public double convertToNeedSize(int sourceWidth, int sourceHeight) {
            double ret = 1.0;
            // A factor of 1.0 means no scaling; it is also returned for a zero source dimension,
            // which avoids dividing by zero.
            if (mSourceScaleType == SourceScaleType.Source || sourceWidth == 0 || sourceHeight == 0) {
                return ret;
            }

            // The needed size per dimension follows mMaxWidth/mMaxHeight: a positive value is used
            // as is, 0 means the source size (a ratio of 1), and a negative value means the view
            // size.
            int needW = getWidth();
            if (mMaxWidth > 0) {
                needW = mMaxWidth;
            } else if (mMaxWidth == 0) {
                needW = sourceWidth;
            }
            int needH = getHeight();
            if (mMaxHeight > 0) {
                needH = mMaxHeight;
            } else if (mMaxHeight == 0) {
                needH = sourceHeight;
            }

            double rw = needW / (double)sourceWidth;
            double rh = needH / (double)sourceHeight;
            // For example, with a 200x100 view, a 400x400 source and no bounds, rw = 0.5 and rh =
            // 0.25, so Min gives 0.25 and Max gives 0.5.
            ret = mSourceScaleType == SourceScaleType.Max ? Math.max(rh, rw) : Math.min(rh, rw);
            return ret;
        }
    }

    /**
     * All callbacks are empty, so a subclass overrides only the ones it needs; onFirstAttach fires
     * once, before the first onAttach.
     */
    public static class OnAttachListener {
        public void onFirstAttach(ImageViewNext imageViewNext) {}
        public void onAttach(ImageViewNext imageViewNext) {}
        public void onDetach(ImageViewNext imageViewNext) {}
    }
    // Inner class }

    public interface ImageLoadCompletionListener {
        /**
         * Called at most once per request. Loading a source that is already shown calls
         * onLoadStarted and then this at once.
         */
        void onLoadCompleted(ImageViewNext imageViewNext, String sourcePathOrUrl);
        void onLoadError(ImageViewNext imageViewNext, String sourcePathOrUrl, LoadError error, Throwable e);
        void onLoadStarted(ImageViewNext imageViewNext, String sourcePathOrUrl);
        void onLoading(ImageViewNext imageViewNext, String sourcePathOrUrl, int loadedSize, int totalSize);
    }
}
