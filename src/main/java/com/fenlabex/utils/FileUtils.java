package com.fenlabex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public class FileUtils {

    private static final String TAG = "FileUtils";

    public static final boolean copyFile(String sourceUrl, String targetPath) {
        boolean result = false;
        if (null != sourceUrl) {
            sourceUrl = sourceUrl.trim();
            if (sourceUrl.startsWith("/")) {
                result = copyFileFromDiskToDisk(sourceUrl, targetPath);
            } else if ((sourceUrl.startsWith("http://")) || (sourceUrl.startsWith("https://"))
                    || (sourceUrl.startsWith("ftp://"))) {
                result = copyFileFromUrlToDisk(sourceUrl, targetPath);
            } else {
                LogUtility.error(TAG, "unsupported copy operation. sourceUrl = " + sourceUrl + ", targetPath = "
                        + targetPath);
            }

        }
        return result;
    }

    public static final boolean copyFileFromDiskToDisk(String sourcePath, String targetFilePath) {
        boolean result = false;
        if ((null != sourcePath) && (null != targetFilePath)) {
            File targetFile = new File(targetFilePath);
            if (!targetFile.exists()) {
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }

            FileInputStream fileis = null;
            FileOutputStream fileos = null;
            FileChannel in = null;
            FileChannel out = null;
            try {
                fileis = new FileInputStream(sourcePath);
                in = fileis.getChannel();

                fileos = new FileOutputStream(targetFilePath);
                out = fileos.getChannel();

                long bytes = out.transferFrom(in, 0L, in.size());

                if (bytes == in.size()) {
                    result = true;
                }
            } catch (IOException ex) {
                LogUtility.debug(TAG, ex.getMessage());
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LogUtility.debug(TAG, ex.getMessage());
                    }
                }
                if (null != fileis) {
                    try {
                        fileis.close();
                    } catch (IOException ex) {
                        LogUtility.debug(TAG, ex.getMessage());
                    }
                }
                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                        LogUtility.debug(TAG, ex.getMessage());
                    }
                }
                if (null != fileos) {
                    try {
                        fileos.close();
                    } catch (IOException ex) {
                        LogUtility.debug(TAG, ex.getMessage());
                    }
                }

            }
        }
        return result;
    }

    public static final boolean copyFileFromUrlToDisk(String sourceUrl, String targetFilePath) {
        boolean result = false;

        if ((null != sourceUrl) && (null != targetFilePath)) {
            File targetFile = new File(targetFilePath);
            if (!targetFile.exists()) {
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                URL url = new URL(sourceUrl);
                URLConnection connection = null;
                try {
                    connection = url.openConnection();
                } catch (IOException e) {
                    LogUtility.debug(TAG, e.getMessage());
                }

                if (connection != null) {
                    connection.setReadTimeout(20000);

                    is = connection.getInputStream();

                    os = new FileOutputStream(targetFilePath);
                    int c;
                    while (true) {
                        if (-1 == (c = is.read())) {
                            break;
                        }

                        os.write(c);
                    }
                    result = true;
                }
            } catch (IOException e) {
                LogUtility.debug(TAG, e.getMessage());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtility.debug(TAG, e.getMessage());
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        LogUtility.debug(TAG, e.getMessage());
                    }
                }
            }
        }
        return result;
    }

}
