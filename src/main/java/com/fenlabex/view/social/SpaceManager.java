/*
 * Drives a user's profile space screen by loading the user's posts page by page, fetching the
 * user's info, sharing a screenshot and uploading a new avatar or background. Each network reply
 * lands in a callback that updates the shared UserBean or MyUserInfo and then calls feedbackUI,
 * which broadcasts the current values of the status fields to the screen. Post paging is a loop:
 * loadMore requests a page, setPostList merges it into ub.postList, moves the cursors through
 * saveNextCursorPostId and calls loadMore again until no page adds a post. The status fields are
 * shared by every operation and hold their values between calls.
 */
package com.fenlabex.view.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.alibaba.fastjson.FastJSONArray;
import com.alibaba.fastjson.FastJSONObject;
import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.LoginInfo;
import com.fenlabex.baseinfo.MyUserInfo;
import com.fenlabex.baseinfo.PostBean;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.baseinfo.UserInfoManager;
import com.fenlabex.constant.Constant;
import com.fenlabex.data.db.DataHelper;
import com.fenlabex.service.ERROR_CODE;
import com.fenlabex.service.NetworkEngineImpl;
import com.fenlabex.task.DigiJsonHttpResponseHandler;
import com.fenlabex.task.DigiStringHttpResponseHandler;
import com.fenlabex.task.ITaskResultListener;
import com.fenlabex.view.activity.DigiBaseActivity;
import com.fenlabex.utils.LogUtility;
import com.fenlabex.utils.SocialManager;
import com.fenlabex.utils.Utils;
import com.fenlabex.view.DigiApplication;
import com.fenlabex.view.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 空间管理器
 */
public class SpaceManager<T extends DigiBaseActivity> {

    // 增量查询变量//
    private String pre_id = "0";
    private String next_id = "0";
    /**
     * True while paging forward from the next cursor. A forward page that adds nothing sets it to
     * false, and paging then continues backward from the previous cursor. Nothing in this class
     * sets it back to true.
     */
    private Boolean flag = true;
    /**
     * Set to true only when a backward page adds no posts, and it is sent with every broadcast.
     */
    private Boolean isEnd = false;
    // 增量查询变量//
    private boolean isSuccess = true;
    private String error_msg = "";

    /**
     * These codes are sent with each broadcast to tell the receiver which operation it describes:
     * post_type is 7 for a post page, 6 for user info and 18 for a share. type_tag is 22 for posts
     * and 23 for image uploads. head_type is 24 for the avatar and 25 for the background.
     */
    private int post_type;
    private int type_tag = 22;
    private int head_type;

    private UserBean ub;

    private T context;

    /**
     * Sent as the source argument of getUserInfo.
     */
    private final String app_source = "SPACE";

    public DigiApplication getApp() {
        return (DigiApplication) context.getApplicationContext();
    }

    public SpaceManager(T context, UserBean ub) {
        this.context = context;
        this.ub = ub;
    }

    private void resetVar() {
        if (!isSuccess) {
            isSuccess = true;
            error_msg = "";
        }
    }

    private Boolean isLoading = false;

    /**
     * isLoading drops overlapping calls. It is cleared in setPostList after a parsed page, after a
     * failed page request and in a successful loadUserInfo.
     */
    public void loadMore() {
        if (!isLoading) {
            isLoading = true;
            LogUtility.trace("SpaceManager:loadMore");
            resetVar();
            post_type = 7;
            type_tag = 22;
            feedbackUI();
            // Forward mode sends the newest known id as next_id with pre_id "0". Backward mode
            // sends the oldest known id as pre_id with next_id "0". Each request asks for 20
            // posts.
            if (flag) {
                this.pre_id = "0";
                this.next_id = ub.postListNextCursor;
            } else {
                this.pre_id = ub.postListPrevCursor;
                this.next_id = "0";
            }
            NetworkEngineImpl.getSingleton().getFeedListById(ub.getId() + "", pre_id, next_id, 20,
                    new DigiJsonHttpResponseHandler() {
                        @Override
                        public void onFinish(FastJSONObject result) {
                            LogUtility.trace("SpaceManager:result:" + result);
                            // isLoading is cleared here so that a later loadMore is not dropped.
                            // The broadcast then reports the failure with post_type 7.
                            if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
                                isSuccess = false;
                                error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
                                isLoading = false;
                                feedbackUI();
                                return;
                            }
                            setPostList(getApp(), result);
                        }
                    });
        }
    }

    /**
     * Fetches by ub's id and writes the result into ub.
     */
    public void loadUserInfo() {
        resetVar();
        post_type = 6;
        NetworkEngineImpl.getSingleton().getUserInfo(ub.getId() + "", app_source,
                new DigiJsonHttpResponseHandler() {
                    @Override
                    public void onFinish(FastJSONObject result) {
                        if (result == null || ERROR_CODE.hasSystemErrorCode(result)) {
                            isSuccess = false;
                            error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), result);
                        } else {
                            // A successful reply is parsed into the same ub whose id was
                            // requested.
                            ub.parseJson(result, false);
                            isLoading = false;
                        }
                        feedbackUI();
                    }

                });
    }

    /**
     * 分享个人资料
     */
    public void shareSpace(Bitmap _screenShot, String... info) {
        // A null screenshot sends no request and no broadcast.
        if (_screenShot != null) {
            post_type = 18;
            byte[] bitmapdata = null;
            String fb_token = null;
            String tw_token = null;
            String tw_secret = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            _screenShot.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            bitmapdata = stream.toByteArray();
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Whether upload image to Facebook or Twitter
            if (info.length == 1) {
                fb_token = info[0];
            } else if (info.length == 2) {
                tw_token = info[0];
                tw_secret = info[1];
            }
            NetworkEngineImpl.getSingleton().shareProfile("jpg", bitmapdata, fb_token, tw_token, tw_secret,
                    new DigiJsonHttpResponseHandler() {
                        @Override
                        public void onFinish(FastJSONObject jobj) {
                            // A failure only shows a toast. A success also broadcasts, with
                            // post_type 18 and the other status fields left as they were.
                            if (jobj == null || ERROR_CODE.hasSystemErrorCode(jobj)) {
                                Toast.makeText(getApp(), R.string.sending_fail, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(getApp(), R.string.common_done, Toast.LENGTH_LONG).show();
                            feedbackUI();
                        }
                    });
        }
    }

    // 处理空间数据是不需要再判断删除和收藏的情况//
    public void setPostList(DigiApplication app, FastJSONObject jso) {
        try {
            // Without a "statuses" key nothing is merged, and only the final feedbackUI runs.
            if (jso.has("statuses")) {
                FastJSONArray jsoArray = jso.getJSONArray("statuses");
                int real_num = 0, insertIndex = 0;
                for (int i = 0; i < jsoArray.length(); i++) {
                    PostBean pb;
                    // Each entry is cached through SocialManager. It is skipped if it has no
                    // bmiddle_pic or an empty one, or if ub.binarySearch finds it already present.
                    pb = SocialManager.getInstance().addCachePost(jsoArray.getJSONObject(i));
                    if (pb.bmiddle_pic != null) {
                        if (pb.bmiddle_pic.length() < 1) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    if (ub.binarySearch(getApp(), pb)) {
                        continue;
                    }
                    // When paging forward, insertIndex keeps a page's own order at the front of
                    // the list. For example, page [A, B] added to list [X] gives [A, B, X].
                    // Backward pages are appended at the end.
                    if (flag) {
                        ub.postList.add(insertIndex++, pb);
                    } else {
                        ub.postList.add(pb);
                    }
                    saveNextCursorPostId(pb.id);
                    real_num++;
                }
                // isLoading must be cleared before the loadMore calls below, or they would be
                // dropped.
                isLoading = false;
                feedbackUI();
                // A page that adds posts starts another page in the same direction. An empty
                // forward page switches to backward paging, and an empty backward page marks the
                // end. Loading therefore repeats until the backward direction runs dry.
                if (jsoArray == null || real_num < 1) {
                    if (flag) {
                        flag = false;
                        loadMore();
                    } else {
                        isEnd = true;
                    }
                } else {
                    loadMore();
                }
                // After each page, the queued user infos are requested, and their arrival triggers
                // another broadcast.
                batchRequestUidsQueue();
            }
        } catch (Throwable e) {
            // Any exception, including a cursor that is not a number, is logged. The broadcast
            // below still runs.
            LogUtility.trace(e);
        }
        feedbackUI();
    }

    // 保存最新的PostID//
    private void saveNextCursorPostId(String postId) {
        // Integer.valueOf throws if an id is not numeric or is outside the int range, and
        // setPostList catches this. For example, with prev 100 and next 200, id 250 moves next to
        // 250 and id 50 moves prev to 50. A cursor of "0" is replaced by the first id seen.
        int id = Integer.valueOf(postId);
        int prevId = Integer.valueOf(ub.postListPrevCursor);
        int nextId = Integer.valueOf(ub.postListNextCursor);

        if (id < prevId || prevId == 0) {
            ub.postListPrevCursor = postId;
        }

        if (id > nextId || nextId == 0) {
            ub.postListNextCursor = postId;
        }

    }

    // 反馈操作结果给主页面//
    private void feedbackUI() {
        // The action name comes from the SPACE_LOAD_FINISHED enum constant. Every status field is
        // sent with its current value, whichever operation changed it.
        Intent feedback = new Intent(Constant.SocialBroastFlag.SPACE_LOAD_FINISHED.name());
        feedback.putExtra("post_type", post_type);
        feedback.putExtra("head_type", head_type);
        feedback.putExtra("type_tag", type_tag);
        feedback.putExtra("isEnd", isEnd);
        feedback.putExtra("isSuccess", isSuccess);
        feedback.putExtra("error_msg", error_msg);
        context.sendBroadcast(feedback);
    }

    // 本地图片压缩方法//
    private byte[] loadPhotoFromDisk(String fullpath) {
        byte[] bitmapdata = null;
        // The file is read resized with the argument 640 and then compressed as JPEG at quality
        // 100. A null bitmap shows the out-of-memory toast, and the method returns null.
        Bitmap sendBitmap = Utils.readFileAndResize(fullpath, 640);
        if (sendBitmap == null) {
            Toast.makeText(getApp(), R.string.app_out_of_memory, Toast.LENGTH_LONG).show();
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            sendBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            bitmapdata = stream.toByteArray();
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmapdata;
    }

    /**
     * 上传个人背景或者头像
     * @param isUpdateAvatar true for the avatar, false for the background
     * @param newAvatarPath path
     */
    public void uploadImg(Boolean isUpdateAvatar, String newAvatarPath) {
        byte[] buffer = loadPhotoFromDisk(newAvatarPath);
        // When the image cannot be loaded, no request is made and nothing is broadcast.
        if (buffer != null) {
            type_tag = 23;
            if (isUpdateAvatar) {
                // head_type also selects the branch that parseStringResult takes for the reply.
                head_type = 24;
                NetworkEngineImpl.getSingleton().updateMyIcon("jpg", buffer, new DigiStringHttpResponseHandler() {

                    @Override
                    public void onFinish(String result) {
                        parseStringResult(result);
                    }
                });
            } else {
                head_type = 25;
                NetworkEngineImpl.getSingleton().updateUserBg("jpg", buffer, new DigiStringHttpResponseHandler() {

                    @Override
                    public void onFinish(String result) {
                        parseStringResult(result);

                    }
                });
            }
        }

    }

    /**
     * A null result throws inside the try and is reported as a failure. An error-coded response
     * is also reported as a failure.
     */
    private void parseStringResult(String result) {

        FastJSONObject jsobj = null;
        try {
            // The "for (;;);" prefix is removed so that the rest of the reply parses as JSON.
            if (result.startsWith("for (;;);")) {
                result = result.substring("for (;;);".length()).trim();
            }
            jsobj = JSON.parseObject(result);
            if (jsobj == null || ERROR_CODE.hasSystemErrorCode(jsobj)) {
                isSuccess = false;
                error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), jsobj);
                feedbackUI();
                return;
            }
            if (head_type == 24) {
                // 保存更新后的用户信息//
                if (jsobj.has("higt_icon_url")) {
                    String image_url = jsobj.getString("higt_icon_url");
                    MyUserInfo.getSingleton().setProfile_image_url4(image_url);
                }
                if (jsobj.has("large_icon_url")) {
                    String image_url = jsobj.getString("large_icon_url");
                    MyUserInfo.getSingleton().setProfile_image_url3(image_url);
                }
                if (jsobj.has("mid_icon_url")) {
                    String image_url = jsobj.getString("mid_icon_url");
                    MyUserInfo.getSingleton().setProfile_image_url2(image_url);
                    MyUserInfo.getSingleton().setProfile_image_url(image_url);
                }
                // The cached user JSON is rewritten with all four URLs so that it matches
                // MyUserInfo. Without a cache, only the in-memory copy changes.
                String str = DataHelper.getMyUserCache();
                if (str != null) {
                    FastJSONObject jobj = JSON.parseObject(str);
                    jobj.put("profile_image_url", MyUserInfo.getSingleton().getProfile_image_url());
                    jobj.put("profile_image_url2", MyUserInfo.getSingleton().getProfile_image_url2());
                    jobj.put("profile_image_url3", MyUserInfo.getSingleton().getProfile_image_url3());
                    jobj.put("profile_image_url4", MyUserInfo.getSingleton().getProfile_image_url4());
                    DataHelper.insertMyUserCache(jobj.toString());
                }
            } else {
                // 保存更新后的用户信息//
                if (jsobj.has("bgurl")) {
                    // For a background upload, only bgurl is read, and it is stored on the
                    // MyUserInfo user bean.
                    String image_url = jsobj.getString("bgurl");
                    MyUserInfo.getSingleton().getUserBean().setBackgroud(image_url);
                }
            }
        } catch (Throwable e) {
            isSuccess = false;
            // jsobj is still null if parsing itself failed, and the message is built from that
            // null.
            error_msg = ERROR_CODE.getSystemErrorMsg(getApp(), jsobj);
        }
        feedbackUI();
    }

    // Requests the queued user infos and refreshes the UI when they arrive
    public void batchRequestUidsQueue() {
        UserInfoManager.getSingleton().batchRequestUidsQueue(new ITaskResultListener() {

            @Override
            public void onResult(FastJSONObject obj) {
                // The broadcast carries whatever status values are current when the user infos
                // arrive.
                feedbackUI();
            }
        });
    }

}
