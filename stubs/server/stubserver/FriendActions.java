// Replacement server for the app's API (the real service can't be had): this file holds the
// friends. So far it answers friends/list, the user's friends as the app's FriendInfoManager
// reads them ({"users":[User]}), which the chat needs to let the user write to a friend.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

final class FriendActions {
    FriendActions(ApiServer s) {
        Store store = s.store;
        s.route("friends/list", true, q -> {
            JSONArray users = new JSONArray();
            for (int id : q.user.friends) users.add(store.userJson(store.user(id), q.user));
            return new JSONObject().fluentPut("users", users);
        });
    }
}
