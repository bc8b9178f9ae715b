// Replacement server for the app's API (the real service can't be had): this file holds follows:
// follow/add (taken, status 1, or kept as a request, status -1, for a user who approves his
// followers, which follow/ReplyFollow answers) and follow/delete, on Store's User.follows, and a
// user's followings (follow/list) and followers (follow/fanslist), paged by offset: prev_cursor
// names where the next page starts, 0 once none is left.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class FollowActions {
    private final Store store;

    FollowActions(ApiServer s) {
        store = s.store;
        s.route("follow/add", true, q -> {
            Store.User other = other(q);
            if ("0".equals(other.allowFollow)) {
                other.followRequests.add(q.user.id);
                return new JSONObject().fluentPut("status", -1);
            }
            q.user.follows.add(other.id);
            return new JSONObject().fluentPut("status", 1);
        });
        s.route("follow/delete", true, q -> {
            q.user.follows.remove(other(q).id);
            return new JSONObject().fluentPut("status", "true");
        });
        s.route("follow/list", true, q -> {
            List<Store.User> users = new ArrayList<>();
            for (int id : user(q).follows) users.add(store.user(id));
            return page(q, users);
        });
        s.route("follow/fanslist", true, q -> {
            Store.User u = user(q);
            List<Store.User> users = new ArrayList<>();
            for (Store.User f : store.users()) if (f.follows.contains(u.id)) users.add(f);
            return page(q, users);
        });
    }

    private JSONObject page(Request q, List<Store.User> users) {
        int from = (int) q.num("prev_cursor", 0), count = (int) q.num("count", 20);
        int to = Math.min(users.size(), from + Math.max(count, 1));
        JSONArray list = new JSONArray();
        for (Store.User u : users.subList(Math.min(from, to), to)) list.add(store.userJson(u, q.user));
        return new JSONObject().fluentPut("list", list).fluentPut("prev_cursor", to < users.size() ? to : 0);
    }

    private Store.User user(Request q) {
        Store.User u = store.user(q.num("user_id", 0));
        if (u == null) throw new ApiError(10013, "invalid user");
        return u;
    }

    private Store.User other(Request q) {
        Store.User u = store.user(q.num("uid", 0));
        if (u == null || u == q.user) throw new ApiError(10013, "invalid user");
        return u;
    }
}
