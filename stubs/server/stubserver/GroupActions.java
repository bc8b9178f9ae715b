// Replacement server for the app's API (the real service can't be had): this file holds the group
// chats ("discuss"): creating one (group/updateDiscName with discId=clientSessionId:<ms>), renaming,
// inviting, leaving and the member lists, each told to the members as a system message (from 1,
// its text the JSON that the app's ViewUtil.getTxtFromDiscussNoti reads); and each user's push and
// in-app notice choices per chat, which the app reads back at login.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class GroupActions {
    private final Store store;
    private final ChatActions chat;

    GroupActions(ApiServer s, ChatActions chat) {
        store = s.store;
        this.chat = chat;
        s.route("group/updateDiscName", true, this::updateName);
        s.route("group/addFriendtoDiscuss", true, this::invite);
        s.route("group/memberListDisc", true, q -> new JSONObject().fluentPut("list", members(group(q, "discId"))));
        s.route("group/memberList", true, q -> new JSONObject().fluentPut("prev_cursor", 0)
                .fluentPut("list", members(group(q, "id"))));
        s.route("group/leaveDiscGrp", true, this::leave);
        s.route("friends/setFriendsNotification", true, q -> {
            Store.User friend = store.user(q.num("friend_uid", 0));
            if (friend == null) throw new ApiError(10013, "invalid user");
            return choose(q.user.noPushFriends, friend.id, !"1".equals(q.need("isReceive")));
        });
        s.route("friends/getNoPushFriendList", true, q -> {
            JSONArray list = new JSONArray();
            for (int id : q.user.noPushFriends) list.add(new JSONObject().fluentPut("fid", id));
            return new JSONObject().fluentPut("list", list);
        });
        s.route("group/updateGroupPushStateForUser", true, q ->
                choose(q.user.pushGroups, group(q, "gid").id, "1".equals(q.need("state"))));
        s.route("group/getOpenPushGroupList", true, q -> {
            JSONArray discuss = new JSONArray(), groups = new JSONArray();
            for (int id : q.user.pushGroups) {
                if (store.group(id) != null) discuss.add(new JSONObject().fluentPut("gid", id));
            }
            return new JSONObject().fluentPut("discusslist", discuss).fluentPut("list", groups);
        });
        s.route("chat/setRecvPushInApp", true, q -> {
            int id = (int) q.num("gid", 0);
            boolean group = "discuss".equals(q.need("type"));
            if (group ? store.group(id) == null : store.user(id) == null) throw new ApiError(10016, "no such chat");
            return choose(group ? q.user.inAppOffGroups : q.user.inAppOffFriends, id, "1".equals(q.need("state")));
        });
        s.route("chat/getRejectPushInApp", true, q -> new JSONObject().fluentPut("list", new JSONObject()
                .fluentPut("discuss", new JSONArray(q.user.inAppOffGroups.toArray()))
                .fluentPut("group", new JSONArray())
                .fluentPut("friend", new JSONArray(q.user.inAppOffFriends.toArray()))));
    }

    private static JSONObject choose(Set<Integer> set, int id, boolean in) {
        if (in) set.add(id);
        else set.remove(id);
        return new JSONObject().fluentPut("status", 1);
    }

    /** The group named by key, which the caller must be in. */
    private Store.Group group(Request q, String key) {
        Store.Group g = store.group(q.num(key, 0));
        if (g == null || !g.members.contains(q.user.id)) throw new ApiError(10016, "not a member of this group");
        return g;
    }

    private JSONArray members(Store.Group g) {
        JSONArray list = new JSONArray();
        for (int id : g.members) {
            Store.User u = store.user(id);
            list.add(new JSONObject().fluentPut("uid", u.id).fluentPut("name", u.name)
                    .fluentPut("profile_image_url", u.avatar).fluentPut("photo", u.avatar)
                    .fluentPut("onlined", store.isOnline(u) ? "1" : "0"));
        }
        return list;
    }

    /** The users whose ids the text holds ("[12, 34]" or ["12","34"]); an unknown one fails. */
    private List<Store.User> users(String ids) {
        List<Store.User> out = new ArrayList<>();
        for (Matcher m = Pattern.compile("[0-9]+").matcher(ids); m.find(); ) {
            Store.User u = store.user(Long.parseLong(m.group()));
            if (u == null) throw new ApiError(10013, "invalid user " + m.group());
            out.add(u);
        }
        return out;
    }

    /** A new group (discId=clientSessionId:<ms>) of the caller and discussUids, or a new name. */
    private Object updateName(Request q) {
        String name = q.need("discName").trim();
        if (name.isEmpty()) throw new ApiError(10016, "empty name");
        Store.Group g;
        if (q.need("discId").startsWith("clientSessionId:")) {
            List<Store.User> invited = users(q.need("discussUids"));
            invited.removeIf(u -> u.id == q.user.id);
            if (invited.isEmpty()) throw new ApiError(10016, "nobody to chat with");
            g = store.addGroup(name);
            g.members.add(q.user.id);
            for (Store.User u : invited) g.members.add(u.id);
            notice(g, "invite_msg", q.user, invited, "");
        } else {
            g = group(q, "discId");
            g.name = name;
            notice(g, "change_name", q.user, List.of(), name);
        }
        return new JSONObject().fluentPut("discId", g.id);
    }

    private Object invite(Request q) {
        Store.Group g = group(q, "discId");
        List<Store.User> invited = users(q.need("discussUids"));
        invited.removeIf(u -> g.members.contains(u.id));
        if (invited.isEmpty()) throw new ApiError(10016, "nobody new to invite");
        for (Store.User u : invited) g.members.add(u.id);
        notice(g, "invite_msg", q.user, invited, "");
        return new JSONObject().fluentPut("status", 1);
    }

    /** The caller leaves; the others are told, and he gets no more of the group's messages. */
    private Object leave(Request q) {
        Store.Group g = group(q, "gid");
        notice(g, "leave_disc", q.user, List.of(), "");
        g.members.remove(q.user.id);
        return new JSONObject().fluentPut("status", 1);
    }

    private void notice(Store.Group g, String type, Store.User subject, List<Store.User> objects, String object) {
        JSONArray users = new JSONArray();
        users.add(new JSONObject().fluentPut("id", "" + subject.id).fluentPut("name", subject.name));
        for (Store.User u : objects) users.add(new JSONObject().fluentPut("id", "" + u.id).fluentPut("name", u.name));
        chat.notice(g, new JSONObject().fluentPut("type", type).fluentPut("subject", "" + subject.id)
                .fluentPut("object", object).fluentPut("user", users).toString());
    }
}
