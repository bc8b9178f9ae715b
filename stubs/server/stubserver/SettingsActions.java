// Replacement server for the app's API (the real service can't be had): this file holds the
// settings of an account: name, gender, signature and location, stealth and privacy switches, share
// status, binding an e-mail (a code mailed as a link, logged, that binds it when opened) or a mobile
// number (an SMS code, logged), unbinding, the feedback users send, and the version the server offers
// (/setup/apk.html). Its state is in Store: the User's fields and the version and feedback.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;
import stubserver.Store.User;

final class SettingsActions {
    private final Store store;

    SettingsActions(ApiServer s) {
        store = s.store;
        s.route("users/updateNickName", true, q -> {
            String name = q.need("newNickName").trim();
            if (name.isEmpty()) throw new ApiError(10008, "empty name");
            q.user.name = name;
            return ok();
        });
        s.route("users/updateSex", true, q -> {
            q.user.gender = (int) q.num("sex", 0);
            return ok();
        });
        s.route("account/update_profile", true, q -> {
            q.user.description = q.need("msg");
            return ok();
        });
        s.route("users/updateLocation", true, q -> {
            q.user.location = JSON.parseArray(q.need("locationInfoJson")).getJSONObject(0).getString("addr");
            return ok();
        });
        s.route("account/updateStealth", true, q -> {
            q.user.stealth = "1".equals(q.need("stealth"));
            return ok();
        });
        s.route("account/updateAllowFriend", true, q -> {
            q.user.allowFriend = flag(q, "allow_friend");
            return ok();
        });
        s.route("account/updateAllowFollow", true, q -> {
            q.user.allowFollow = flag(q, "allow_follow");
            return ok();
        });
        s.route("account/updateFamilySafe", true, q -> {
            q.user.familySafe = flag(q, "family_safe");
            return ok();
        });
        s.route("users/updateShareStatus", true, q -> {
            String type = q.need("type"), status = q.need("status");
            if (type.equals("tw")) q.user.shareTw = status;
            else q.user.shareFb = status;
            return ok();
        });
        s.route("oauth/feedback", true, q -> {
            String msg = q.need("msg").trim();
            if (msg.isEmpty()) throw new ApiError(10016, "empty feedback");
            store.feedback.add(new String[]{"" + q.user.id, msg});
            return ok();
        });
        s.route("bind/emailVerifierCode", true, this::mailCode);
        s.route("/bind/email", false, q -> {
            String email = q.need("email");
            User u = store.user(q.num("uid", 0));
            if (u == null || !email.equals(u.pendingEmail)) throw new ApiError(10045, "no such link");
            store.checkCode(email, q.need("code"), true);
            u.email = email;
            u.pendingEmail = null;
            return "<html><body>" + email + " is bound.</body></html>";
        });
        s.route("getBindMobileVerifier", true, q -> {
            String mobile = mobile(q, "mobile");
            taken(q.user, mobile);
            store.makeCode(mobile, "SMS");
            return ok().fluentPut("didi_code", new JSONObject().fluentPut("nums_sms", store.codesSent(mobile)));
        });
        s.route("bind", true, q -> {
            String mobile = mobile(q, "toaccount");
            taken(q.user, mobile);
            store.checkCode(mobile, q.need("authstring"), true);
            q.user.mobile = mobile;
            return ok();
        });
        s.route("bind/clear", true, q -> {
            if (q.need("type").equals("mobile")) q.user.mobile = "";
            else q.user.email = null;
            return new JSONObject().fluentPut("status", true);
        });
        s.route("/setup/apk.html", false, q -> "<versions><version name=\"" + store.versionName + "\" code=\""
                + store.versionCode + "\" download_url=\"" + store.versionUrl + "\"/></versions>");
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("request_result", "success");
    }

    private static String flag(Request q, String key) {
        return "0".equals(q.need(key)) ? "0" : "1";
    }

    /** The number with its country code, as accounts keep it. */
    private static String mobile(Request q, String key) {
        String m = q.need(key);
        return m.startsWith("+") ? m : q.str("countryCode", "") + m;
    }

    /** 10048 when another account has the number. */
    private void taken(User me, String mobile) {
        User other = store.findAccount(mobile);
        if (other != null && other != me) throw new ApiError(10048, "mobile bound to another account");
    }

    /** Mails a link with a code to the address (logged); 10046 if another account has it. */
    private Object mailCode(Request q) {
        String email = q.need("email").trim();
        User other = store.findAccount(email);
        if (other != null && other != q.user) throw new ApiError(10046, "e-mail bound to another account");
        String code = store.makeCode(email, "mail");
        q.user.pendingEmail = email;
        ApiServer.log("link to " + email + ": /bind/email?uid=" + q.user.id + "&email=" + email + "&code=" + code);
        return ok();
    }
}
