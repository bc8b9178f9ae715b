// Replacement server for the app's API (the real service can't be had): this file holds the
// account actions: verification codes (kept and logged, as there is no SMS gateway), register,
// log in, password retrieval, reset and change (by e-mail: a logged link to a page of its own,
// /reset/email, where the new password is set), users/show, web login by QR (chat/chatLogin)
// and the online status. Passwords arrive as MD5 hex (mpass) and are stored and compared so.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;
import stubserver.Store.User;

final class AccountActions {
    private final Store store;

    AccountActions(ApiServer s) {
        store = s.store;
        s.route("getregisterverifier", false, this::registerVerifier);
        s.route("oauth/checkCode", false, q -> {
            store.checkCode(q.need("account"), q.need("code"), false);
            return ok();
        });
        s.route("register", false, this::register);
        s.route("oauth/loginDirect", false, this::login);
        s.route("oauth/retrieve_password", false, this::retrievePassword);
        s.route("oauth/reset_password", false, this::resetPassword);
        s.route("/reset/email", false, this::resetPage);
        s.route("account/updatePassword", true, this::updatePassword);
        s.route("users/show", true, this::show);
        s.route("chat/chatLogin", true, this::webLogin);
        s.route("users/updateOnlineStatus", true, q -> {
            String status = q.need("status");
            store.setOnline(q.user, status.equals("online"));
            return new JSONObject().fluentPut("status", status);
        });
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("request_result", "success");
    }

    /** A code for a new number; a registered one fails with 10026. */
    private Object registerVerifier(Request q) {
        String mobile = q.need("mobile");
        if (store.findAccount(mobile) != null) throw new ApiError(10026, "account exists already");
        store.makeCode(mobile, "1".equals(q.str("voice", "")) ? "voice call" : "SMS");
        return ok().fluentPut("didi_code", new JSONObject().fluentPut("nums_sms", store.codesSent(mobile)));
    }

    private Object register(Request q) {
        String account = q.need("account");
        if (store.findAccount(account) != null) throw new ApiError(10026, "account exists already");
        String mpass = q.need("mpass");
        store.checkCode(account, q.need("verifier"), true);
        String nick = q.str("nick", "");
        User u = store.addUser(account, mpass, nick.isEmpty() ? account : nick);
        u.countryCode = q.str("countryCode", "");
        String[] t = store.issueToken(u);
        return new JSONObject().fluentPut("user_id", u.id).fluentPut("oauth_token", t[0])
                .fluentPut("oauth_token_secret", t[1]);
    }

    private Object login(Request q) {
        String name = q.need("username");
        User u = store.findAccount(name);
        String cc = q.str("countryCode", "");
        if (u == null && !name.startsWith(cc)) u = store.findAccount(cc + name);
        if (u == null || !u.mpass.equalsIgnoreCase(q.need("mpass")))
            throw new ApiError(10025, "wrong account or password");
        String[] t = store.issueToken(u);
        return new JSONObject().fluentPut("user_id", u.id).fluentPut("lsi", t[0]).fluentPut("lsk", t[1]);
    }

    private User account(Request q) {
        User u = store.findAccount(q.need("account"));
        if (u == null) throw new ApiError(10013, "no such account");
        return u;
    }

    /** Sends a reset code to the account's number, or a link with it to its mail (logged). */
    private Object retrievePassword(Request q) {
        account(q);
        boolean mail = "email".equals(q.str("account_type", ""));
        String code = store.makeCode(q.need("account"), mail ? "mail" : "SMS");
        if (mail) ApiServer.log("link to " + q.need("account") + ": /reset/email?account=" + q.need("account") + "&code=" + code);
        return ok();
    }

    /** The mailed link's page: a form for the new password, which its post sets. */
    private Object resetPage(Request q) {
        User u = account(q);
        String pass = q.str("password", "");
        store.checkCode(q.need("account"), q.need("code"), !pass.isEmpty());
        if (pass.isEmpty()) return "<html><body><form method=\"post\">New password: <input type=\"password\" "
                + "name=\"password\"><input type=\"submit\" value=\"Set\"></form></body></html>";
        u.mpass = StickerActions.md5(pass.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return "<html><body>The new password is set.</body></html>";
    }

    private Object resetPassword(Request q) {
        User u = account(q);
        String mpass = q.need("mpass");
        store.checkCode(q.need("account"), q.need("keycode"), true);
        u.mpass = mpass;
        return ok();
    }

    private Object updatePassword(Request q) {
        String old = q.need("old_mpass"), now = q.need("new_mpass");
        if (!q.user.mpass.equalsIgnoreCase(old)) throw new ApiError(10025, "old password is wrong");
        if (old.equalsIgnoreCase(now)) throw new ApiError(10046, "password is the same");
        q.user.mpass = now;
        return ok();
    }

    /** One id gives a user object, "1,2,3" an array of the known ones. */
    private Object show(Request q) {
        String ids = q.need("user_id");
        if (ids.contains(",")) {
            JSONArray a = new JSONArray();
            for (String id : ids.split(",")) {
                User u = find(id);
                if (u != null) a.add(store.userJson(u, q.user));
            }
            return a;
        }
        User u = find(ids);
        if (u == null) throw new ApiError(10043, "cannot find user");
        return store.userJson(u, q.user);
    }

    private User find(String id) {
        try {
            return store.user(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** confirm 0: the app scanned the page's QR code; 1: the user confirmed the login. */
    private Object webLogin(Request q) {
        int[] w = store.webLogin(q.need("uuid"));
        boolean first = q.num("confirm", 0) == 0;
        boolean done = w != null && (first ? w[0] < 2 : w[0] == 1 && w[1] == q.user.id);
        if (done) {
            w[0] = first ? 1 : 2;
            w[1] = q.user.id;
        }
        return new JSONObject().fluentPut("status", done);
    }
}
