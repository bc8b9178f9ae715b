/*
 * Lists the reasons a load can fail, as passed to onLoadError.
 */
package net.frakbot.imageviewex;

public enum LoadError {
    SourceInvalid,
    CreateDrawableFailed,
    CreateResourceFailed,
    LoadCacheFailed,
    LoadUrlFailed,
    LoadDiskFailed,
    LoadAssetFailed,
}
