package net.frakbot.imageviewex;

import android.graphics.drawable.Drawable;

import net.frakbot.imageviewex.FileCacheManager.CacheStatus;
import net.frakbot.imageviewex.FileCacheManager.SourceType;

/**
 * Base for drawable loaders. The single-path overloads infer the source type from the path and use
 * group 0. Subclasses supply the grouped forms and the cache status queries.
 */
public abstract class BaseDrawableCacheManager {

    /**
     * Every callback has an empty body, so a subclass overrides only the events it cares about.
     */
    public static abstract class LoadListener {

        /**
         *
         * @param groupId 组Id
         * @param sourceType 资源类型
         * @param sourcePath 资源路径
         */
        public void onLoadStarted(int groupId, SourceType sourceType, String sourcePath) {

        }

        public void onLoading(int groupId, SourceType sourceType, String sourcePath, int loadedSize, int totalSize) {

        }

        /**
         *
         * @param groupId 组Id
         * @param sourceType 资源类型
         * @param sourcePath 资源路径
         * @param drawable 获取的Drawble
         * @param tag 回调使用的标签
         */
        public void onLoadCompleted(int groupId, SourceType sourceType, String sourcePath, Drawable drawable, Object tag) {

        }

        /**
         *
         * @param groupId 组Id
         * @param sourceType 资源类型
         * @param sourcePath 资源路径
         * @param loadError 错误
         * @param e 错误异常
         */
        public void onLoadError(int groupId, SourceType sourceType, String sourcePath, LoadError loadError, Throwable e) {

        }

        /**
         * 把图片资源尺寸转换为目标尺寸
         *
         * @param width 原始宽度
         * @param height 原始高度
         * @return
         */
        public double convertToNeedSize(int width, int height) {
            // The default result is 1 whatever the source size; override it to return another
            // value for a given width and height.
            return 1;
        }

    }

    /**
     * GIF support starts enabled. This class only stores the flag; subclasses decide how to use
     * it.
     */
    private boolean mIsEnableGif = true;

    public boolean isEnableGif() {
        return mIsEnableGif;
    }

    public void enableGif(boolean isEnable) {
        this.mIsEnableGif = isEnable;
    }

    /**
     * 加载Drawable
     *
     * @param sourcePath 路径：网络或硬盘
     * @param listener 监听器
     */
    public void loadDrawable(String sourcePath, LoadListener listener) {
        // A null path gives a null source type, which is passed on to the subclass unchanged.
        loadDrawable(0, FileCacheManager.getSourceType(sourcePath), sourcePath, listener);
    }

    /**
     * 加载Drawable
     *
     * @param groupId 组Id
     * @param sourceType 资源类型
     * @param sourcePath 资源路径
     * @param listener 监听器
     */
    public abstract void loadDrawable(int groupId, SourceType sourceType, String sourcePath, LoadListener listener);

    /**
     * 停止并卸载Drawable
     *
     * @param sourcePath 资源路径
     * @param loadListener
     * @param drawable Drawble
     * @param tag 回调使用的标签
     */
    public void unloadDrawable(String sourcePath, LoadListener loadListener, Drawable drawable, Object tag) {
        // Uses the same group 0 and inferred type as the loadDrawable shortcut, so an unload finds
        // the load it belongs to.
        unloadDrawable(0, FileCacheManager.getSourceType(sourcePath), sourcePath, loadListener, drawable, tag);
    }

    /**
     * 停止并卸载Drawable
     *
     * @param groupId 组Id
     * @param sourceType 资源类型
     * @param sourcePath 资源路径
     * @param sLoadListener
     * @param drawable Drawble
     * @param tag 回调使用的标签
     */
    public abstract void unloadDrawable(int groupId, SourceType sourceType, String sourcePath, LoadListener sLoadListener, Drawable drawable, Object tag);

    /**
     * 获取图片在磁盘和内存中的缓存状态
     *
     * @param sourcePath
     * @return
     */
    public abstract CacheStatus getCacheStatus(String sourcePath);

    /**
     * 获取图片在磁盘和内存中的缓存状态
     *
     * @param groupId
     * @param sourceType
     * @param sourcePath
     * @return
     */
    public abstract CacheStatus getCacheStatus(int groupId, SourceType sourceType, String sourcePath);

    /**
     * 获取图片在磁盘中的缓存状态
     *
     * @param sourcePath
     * @return
     */
    public abstract CacheStatus getDiskCacheStatus(String sourcePath);

    /**
     * 获取图片在内存中的缓存状态
     *
     * @param sourcePath
     * @return
     */
    public abstract CacheStatus getMemCacheStatus(String sourcePath);

    /**
     * 获取图片在内存中的缓存状态
     *
     * @param groupId
     * @param sourceType
     * @param sourcePath
     * @return
     */
    public abstract CacheStatus getMemCacheStatus(int groupId, SourceType sourceType, String sourcePath);

    public abstract FileCacheManager getFileCacheManager();

}
