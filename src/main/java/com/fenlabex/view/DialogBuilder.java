/*
 * Builds and shows the app's dialogs and toasts through static helpers. One group fills a styled
 * menu Dialog, whose ListView gets a MenuListViewAdapter and hands clicks to a
 * MenuDialogClickListenerWrapper together with the dialog and the callback. A second group wraps
 * AlertDialog.Builder for one- and two-button alerts; most of them return null instead of showing
 * when the Activity is finishing. A third group shows progress dialogs whose animation starts
 * after a short delay, and toasts that reuse static Toast fields so a new message replaces the old
 * one. The photo-source menus at the end are built on the menu helpers and turn a selected row
 * into a camera or album call.
 */
package com.fenlabex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlabex.ui.UIVisibilityManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.adapter.MenuListViewAdapter;
import com.global.context.helper.GlobalContextHelper;
import com.zalvano.spycamera.SpyCamActivity;

import java.util.ArrayList;
import java.util.List;

public class DialogBuilder {

    /**
     * Holds the last dialog shown by alert(Context, String, String), so the next call to that
     * overload can hide it before building a new one; no other method reads it.
     */
    private static AlertDialog localAlertDialog=null;

    /**
     * One static Toast per placement (centered text, image, bottom text); each show method cancels
     * the toast in its own field before replacing it, so rapid calls swap messages instead of
     * queuing them.
     */
    private static Toast toastCenter;
    private static Toast toastImage;
    private static Toast toastBottom;

    /**
     * Shows a bottom menu built from item labels plus an index list, both passed straight to the
     * adapter, and returns the Dialog already showing so the caller can dismiss it. Accepts any
     * Context, unlike the Activity-only overloads.
     */
    static public Dialog show(Context context, String title,
                              String[] arrayOfStr, final int indexList[], IMenuDialogSelectedCallBack callBack, DialogInterface.OnCancelListener cancelListener) {
        String titleString=title;
        String cancelString=context.getString(R.string.common_cancel);

        // Each call builds a new Dialog with the digidialog style; nothing is cached between
        // calls.
        Dialog localDialog = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(
                R.layout.alert_dialog_menu_layout, null);
        localLinearLayout.setMinimumWidth(10000);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.content_list);
        localListView.setAdapter(new MenuListViewAdapter(context, titleString, cancelString, arrayOfStr, indexList));
        localListView.setDividerHeight(0);
        // This overload gives the click wrapper an empty title, while the other menu overloads
        // pass the real title string.
        localListView.setOnItemClickListener(new MenuDialogClickListenerWrapper("", callBack, localDialog, localListView));
        // The window attributes are read, changed in place and then handed back through
        // onWindowAttributesChanged, so the new position and gravity reach the window before the
        // content is set and the dialog is shown.
        WindowManager.LayoutParams localLayoutParams = localDialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = -1000;
        localLayoutParams.gravity = 80;
        localDialog.onWindowAttributesChanged(localLayoutParams);
        // A touch outside the dialog cancels it, and cancelling runs cancelListener when one was
        // given.
        localDialog.setCanceledOnTouchOutside(true);

        // With a null cancelListener no listener is set, so cancelling closes the menu without
        // telling the caller.
        if (cancelListener != null) {
            localDialog.setOnCancelListener(cancelListener);
        }
        localDialog.setContentView(localLinearLayout);
        localDialog.show();
        return localDialog;
    }

    /**
     * Same menu as above, but the adapter gets a blueLabel and an isBlueFirst flag instead of an
     * index list, and the click wrapper gets the title string.
     */
    static public Dialog show(Activity context, String title,
                              String[] arrayOfStr, String blueLabel, boolean isBlueFirst,
                              IMenuDialogSelectedCallBack callBack, DialogInterface.OnCancelListener cancelListener){
        String titleString=title;
        String cancelString=context.getString(R.string.common_cancel);

        Dialog localDialog = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) ((Activity) context).getSystemService("layout_inflater")).inflate(
                R.layout.alert_dialog_menu_layout, null);
        localLinearLayout.setMinimumWidth(10000);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.content_list);
        localListView.setAdapter(new MenuListViewAdapter(context, titleString, arrayOfStr, blueLabel, isBlueFirst, cancelString));
        localListView.setDividerHeight(0);
        localListView.setOnItemClickListener(new MenuDialogClickListenerWrapper(titleString, callBack, localDialog, localListView));
        WindowManager.LayoutParams localLayoutParams = localDialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = -1000;
        localLayoutParams.gravity = 80;
        localDialog.onWindowAttributesChanged(localLayoutParams);
        localDialog.setCanceledOnTouchOutside(true);

        if (cancelListener != null) {
            localDialog.setOnCancelListener(cancelListener);
        }
        localDialog.setContentView(localLinearLayout);
        localDialog.show();
        return localDialog;

    }

    /**
     * Builds a menu from DialogButtonInfo entries, each holding its own label and callback, so the
     * caller does not have to switch on the selected index. An empty list gives a menu with no
     * items; a null list throws in the for loop.
     */
    static public Dialog show(Activity context, String titleString, List<DialogButtonInfo> paramsInfo, String blueLabel, boolean isBlueFirst, DialogInterface.OnCancelListener cancelListener) {
        String cancelString = context.getString(R.string.common_cancel);

        Dialog localDialog = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) ((Activity) context).getSystemService("layout_inflater")).inflate(
                R.layout.alert_dialog_menu_layout, null);
        localLinearLayout.setMinimumWidth(10000);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.content_list);

        ArrayList<String> strList = new ArrayList<String>();
        SelectedCallBack callBacks = new SelectedCallBack();
        // The label list and callBacks.mCallBackList are filled in the same order, so item i in
        // the adapter and callback i in SelectedCallBack belong to the same entry.
        for (DialogButtonInfo dialogButtonInfo : paramsInfo) {
            // A literal mName wins; only when Utils.isEmpty reports it empty is the label looked
            // up from the resource id mNameId.
            if (Utils.isEmpty(dialogButtonInfo.mName)){
                strList.add(context.getString(dialogButtonInfo.mNameId));
            }else{
                strList.add(dialogButtonInfo.mName);
            }
            callBacks.mCallBackList.add(dialogButtonInfo.mCallBack);
        }
        // toArray fills the array sized to the list. For three entries it returns that same 3-slot
        // array, with labels in insertion order.
        String[] array = new String[strList.size()];
        String[] itemArray = strList.toArray(array);


        localListView.setAdapter(new MenuListViewAdapter(context, titleString, itemArray, blueLabel, isBlueFirst, cancelString));
        localListView.setDividerHeight(0);
        // The composite SelectedCallBack is passed as the single callback, and it forwards each
        // selection index to the matching entry's callback.
        localListView.setOnItemClickListener(new MenuDialogClickListenerWrapper(titleString, callBacks, localDialog, localListView));
        WindowManager.LayoutParams localLayoutParams = localDialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = -1000;
        localLayoutParams.gravity = 80;
        localDialog.onWindowAttributesChanged(localLayoutParams);
        localDialog.setCanceledOnTouchOutside(true);

        if (cancelListener != null) {
            localDialog.setOnCancelListener(cancelListener);
        }
        localDialog.setContentView(localLinearLayout);
        localDialog.show();
        return localDialog;

    }

    /**
     * Variant that passes an int color to the adapter in place of the isBlueFirst flag; the rest
     * of the setup matches the other menu overloads.
     */
    static public Dialog show(Activity context, String titleString, String[] arrayOfStr, String blueLabel, int color, IMenuDialogSelectedCallBack callBack, DialogInterface.OnCancelListener cancelListener) {
        String cancelString = context.getString(R.string.common_cancel);

        Dialog localDialog = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) ((Activity) context).getSystemService("layout_inflater")).inflate(
                R.layout.alert_dialog_menu_layout, null);
        localLinearLayout.setMinimumWidth(10000);
        ListView localListView = (ListView) localLinearLayout.findViewById(R.id.content_list);
        localListView.setAdapter(new MenuListViewAdapter(context, titleString, arrayOfStr, blueLabel, color, cancelString));
        localListView.setDividerHeight(0);
        localListView.setOnItemClickListener(new MenuDialogClickListenerWrapper(titleString, callBack, localDialog, localListView));
        WindowManager.LayoutParams localLayoutParams = localDialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = -1000;
        localLayoutParams.gravity = 80;
        localDialog.onWindowAttributesChanged(localLayoutParams);
        localDialog.setCanceledOnTouchOutside(true);

        if (cancelListener != null) {
            localDialog.setOnCancelListener(cancelListener);
        }
        localDialog.setContentView(localLinearLayout);
        localDialog.show();
        return localDialog;
    }

    /**
     * Shortcut for the isBlueFirst overload with isBlueFirst false and no cancel listener.
     */
    static public Dialog show(Activity context, String titleString,
                              String[] arrayOfStr, String blueLabel, IMenuDialogSelectedCallBack callBack){
        return show(context, titleString, arrayOfStr, blueLabel, false, callBack, null);
    }

    /**
     * Shortcut for the DialogButtonInfo overload with isBlueFirst false and no cancel listener.
     */
    static public Dialog show(Activity context, String titleString,
                              List<DialogButtonInfo> paramsInfo, String blueLabel){
        return show(context, titleString, paramsInfo, blueLabel, false, null);
    }

    // 显示只带一个确定btn的对话框
    public static AlertDialog alert(Activity activity, int id, int title) {
        AlertDialog localView = null;
        // A null activity fails the instanceof test, so it returns null, as a finishing activity
        // does; showing a dialog on a finishing Activity is avoided this way.
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
            localBuilder.setIcon(R.drawable.ic_dialog_alert);
            localBuilder.setTitle(title);
            localBuilder.setMessage(id);
            localBuilder.setPositiveButton(R.string.common_ok, new DefaultOnClickListener());
            localView = localBuilder.create();
            if (localView != null) {
                localView.show();
            } else {
                localView = null;
            }
        }
        return localView;
    }
    
    // 显示只带一个确定btn的对话框
    public static AlertDialog alert(Activity activity, int id) {
        AlertDialog localView = null;
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
            localBuilder.setIcon(R.drawable.ic_dialog_alert);
            localBuilder.setMessage(id);
            localBuilder.setPositiveButton(R.string.common_ok, new DefaultOnClickListener());
            localView = localBuilder.create();
            if (localView != null) {
                localView.show();
            } else {
                localView = null;
            }
        }
        return localView;
    }
    

    // 创建个用于特定dialog，所有情况都只对应两个按钮的总的dialog创建函数，切记切记
    public static AlertDialog alert(Activity activity, int id, int title, int positiveId, int negativeId,
                                    DialogInterface.OnClickListener onclickOk, DialogInterface.OnClickListener onclickCancel) {
        // Resource ids for message, title and both button labels come from the caller.
        // setCancelable(false) means the back key cannot close it, so only the two buttons end it.
        AlertDialog localView = null;
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
            localBuilder.setIcon(R.drawable.ic_dialog_alert);
            localBuilder.setTitle(title);
            localBuilder.setMessage(id);
            localBuilder.setPositiveButton(positiveId, onclickOk);
            localBuilder.setNegativeButton(negativeId, onclickCancel);
            localBuilder.setCancelable(false);
            localView = localBuilder.create();
            localView.show();
        }
        return localView;
    }

    /**
     * Takes a plain Context; any Context that is not an Activity, for example the application
     * context, returns null without showing anything.
     */
    public static AlertDialog alert(Context context, int msg_id, int msg_title,
                                    DialogInterface.OnClickListener okClickListener) {
        AlertDialog dlg = null;
        if (context instanceof Activity && !((Activity)context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(msg_title);
            builder.setMessage(msg_id);
            builder.setPositiveButton(R.string.common_ok, okClickListener);
            // Not cancelable, so okClickListener on the single OK button is the only way the
            // dialog ends.
            builder.setCancelable(false);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Two-button variant with resource-id title and message; it cannot be cancelled, so one of the
     * two listeners always decides how it ends.
     */
    public static AlertDialog alert(Activity activity, int msg_id, int msg_title,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog dlg = null;
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(msg_title);
            builder.setMessage(msg_id);
            builder.setNegativeButton(R.string.common_ok, okClickListener);
            builder.setPositiveButton(R.string.common_cancel, cancelClickListener);
            builder.setCancelable(false);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Same as the previous overload but without a title.
     */
    public static AlertDialog alert(Activity activity, int msg_id,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog dlg = null;
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setMessage(msg_id);
            builder.setNegativeButton(R.string.common_ok, okClickListener);
            builder.setPositiveButton(R.string.common_cancel, cancelClickListener);
            builder.setCancelable(false);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Plain holder for one menu entry: a literal label, a fallback string resource id used when
     * the label is empty, and the callback run when that entry is picked.
     */
    public static class DialogButtonInfo{
        public String mName;
        public int mNameId;
        public IMenuDialogSelectedCallBack mCallBack;
    }

    /**
     * Fans a single menu selection out to a list of per-item callbacks, with the list index
     * matching the item position.
     */
    public static class SelectedCallBack implements IMenuDialogSelectedCallBack{
        List<IMenuDialogSelectedCallBack> mCallBackList = new ArrayList<IMenuDialogSelectedCallBack>();

        @Override
        public void onMenuSelected(int index) {
            // Indices at or past the list size are ignored, so a selection index with no matching
            // entry does nothing. Null callbacks in the list are skipped too. The callback
            // receives the same index it was chosen by, for example 1 for the second entry.
            if (index < mCallBackList.size()){
                IMenuDialogSelectedCallBack callBack = mCallBackList.get(index);
                if (callBack != null){
                    callBack.onMenuSelected(index);
                }
            }
        }
    }

    /**
     * Alert with string title and message, OK and Cancel buttons and no back-key cancel, so the
     * result always comes through one of the two listeners.
     */
    public static AlertDialog alert(Activity context, String msg, String title,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog dlg = null;
        if (context instanceof Activity && !context.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.common_ok, okClickListener);
            builder.setNegativeButton(R.string.common_cancel, cancelClickListener);
            builder.setCancelable(false);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Hosts a caller-supplied View in place of a message. Unlike the text alerts it is cancelable,
     * and cancelling is handed to an OnCancelListenerWrapper built from cancelClickListener.
     */
    public static AlertDialog alert(Activity context, String title, View view,
                                    DialogInterface.OnClickListener okClickListener,
                                    DialogInterface.OnClickListener cancelClickListener) {
        AlertDialog dlg = null;
        if(context instanceof Activity && !context.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // The message is explicitly set to null, leaving the passed view as the only body
            // content.
            builder.setMessage(null);
            builder.setView(view);
            builder.setPositiveButton(R.string.common_ok, okClickListener);
            builder.setNegativeButton(R.string.common_cancel, cancelClickListener);
            builder.setCancelable(true);
            builder.setOnCancelListener(new OnCancelListenerWrapper(cancelClickListener));
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Single-OK variant of the custom-view alert. It is cancelable but sets no cancel listener, so
     * a back-key cancel closes it without telling the caller.
     */
    public static AlertDialog alert(Activity context, String title, View view,
                                    DialogInterface.OnClickListener okClickListener) {
        AlertDialog dlg = null;
        if(context instanceof Activity && !context.isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setView(view);
            builder.setPositiveButton(R.string.common_ok, okClickListener);
            builder.setCancelable(true);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Keeps at most one dialog from this overload on screen: a previous one that is still showing
     * is hidden before the new one is built and stored in localAlertDialog.
     */
    public static AlertDialog alert(Context context, String msg, String title) {
        if (localAlertDialog!=null && localAlertDialog.isShowing()) {
            localAlertDialog.hide();
        }
        // Unlike the Activity overloads there is no isFinishing check here, so the dialog is
        // always built and shown with the given context.
        AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);

        localBuilder.setIcon(R.drawable.ic_dialog_alert);
        localBuilder.setTitle(title);
        localBuilder.setMessage(msg);
        localBuilder.setPositiveButton(R.string.common_ok, new DefaultOnClickListener());
        localAlertDialog = localBuilder.create();
        localAlertDialog.show();

        return localAlertDialog;
    }

    /**
     * Single-OK alert with string title and message. It cannot be cancelled, so the dialog only
     * ends through okClickListener's button.
     */
    public static AlertDialog alert(Activity activity, String msg, String title,
                                    DialogInterface.OnClickListener okClickListener) {
        AlertDialog dlg = null;
        if (activity instanceof Activity && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.drawable.ic_dialog_alert);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.common_ok, okClickListener);
            builder.setCancelable(false);
            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Shows a centered custom dialog from the share_facebook layout. A 0 message or title id
     * leaves that layout's own text in place. Each button runs its callback, if any, and then
     * dismisses the dialog.
     */
    public static void alertSpecial(Activity activity, int id, int title, int positiveId, int negativeId,
                                    final View.OnClickListener onclickOk, final View.OnClickListener onclickCancel) {
        final Dialog dialog=new Dialog(activity, R.style.digidialog);
        LinearLayout localLinearLayout=(LinearLayout) ((LayoutInflater) activity.getSystemService("layout_inflater"))
                .inflate(R.layout.share_facebook, null);

        TextView txtv=(TextView)localLinearLayout.findViewById(R.id.share_facebook_message);
        if(id!=0){
            txtv.setText(id);
        }

        TextView txtv1=(TextView)localLinearLayout.findViewById(R.id.share_facebook_title);
        if(title!=0){
            txtv1.setText(title);
        }

        Button btnOk=(Button)localLinearLayout.findViewById(R.id.share_facebook_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onclickOk!=null) {
                    onclickOk.onClick(v);
                }
                // dismiss() runs after the callback, so the callback still sees the dialog on
                // screen; dismiss does not fire the cancel listener, so the cancel callback is not
                // run twice by a button press.
                dialog.dismiss();
            }
        });

        Button btnCancel=(Button)localLinearLayout.findViewById(R.id.share_facebook_btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onclickCancel != null) {
                    onclickCancel.onClick(v);
                }
                dialog.dismiss();
            }
        });
        // Only when a cancel callback exists is a cancel listener set, so cancelling by back key
        // or outside touch runs the same onclickCancel as the button, with btnCancel passed as the
        // clicked view.
        if (onclickCancel != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onclickCancel.onClick(btnCancel);
                }
            });
        }
        // The position is zeroed and the gravity value is applied through
        // onWindowAttributesChanged before the content is set, as in the menu dialogs.
        WindowManager.LayoutParams localLayoutParams = dialog.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = 0;
        localLayoutParams.gravity = 17;
        dialog.onWindowAttributesChanged(localLayoutParams);
        dialog.setContentView(localLinearLayout);
        dialog.show();
    }


    /**
     * Shows a centered loading dialog whose text is replaced only when message is non-null and
     * whose icon background runs as an AnimationDrawable. It stays cancelable, and cancelListener
     * is attached only when non-null.
     */
    public static Dialog showProgress(Context context, String title, String message, boolean indeterminate,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dlg = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) context
                .getSystemService("layout_inflater")).inflate(
                R.layout.digi_progress_dlg, null);

        final ImageView loadView = (ImageView) localLinearLayout.findViewById(R.id.progress_loading_icon);
        // The cast requires the layout to give progress_loading_icon an AnimationDrawable
        // background; any other drawable type throws ClassCastException here.
        final AnimationDrawable loadingAnim = (AnimationDrawable)loadView.getBackground();

        TextView txtv=(TextView)localLinearLayout.findViewById(R.id.progress_loading_text);
        if(message!=null){
            txtv.setText(message);
        }
        WindowManager.LayoutParams localLayoutParams = dlg.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = 0;
        localLayoutParams.gravity = 17;
        dlg.onWindowAttributesChanged(localLayoutParams);

        if (cancelListener != null) {
            dlg.setOnCancelListener(cancelListener);
        }
        dlg.setContentView(localLinearLayout);
        dlg.show();
        // The animation start is posted on the icon with a 100 ms delay, so it runs after show()
        // has attached the dialog's views instead of during setup.
        loadView.postDelayed(new Runnable(){
            @Override
            public void run() {
                loadingAnim.start();
            }
        }, 100);
        return dlg;
    }

    /**
     * Same loading dialog as showProgress, except that setCancelable(false) blocks the back key;
     * cancelListener then only runs if code calls cancel() on the returned dialog.
     */
    public static Dialog showUncancelProgress(Context context, String title, String message, boolean indeterminate,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dlg = new Dialog(context, R.style.digidialog);
        LinearLayout localLinearLayout = (LinearLayout) ((LayoutInflater) context
                .getSystemService("layout_inflater")).inflate(
                R.layout.digi_progress_dlg, null);
        final ImageView loadView = (ImageView) localLinearLayout.findViewById(R.id.progress_loading_icon);
        final AnimationDrawable loadingAnim = (AnimationDrawable)loadView.getBackground();
        TextView txtv=(TextView)localLinearLayout.findViewById(R.id.progress_loading_text);
        if(message!=null){
            txtv.setText(message);
        }
        WindowManager.LayoutParams localLayoutParams = dlg.getWindow().getAttributes();
        localLayoutParams.x = 0;
        localLayoutParams.y = 0;
        localLayoutParams.gravity = 17;
        dlg.onWindowAttributesChanged(localLayoutParams);

        dlg.setCancelable(false);
        if (cancelListener != null) {
            dlg.setOnCancelListener(cancelListener);
        }
        dlg.setContentView(localLinearLayout);
        dlg.show();
        loadView.postDelayed(new Runnable(){
            @Override
            public void run() {
                loadingAnim.start();
            }
        }, 100);
        return dlg;
    }

    /**
     * Forwards to showProgress with no cancel listener; the cancelable setting is left as
     * showProgress sets it.
     */
    public static Dialog showProgressNotCancel(Activity host, String title, String message, boolean indeterminate) {
        return showProgress(host, title, message, indeterminate, null);
    }

    /**
     * Shows the media-ejected message beside the nosdcard image through showImageToast, using the
     * global context for the string.
     */
    public static void showNoSdCardToast(){
        showImageToast(GlobalContextHelper.getContext().getString(R.string.media_ejected), R.drawable.nosdcard_pic);
    }

    /**
     * Shows a centered toast with an icon beside the text, but only while UIVisibilityManager
     * reports the app in the foreground; otherwise nothing is shown and the previous image toast
     * is not cancelled.
     */
    public static void showImageToast(String str, int resource) {
        if (UIVisibilityManager.isAppForground()) {
            if(toastImage!=null){
                toastImage.cancel();
            }
            toastImage = Toast.makeText(GlobalContextHelper.getContext(), str, Toast.LENGTH_SHORT);
            // The cast requires Toast.makeText's default view to be a LinearLayout; that layout is
            // switched to horizontal so the added icon sits beside the text.
            LinearLayout toastView = (LinearLayout) toastImage.getView();
            final ImageView imageCodeProject = new ImageView(GlobalContextHelper.getContext());
            toastView.setOrientation(LinearLayout.HORIZONTAL);
            imageCodeProject.setPadding(0, 0, 15, 0);
            imageCodeProject.setImageResource(resource);
            // Inserting at index 0 places the icon before the existing text view, and the 15-pixel
            // right padding separates them.
            toastView.addView(imageCodeProject, 0);
            toastImage.setGravity(Gravity.CENTER, 0, 0);
            toastImage.show();
        }
    }
    
    /**
     * Shares the toastImage field with showImageToast, so either one cancels the other's toast.
     * The toast text is empty, and the icon is fixed at 100 by 100 dip, converted to pixels by
     * Utils.dipToInt, on the dialog_color background.
     */
    public static void showCenterImageToast(String str, int resource) {
        if (UIVisibilityManager.isAppForground()) {
            if(toastImage!=null){
                toastImage.cancel();
            }
            Context context=GlobalContextHelper.getContext();
            toastImage = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            LinearLayout toastView = (LinearLayout) toastImage.getView();
            int width = Utils.dipToInt(context,100.0f);
            int height = Utils.dipToInt(context,100.0f);
            toastView.setBackgroundColor(GlobalContextHelper.getContext().getResources().getColor(R.color.dialog_color));
            toastView.setOrientation(LinearLayout.HORIZONTAL);
            final ImageView imageCodeProject = new ImageView(GlobalContextHelper.getContext());
            imageCodeProject.setPadding(0, 0, 15, 0);
            imageCodeProject.setLayoutParams(new android.widget.LinearLayout.LayoutParams(width, height));
            imageCodeProject.setImageResource(resource);
            toastView.addView(imageCodeProject, 0);
            // The text view is created but never added to the toast
            TextView textView = new TextView(GlobalContextHelper.getContext());
            textView.setText(str);
            toastImage.setGravity(Gravity.CENTER, 0, 0);
            toastImage.show();
        }
    }

    /**
     * Resolves the string resource through the global context, then shows it as a short bottom
     * toast.
     */
    public static void showToast(int resId) {
        showToast(GlobalContextHelper.getContext().getString(resId));
    }

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /**
     * Shown only while the app is in the foreground; any earlier toast in toastBottom is cancelled
     * first, so only the newest message stays visible.
     */
    public static void showToast(String text, int duration) {
        if (UIVisibilityManager.isAppForground()) {
            if(toastBottom!=null){
                toastBottom.cancel();
            }
            toastBottom = Toast.makeText(GlobalContextHelper.getContext(), text , duration);
            toastBottom.show();
        }
    }



    public static void showToastCenter(int resId) {
        showToastCenter(GlobalContextHelper.getContext().getString(resId));
    }

    public static void showToastCenter(String text) {
        showToastCenter(text, Toast.LENGTH_SHORT);
    }


    /**
     * Same replace-the-previous logic as showToast, using its own toastCenter field and
     * Gravity.CENTER with zero offsets.
     */
    public static void showToastCenter(String text, int duration) {
        if (UIVisibilityManager.isAppForground()) {
            if (toastCenter != null) {
                toastCenter.cancel();
            }
            toastCenter = Toast.makeText(GlobalContextHelper.getContext(), text, duration);
            toastCenter.setGravity(Gravity.CENTER, 0, 0);
            toastCenter.show();
        }
    }
    
    /**
     * Activity shortcut for the photo-source menu with no cancel listener.
     */
    public static void ShowSelectPhotoMenu(final Activity win,int cameraId,final int photoMakerMode) {
        ShowSelectPhotoMenu(win, cameraId, photoMakerMode, null);
    }
    
    /**
     * Fragment shortcut for the photo-source menu with no cancel listener.
     */
    public static void ShowSelectPhotoMenu(final Fragment win,int cameraId,final int photoMakerMode) {
        ShowSelectPhotoMenu(win, cameraId, photoMakerMode, null);
    }
    
    /**
     * Shows a two-item menu (camera, album) with an empty title and blue label, and routes the
     * chosen index to SpyCamActivity.
     */
    public static void ShowSelectPhotoMenu(final Activity win,final int spyCamId,final int photoMakerMode,final DialogInterface.OnCancelListener cancelListener) {
        show(win, "",
                new String[] {
			        win.getString(R.string.selectattach_camera),
			        win.getString(R.string.choose_from_album),
                }, "", false, new IMenuDialogSelectedCallBack()
                {
                    @Override
                    public void onMenuSelected(int index) {
                        // Index 0 takes a photo with the given spyCamId and photoMakerMode and
                        // index 1 opens the album, each only when Utils.checkIsCardExist(win)
                        // returns true. Index 2 forwards to cancelListener with a null dialog
                        // argument, so a listener must not rely on that argument.
                        switch (index) {
                        case 0:
                            if (Utils.checkIsCardExist(win))
                            {
                                SpyCamActivity.takePhoto(win, spyCamId, photoMakerMode);
                            }
                            break;
                        case 1:
                            if (Utils.checkIsCardExist(win))
                            {
                                SpyCamActivity.selectFromAlbum(win);
                            }
                            break;
                        case 2:
                            if (cancelListener != null) {
                                cancelListener.onCancel(null);
                            }
                            break;
                        }
                        
                    }
                }, cancelListener);
    }
    
    /**
     * Fragment version of the same menu. The dialog is hosted by fg.getActivity(), labels come
     * from the fragment's resources, and the card check uses the host activity while the
     * SpyCamActivity calls get the fragment.
     */
    public static void ShowSelectPhotoMenu(final Fragment fg,final int spyCamId,final int photoMakerMode,final DialogInterface.OnCancelListener cancelListener) {
        // fg.getActivity() is read when the menu is built and again on each selection, so the
        // fragment has to be attached at both times.
        show(fg.getActivity(), "",
                new String[] {
                        fg.getString(R.string.selectattach_camera),
                        fg.getString(R.string.choose_from_album),
                }, "", false, new IMenuDialogSelectedCallBack()
                {
                    @Override
                    public void onMenuSelected(int index) {
                        switch (index) {
                        case 0:
                            if (Utils.checkIsCardExist(fg.getActivity()))
                            {
                                SpyCamActivity.takePhoto(fg, spyCamId, photoMakerMode);
                            }
                            break;
                        case 1:
                            if (Utils.checkIsCardExist(fg.getActivity()))
                            {
                                SpyCamActivity.selectFromAlbum(fg);
                            }
                            break;
                        case 2:
                            if (cancelListener != null) {
                                cancelListener.onCancel(null);
                            }
                            break;
                        }
                        
                    }
                }, cancelListener);
    }
}
