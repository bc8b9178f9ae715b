// Replacement server for the app's API (the real service can't be had): this file holds the
// friends and contacts: the friend list, friend requests (friends/sayhi, friends/new,
// friends/replySayHi) told to the target over the channel, deleting a friend, aliases, blocks and
// the blocked list, the user search, follow requests and the phone book match (uploadcontacts,
// getcontactlist). Its state is in Store.User: friends, requests, suggested, aliases, blocked,
// contacts.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubserver.ApiServer.ApiError;

final class FriendActions {
    private final Store store;

    FriendActions(ApiServer s) {
        store = s.store;
        s.route("friends/list", true, q -> {
            JSONArray users = new JSONArray();
            for (int id : q.user.friends) users.add(store.userJson(store.user(id), q.user));
            return new JSONObject().fluentPut("users", users);
        });
        s.route("friends/sayhi", true, q -> sayHi(q.user, other(q, "target"), q.str("msg", ""), q.str("type", "")));
        s.route("friends/new", true, q -> {
            long since = q.num("last_update_time", 0);
            JSONArray list = new JSONArray();
            Map<Integer, JSONObject> entries = new LinkedHashMap<>(q.user.suggested);
            entries.putAll(q.user.requests);
            for (Map.Entry<Integer, JSONObject> r : entries.entrySet()) {
                if (r.getValue().getLongValue("time") < since) continue;
                Store.User from = store.user(r.getKey());
                JSONObject o = new JSONObject(r.getValue());
                o.put("id", from.id);
                o.put("name", from.name);
                o.put("original_name", from.name);
                o.put("profile_image_url2", from.avatar);
                o.put("isFriend", q.user.friends.contains(from.id) ? 1 : 0);
                list.add(o);
            }
            return new JSONObject().fluentPut("list", list).fluentPut("last_update_time", now());
        });
        s.route("friends/replySayHi", true, q -> {
            Store.User from = other(q, "uid");
            if (!q.user.friends.contains(from.id)) {
                if (!q.user.requests.containsKey(from.id)) throw new ApiError(10008, "no friend request from this user");
                if ("1".equals(q.str("accepted", ""))) befriend(q.user, from);
                else q.user.requests.remove(from.id);
            }
            return new JSONObject().fluentPut("status", "true");
        });
        s.route("friends/delete", true, q -> {
            Store.User other = other(q, "uid");
            q.user.friends.remove(other.id);
            other.friends.remove(q.user.id);
            return new JSONObject().fluentPut("result", "true");
        });
        s.route("users/rename", true, q -> {
            Store.User other = other(q, "uid");
            String name = q.str("name", "").trim();
            if (name.isEmpty()) q.user.aliases.remove(other.id);
            else q.user.aliases.put(other.id, name);
            return store.userJson(other, q.user);
        });
        ApiServer.Action block = q -> {
            Store.User other = other(q, "uid");
            q.user.blocked.add(other.id);
            q.user.friends.remove(other.id);
            other.friends.remove(q.user.id);
            q.user.requests.remove(other.id);
            q.user.suggested.remove(other.id);
            return new JSONObject().fluentPut("result", "true");
        };
        s.route("blocks/user", true, block);
        s.route("blocks/userObj", true, block);
        s.route("blocks/user_delete", true, q -> {
            q.user.blocked.remove(other(q, "uid").id);
            return new JSONObject().fluentPut("status", "true");
        });
        s.route("blocks/blocking", true, q -> {
            JSONArray list = new JSONArray();
            for (int id : q.user.blocked) list.add(store.userJson(store.user(id), q.user));
            return new JSONObject().fluentPut("block_list", list);
        });
        s.route("follow/ReplyFollow", true, q -> {
            Store.User other = other(q, "uid");
            if (q.user.followRequests.remove(other.id) && "1".equals(q.str("accepted", ""))) other.follows.add(q.user.id);
            return new JSONObject().fluentPut("result", "true");
        });
        s.route("search/search_digi_user", true, q -> {
            String key = q.need("keyword").trim().toLowerCase(Locale.ROOT);
            JSONArray found = new JSONArray();
            for (Store.User u : store.users()) {
                if (u != q.user && !key.isEmpty() && (key.equals(String.valueOf(u.id)) || String.valueOf(u.name)
                        .toLowerCase(Locale.ROOT).contains(key) || sameMobile(u, key))) found.add(store.userJson(u, q.user));
            }
            return found;
        });
        s.route("uploadcontacts", true, q -> {
            JSONArray list = JSON.parseObject(q.need("contacts")).getJSONArray("contacts");
            for (int i = 0; i < list.size(); i++) {
                JSONObject c = list.getJSONObject(i);
                q.user.contacts.put(c.getString("iphone"), c.getString("name"));
                for (Store.User u : store.users()) {
                    if (u != q.user && sameMobile(u, c.getString("iphone")) && !q.user.friends.contains(u.id))
                        q.user.suggested.putIfAbsent(u.id, request("", 6, 0, c.getString("iphone")));
                }
            }
            return new JSONObject().fluentPut("result", "true");
        });
        s.route("getcontactlist", true, q -> {
            JSONArray list = new JSONArray();
            if ("mobile".equals(q.str("type", "mobile"))) {
                for (Map.Entry<String, String> c : q.user.contacts.entrySet()) {
                    JSONObject o = new JSONObject().fluentPut("name", c.getValue()).fluentPut("iphone", c.getKey());
                    for (Store.User u : store.users()) {
                        if (u != q.user && sameMobile(u, c.getKey())) o.put("user", store.userJson(u, q.user));
                    }
                    list.add(o);
                }
            }
            return new JSONObject().fluentPut("contacts", list);
        });
    }

    /**
     * A request to target: to a user who asked first (or a friend) it makes both friends
     * ("single_friend"); else it is kept for target and told to him on the channel ("sayhi").
     */
    private JSONObject sayHi(Store.User me, Store.User target, String msg, String type) {
        if (target.blocked.contains(me.id)) throw new ApiError(10005, "blocked");
        if ("0".equals(target.allowFriend)) throw new ApiError(10005, "the user takes no friend requests");
        if (me.friends.contains(target.id) || me.requests.containsKey(target.id)) {
            befriend(me, target);
            return new JSONObject().fluentPut("type", "single_friend").fluentPut("status", "true");
        }
        int fromType = "facebook".equals(type) ? 4 : "mobile".equals(type) ? 6 : "search".equals(type) ? 15
                : "explore_world".equals(type) ? 13 : "city".equals(type) ? 14 : 0;
        target.requests.put(me.id, request(msg, fromType, 1, ""));
        JSONObject data = new JSONObject().fluentPut("type", 2).fluentPut("triggeruid", me.id)
                .fluentPut("from_type", "" + fromType).fluentPut("sayhi_content", msg)
                .fluentPut("user", store.userJson(me, target));
        store.queue(target.id, "msg", new JSONObject().fluentPut("type", "notification_update")
                .fluentPut("notification_data", data));
        return new JSONObject().fluentPut("type", "sayhi").fluentPut("status", "true");
    }

    /** An entry of friends/new: a request (suggest_type 1) or a suggestion (0: a phone book match). */
    private static JSONObject request(String msg, int fromType, int suggestType, String mobile) {
        return new JSONObject().fluentPut("time", now()).fluentPut("req_content", msg).fluentPut("from_type", fromType)
                .fluentPut("suggest_type", suggestType).fluentPut("mobile", mobile);
    }


    private static void befriend(Store.User a, Store.User b) {
        a.friends.add(b.id);
        b.friends.add(a.id);
        for (Store.User[] p : new Store.User[][]{{a, b}, {b, a}}) {
            p[0].requests.computeIfPresent(p[1].id, (k, r) -> r.fluentPut("time", now()));
            p[0].suggested.computeIfPresent(p[1].id, (k, r) -> r.fluentPut("time", now()));
        }
    }

    /** A phone book number and a user's mobile name the same phone when one ends with the other's digits. */
    private static boolean sameMobile(Store.User u, String number) {
        String a = digits(u.mobile), b = digits(number);
        return a.length() >= 6 && b.length() >= 6 && (a.endsWith(b) || b.endsWith(a));
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private Store.User other(ApiServer.Request q, String key) {
        Store.User u = store.user(q.num(key, 0));
        if (u == null) throw new ApiError(10013, "invalid user");
        return u;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
