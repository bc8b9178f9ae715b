/*
 * Shows a call-out help web page in a WebView and offers its link through an overflow menu.
 * onCreate builds the page address from the host. It also builds a shareable copy that carries the
 * user id and app language. The WebView is set up without caches, and a progress dialog is shown
 * that the page's finish or error callback removes. The page title becomes the action bar title.
 * The action-bar item opens a popup menu whose entries copy the shareable link, open it in a
 * browser, or share it.
 */
package com.fenlabex.callout;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.SysConfigManager;
import com.fenlabex.utils.AVC;
import com.fenlabex.videoalbum.service.VideoAlbumManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.DigiBaseActivity;

public class CallOutHelpActivity extends DigiBaseActivity {
    /**
     * Menu item id of the action-bar entry added in onCreateOptionsMenu.
     */
    private int OVERFLOW_ITEM_ID = 1;
    WebView mWebView;
    /**
     * Page address with uid and lan query parameters; the copy, open and share menu entries use
     * it.
     */
    String mUrl2;
    private Dialog progressDlg;
    private ImageView mOverflowView;

    @Override
    public int getContentViewLayout() {
        return R.layout.call_out_help_layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mUrl = AVC.getHost() + "/callOut";
        mUrl2 = mUrl + "?uid=" + LoginInfo.getSingleton().getId() + "&lan=" + SysConfigManager.getAppLanguage();
        mWebView = (WebView) findViewById(R.id.webview);
        // The cache is cleared, and app cache, database and cache mode are all turned off, so each
        // visit fetches the page from the network.
        mWebView.clearCache(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setDatabaseEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked while the page loads; onPageFinished turns them back on.
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String receiveTitle) {
                super.onReceivedTitle(view, receiveTitle);
                getSupportActionBar().setTitle(receiveTitle);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.getSettings().setBlockNetworkImage(false);
                // Both this callback and onReceivedError remove the dialog. removeProgressDlg
                // nulls the field, so whichever runs second does nothing.
                removeProgressDlg();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                removeProgressDlg();
            }
        });

        // Created before loadUrl so the dialog is already up while the page loads.
        createProgressDialog();
        mWebView.loadUrl(mUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that building the menu again does not add the entry twice.
        menu.clear();

        SupportMenuItem mOverflowMenuItem = (SupportMenuItem) menu.add(0, OVERFLOW_ITEM_ID, 0, null);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the item in the action bar, where its
        // custom view takes the clicks.
        mOverflowMenuItem.setShowAsAction(2);
        mOverflowMenuItem.setActionView(R.layout.call_out_help_action_item_layout);
        mOverflowView = (ImageView) mOverflowMenuItem.getActionView().findViewById(R.id.share);
        mOverflowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overflow();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void overflow() {
        VideoAlbumManager.getInstance().getUploadState();
        PopupMenu popup = new PopupMenu(this, mOverflowView);
        popup.inflate(R.menu.call_out_help_overflow_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.copy) {
                    // Above API level 11 the android.content clipboard service is used; otherwise
                    // it falls back to android.text.ClipboardManager.
                    if (Build.VERSION.SDK_INT > 11) {
                        ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setText(mUrl2);
                    } else {
                        android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setText(mUrl2);
                    }
                } else if (item.getItemId() == R.id.open_in_browser) {
                    Uri uri = Uri.parse(mUrl2);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else if (item.getItemId() == R.id.share) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, mUrl2);
                    startActivity(intent);
                }
                // Returns true for every item, including ids not matched above.
                return true;
            }
        });
    }

    @Override
    public boolean enableSwipeGesture() {
        return false;
    }

    private void createProgressDialog() {
        // Only one dialog is kept; a call while one already exists does nothing.
        if (progressDlg == null) {
            progressDlg = DialogBuilder.showProgress(this, getString(R.string.app_tip),
                    getString(R.string.login_logining), true, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog removes it and also calls
                            // cancelAllLoginAndRegister on LoginInfo.
                            removeProgressDlg();
                            LoginInfo.getSingleton().cancelAllLoginAndRegister();
                        }
                    });
        }
    }

    private void removeProgressDlg() {
        if (progressDlg != null) {
            // Any exception from dismiss is ignored, and in that case the field keeps its
            // reference.
            try {
                progressDlg.dismiss();
                progressDlg = null;
            } catch (Exception e) {
            }
        }

    }
}
