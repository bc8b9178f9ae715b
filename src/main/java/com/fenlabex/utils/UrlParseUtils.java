/*
 * Loads a URL in an offscreen WebView to collect the page title and touch-icon data, and reports
 * them through CallBack. getUrlInfo sets up the view with JavaScript on and network images
 * blocked. It shares one Result between a WebViewClient, a WebChromeClient and a JsObject exposed
 * to page script as "app_native". Titles are stored as they arrive. After each page load the asset
 * script is injected, and its call to app_native.onReceivedTouchIcons stores the JSON, fires
 * onFinish and destroys the view. A load error fires onError and destroys the view instead.
 */
package com.fenlabex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UrlParseUtils {
    private static final String LOGTAG = UrlParseUtils.class.getName();

    /**
     * The same Result instance is passed to every call, so each callback sees all fields filled so
     * far. onReceiveTitle can fire several times before onFinish.
     */
    public interface CallBack {
        void onError();
        void onReceiveTitle(Result result);
        void onFinish(Result result);
    }

    /**
     * Only this class writes these fields. Both stay null until the matching WebView or script
     * callback runs.
     */
    public static class Result {
        private String mTitle;
        private String mIconJson;

        public String getIconJson() {
            return mIconJson;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * getUrlInfo fills all three fields before the object is registered with the view.
     */
    private static class JsObject {
        private CallBack callBack;
        private Result result;
        private WebView webView;

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onReceivedTouchIcons(String url, String json) {
            // JavaScript bridge methods run on a WebView background thread, not the UI thread, so
            // onFinish is called on that thread too.
            result.mIconJson = json;
            callBack.onFinish(result);
            // The offscreen view is done with: it is destroyed on the UI thread, which frees its
            // context.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.destroy();
                }
            });
        }
    }

    /**
     * Creates and drives a WebView, so it must be called on the UI thread. It returns at once, and
     * results arrive only through callBack.
     */
    public static void getUrlInfo(final Context context, String url, final CallBack callBack) {
        final Result result = new Result();
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // inject the touch icon script, which reports back through app_native
                String touchIconJsCode = getTouchIconJsCode(context);
                // Runs each time a page finishes loading, so the script can run more than once
                // before the first onFinish destroys the view.
                view.loadUrl("javascript:" + touchIconJsCode);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The view is destroyed, so no other callback follows onError.
                callBack.onError();
                view.destroy();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String receiveTitle) {
                super.onReceivedTitle(view, receiveTitle);
                // Overwritten on every title event, so the Result holds the latest title.
                result.mTitle = receiveTitle;
                callBack.onReceiveTitle(result);
            }
        });
        // The bridge object holds the same Result and the view so it can complete the Result and
        // destroy the view.
        JsObject obj = new JsObject();
        obj.callBack = callBack;
        obj.result = result;
        obj.webView = webView;
        webView.addJavascriptInterface(obj, "app_native");
        webView.loadUrl(url);
    }

    /**
     * Joins the asset's lines with no separator, so the injected code is one line. If the asset is
     * missing or fails to read, it returns whatever was read, and the page then gets only the
     * "javascript:" prefix plus that text.
     */
    private static String getTouchIconJsCode(Context context) {
        StringBuilder total = new StringBuilder();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("touchicon.js");
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferReader.readLine()) != null) {
                total.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return total.toString();
    }
}
