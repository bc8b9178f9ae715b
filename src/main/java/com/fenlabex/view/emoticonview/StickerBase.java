/*
 * Shows a full-screen popup with one sticker's details over an activity, and handles sending and
 * collecting that sticker. openPopupwin inflates the detail layout, sizes the big image on wide
 * screens, wires the close, send and collect buttons, starts both image loads and shows the popup.
 * What Send does depends on the source read from EmoticonManager in onCreate. From chat it returns
 * the sticker as a result; from settings it starts a chat picker and finishes once
 * onActivityResult sees success. Collect toggles are announced to other screens through
 * sendBroadcast. onCreate must run before openPopupwin, because the popup is inflated with
 * listContainer.
 */
package com.fenlabex.view.emoticonview;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlabex.baseinfo.EmoticonBean;
import com.fenlabex.constant.Constant;
import com.fenlabex.utils.BroadcastCenter;
import com.fenlabex.utils.BroadcastId;
import com.fenlabex.utils.EmoticonManager;
import com.fenlabex.view.DialogBuilder;
import com.fenlabex.view.R;
import com.fenlabex.view.activity.ChatListForSendOpenStickerActivity;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.global.context.helper.GlobalContextHelper;

import net.frakbot.imageviewex.ImageViewNext;
import net.frakbot.imageviewex.LoadError;

public abstract class StickerBase extends DigiBaseActivity {
    protected LayoutInflater listContainer;

    /**
     * Read once in onCreate. Unknow matches no case in the send switch, so for that source Send
     * only records the sticker as recent.
     */
    private StickerSource source;
    private ImageViewNext imageView_small = null;
    private ImageViewNext imageView_big = null;
    protected ProgressBar sticker_progressBar = null;
    private TextView urlView = null;
    private Button closeButton = null;
    private Button sendButton = null;
    private Button collectButton = null;
    protected PopupWindow popupWindow;
    /**
     * The ordinal is used as the request code, so SendSticker is request code 1.
     */
    public enum StickerRequestCode
    {
        None,
        SendSticker
    }


    public enum StickerSource
    {
        Unknow,
        Chat,
        Setting
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listContainer = LayoutInflater.from(this);
        source = EmoticonManager.getInstace().getSource();
    }


    /**
     * No layout of its own; subclasses override this, as StickerFavorites does.
     */
    @Override
    protected int getContentViewLayout() {
        return 0;
    }


    /**
     * Returns at once while a popup is showing, so only one detail view exists at a time. Each
     * call inflates fresh views and replaces the view fields.
     */
    protected void openPopupwin(EmoticonBean bean){
        if(popupWindow != null && popupWindow.isShowing()){
            return;
        }
        int width = GlobalContextHelper.getSingleton().getScreenWidth();
        final ViewGroup menuView = (ViewGroup) listContainer.inflate(R.layout.sticker_detail, null, true);
        imageView_small = (ImageViewNext) menuView.findViewById(R.id.sticker_image_small);
        imageView_big = (ImageViewNext) menuView.findViewById(R.id.sticker_image_big);
        // The big image is resized only on screens wider than 800 pixels, keeping the sticker's
        // aspect ratio. Example: a 1080 screen gives width 540; a 200x150 sticker gives height 540
        // * 0.75 = 405. Narrower screens keep the size from the layout.
        if ( width > 800 ) {
            float act_width= bean.getSticker_width();
            float act_heigh = bean.getSticker_height();
            int temp_width = width/2;//以屏幕宽度的一半为基准按比例缩放
            int temp_height = (int)(temp_width * (act_heigh/act_width));
            FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams(temp_width,temp_height);
            lytp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            imageView_big.setLayoutParams(lytp);
        }
        sticker_progressBar = (ProgressBar) menuView.findViewById(R.id.head_progressBar);
        urlView = (TextView) menuView.findViewById(R.id.orginal_url);
        closeButton = (Button) menuView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        sendButton = (Button) menuView.findViewById(R.id.send_button);
        // The bean rides on the button's tag so the listener reads it back from the clicked view.
        sendButton.setTag(bean);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmoticonBean bean = (EmoticonBean)v.getTag();
                EmoticonManager.getInstace().addRecentSticker(bean);
                // Chat returns the sticker with result code 10006, the code StickerFavorites
                // passes on to its own caller. Setting opens the chat picker with request code
                // SendSticker.
                switch (source){
                    case Chat:
                    {
                        Intent intent = new Intent();
                        intent.putExtra("SendSticker", (EmoticonBean)v.getTag());
                        setResult(10006, intent);
                        finish();
                    }
                    break;

                    case Setting:
                    {
                        Intent intent = new Intent(getBaseContext(),ChatListForSendOpenStickerActivity.class);
                        intent.putExtra(ChatListForSendOpenStickerActivity.IntentParam.StickerInfo.name(),(EmoticonBean)v.getTag());
                        startActivityForResult(intent,StickerRequestCode.SendSticker.ordinal());
                    }
                    break;
                }
            }
        });
        collectButton = (Button) menuView.findViewById(R.id.collect_button);
        // The collected state is kept as a Boolean tag under tag_sticker_id. Each click flips that
        // tag instead of asking EmoticonManager again.
        boolean isExist = EmoticonManager.getInstace().isCollected(bean);
        if ( isExist) {
            collectButton.setBackgroundResource(R.drawable.ico_btn_collect_pressed);
        } else {
            collectButton.setBackgroundResource(R.drawable.ico_btn_collect);
        }
        collectButton.setTag(bean);
        collectButton.setTag(R.id.tag_sticker_id, isExist);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmoticonBean bean = (EmoticonBean) v.getTag();
                // Inverts the stored state: a collected sticker is removed on click, and an
                // uncollected one is added.
                boolean isAdd = !((Boolean)v.getTag(R.id.tag_sticker_id));
                if ( isAdd) {
                    v.setBackgroundResource(R.drawable.ico_btn_collect_pressed);
                } else {
                    v.setBackgroundResource(R.drawable.ico_btn_collect);
                }
                v.setTag(R.id.tag_sticker_id, isAdd);

                if ( bean != null )
                {
                    if(isAdd){
                        // The type is set to StickerCollect only when adding. The confirmation
                        // toast is also shown only on add.
                        bean.setType(Constant.EmocType.StickerCollect.name());
                        EmoticonManager.getInstace().addCollectSticker(bean);
                        DialogBuilder.showCenterImageToast(getString(R.string.added), R.drawable.ico_done);
                    }else{
                        EmoticonManager.getInstace().delCollectSticker(bean);
                    }
                    EmoticonManager.getInstace().setCollectNewsTip(isAdd);
                    // Both add and removal are broadcast, with isAdd carrying the direction.
                    sendBroadcast(Constant.EmocType.StickerCollect.name(), isAdd);
                    
                }
            }
        });

        String big_url = bean.getBigUrl();
        String small_url = bean.getSmallUrl();
        ImageViewNext.ImageLoadCompletionListener imageCallBack = new ImageViewNext.ImageLoadCompletionListener() {

            @Override
            public void onLoading(ImageViewNext view, String url, int loadedLen, int totalLen) {
                // 按已加载字节占总字节的百分比更新进度
                int nProcess = (int) ((float) loadedLen / (float) totalLen * 100 + 0.5);
                // Rounds to the nearest percent by adding 0.5 before truncating. Example: 30 of
                // 120 bytes gives 25.0 + 0.5, which becomes 25; 1 of 3 gives 33.33 + 0.5, which
                // becomes 33.
                setLoadProgress(nProcess);
                Log.d("ImageLoadCompletionListener", "onLoading");
            }

            @Override
            public void onLoadStarted(ImageViewNext view, String url) {
                Log.d("ImageLoadCompletionListener", "onLoadStarted");
            }

            @Override
            public void onLoadError(ImageViewNext view, String url, LoadError error, Throwable fail) {
                Log.d("ImageLoadCompletionListener", "onLoadError");
                // Hides the big image and the progress bar but leaves the small image visible.
                imageView_big.setVisibility(View.GONE);
                sticker_progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onLoadCompleted(ImageViewNext view, String url) {
                Log.d("ImageLoadCompletionListener", "onLoadCompleted");
                // Once the big image has loaded, the small preview is hidden so only the big one
                // shows.
                imageView_small.setVisibility(View.GONE);
                sticker_progressBar.setVisibility(View.GONE);
            }
        };

        // The small image loads without a callback, so only the big image drives the progress bar
        // and visibility changes.
        imageView_small.loadFromDiskOrUrl(small_url, null);
        imageView_big.loadFromDiskOrUrl(big_url, imageCallBack);
        String mUrl = bean.getOri_url();
        // One span covers the whole original URL, from 0 to its length, so tapping anywhere in it
        // opens the address with ACTION_VIEW.
        SpannableString sp = new SpannableString(mUrl);
        MyURLSpan myURLSpan= new MyURLSpan(mUrl);
        sp.setSpan(myURLSpan,0,mUrl.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        urlView.setText(sp);
        //存在URL点击跳转功能
        urlView.setMovementMethod(LinkMovementMethod.getInstance());
        // Full-screen and focusable (the fourth argument), with a transparent background from
        // color 0.
        popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // Anchored on R.id.wel_fb, so the subclass's layout needs a view with that id.
        popupWindow.showAtLocation(findViewById(R.id.wel_fb), Gravity.CENTER, 0, 0);
        popupWindow.update();
    }

    /**
     * Uses the progress bar found by openPopupwin, so it applies to the popup currently built.
     */
    public void setLoadProgress(int progress){
        sticker_progressBar.setProgress(progress);
    }
    /**
     * Draws the link in the paint's link color without an underline.
     */
    private class MyURLSpan extends ClickableSpan{
        private String mUrl;

        MyURLSpan(String url){
            mUrl = url;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(intent);
        }
    }

    /**
     * The type and the add flag are nested under the key "bundle" inside the payload sent as
     * StickerBroadcast.
     */
    protected void sendBroadcast(String type, boolean isAddDel)
    {
        Bundle bundle = new Bundle();

        bundle.putString("type", type);
        bundle.putBoolean("isAddDel", isAddDel);

        Bundle feedback = new Bundle();
        feedback.putBundle("bundle", bundle);
        BroadcastCenter.getInstance().send(BroadcastId.StickerBroadcast, feedback);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only when the picker started for SendSticker reports the Success ordinal,
        // closing the sticker screen after a send from settings.
        if (requestCode == StickerRequestCode.SendSticker.ordinal() && resultCode == ChatListForSendOpenStickerActivity.ResultCode.Success.ordinal()) {
            finish();
        }
    }
}
