// Replacement server for the app's API (the real service can't be had): this file holds follows:
// follow/add (always taken: no account here asks to approve followers) and follow/delete, on
// Store's User.follows.
package stubserver;

import com.alibaba.fastjson2.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class FollowActions {
    private final Store store;

    FollowActions(ApiServer s) {
        store = s.store;
        s.route("follow/add", true, q -> {
            q.user.follows.add(other(q).id);
            return new JSONObject().fluentPut("status", 1);
        });
        s.route("follow/delete", true, q -> {
            q.user.follows.remove(other(q).id);
            return new JSONObject().fluentPut("status", "true");
        });
    }

    private Store.User other(Request q) {
        Store.User u = store.user(q.num("uid", 0));
        if (u == null || u == q.user) throw new ApiError(10013, "invalid user");
        return u;
    }
}
