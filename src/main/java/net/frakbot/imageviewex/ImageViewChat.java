/*
 * Shows a chat image by loading a small preview first and the full image afterwards. If the big
 * image is already cached on disk, it loads straight away. Otherwise the small image loads, and
 * the big one follows whether the small one succeeds or fails. The caller's listener sees a single
 * start event, reported with the big URL.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.util.AttributeSet;

public class ImageViewChat extends ImageViewNext {

    private String mBigImageUrl;
    private ImageLoadCompletionListener mBigImageListener;

    public ImageViewChat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadChatImage(final String smallImageUrl,
                              final String bigImageUrl,
                              ImageLoadCompletionListener imageLoadCompltionListener) {

        // Stored in fields because the small-image listener reads them later to chain the big
        // load.
        mBigImageListener = imageLoadCompltionListener;
        mBigImageUrl = bigImageUrl;
        FileCacheManager.CacheStatus bigImageStatus =  getCacheStatus(bigImageUrl);
        if(bigImageStatus == FileCacheManager.CacheStatus.Loaded) {
            loadFromDiskOrUrl(mBigImageUrl, mBigImageListener);
        } else {
            // 大图未下载或下载过程中
            loadFromDiskOrUrl(smallImageUrl, mSmallImageListener);
        }
    }

    @Override
    protected void onMyLoadStart(int uuid, FileCacheManager.SourceType srcType, String srcDes) {
        // Start handling for the big URL is skipped here, because the caller's listener already
        // got onLoadStarted when the small image began.
        if(srcDes.equals(mBigImageUrl)) {
            return;
        }
        super.onMyLoadStart(uuid, srcType, srcDes);
    }

    /**
     * Bridges the small load to the big one; its progress events are not forwarded.
     */
    private ImageLoadCompletionListener mSmallImageListener = new ImageLoadCompletionListener() {
        @Override
        public void onLoadStarted(ImageViewNext view, String src) {
            if(mBigImageListener != null) {
                mBigImageListener.onLoadStarted(view, mBigImageUrl);
            }
        }

        @Override
        public void onLoading(ImageViewNext imageViewNext, String ready, int i, int contentLength) {

        }

        @Override
        public void onLoadError(ImageViewNext view, String src, LoadError error, Throwable e) {
            // 加载小图失败继续加载大图
            startLoadBigImage();
        }

        @Override
        public void onLoadCompleted(ImageViewNext view, String src) {
            // 加载大图
            startLoadBigImage();
        }

        private void startLoadBigImage() {
            loadFromDiskOrUrl(mBigImageUrl, mBigImageListener);
        }
    };
}
