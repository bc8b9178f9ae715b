// Replacement server for the app's API (the real service can't be had): this file holds the
// friend space's notifications: what others did to the user (followed him, asked to be his friend,
// liked or commented his posts, or answered his comment). After each action they are found from
// Store's follows, friend requests and posts, once each; the owner is told on the channel
// (notification_update), but not of a post he muted. Listed newest first (paged by time for the list screen, by id for the feed's
// counter), with a detail, deleted one by one or all, and marked read up to an id.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;
import stubserver.Store.Notice;
import stubserver.Store.User;

final class NotificationActions {
    private final Store store;

    NotificationActions(ApiServer s) {
        store = s.store;
        s.route("notifications/list", true, this::list);
        s.route("notifications/detail", true, q -> {
            Notice n = mine(q, q.num("id", 0));
            JSONObject row = new JSONObject().fluentPut("last_time", "" + n.time).fluentPut("content", n.text)
                    .fluentPut("user", store.userJson(store.user(n.from), q.user));
            return new JSONObject().fluentPut("id", "" + n.id).fluentPut("uid", "" + n.owner).fluentPut("type", n.type)
                    .fluentPut("objectid", "" + n.target).fluentPut("last_time", "" + n.time)
                    .fluentPut("list", new JSONArray().fluentAdd(row));
        });
        s.route("notifications/del", true, q -> {
            boolean all = "1".equals(q.str("all", "0"));
            if (all) {
                for (Notice n : store.notices.values()) if (n.owner == q.user.id) n.deleted = true;
            } else {
                mine(q, q.num("id", 0)).deleted = true;
            }
            return new JSONObject();
        });
        s.route("notifications/mark", true, q -> {
            store.noticesRead.merge(q.user.id, q.num("max_id", 0), Math::max);
            return new JSONObject();
        });
        s.route("Notifications/mutePost", true, q -> {
            long post = q.num("feed_id", 0);
            if ("1".equals(q.str("mute", "1"))) store.mutedPosts.computeIfAbsent(q.user.id, k -> new java.util.HashSet<>()).add(post);
            else store.mutedPosts.getOrDefault(q.user.id, new java.util.HashSet<>()).remove(post);
            return new JSONObject().fluentPut("result", "true");
        });
    }

    private Notice mine(Request q, long id) {
        for (Notice n : store.notices.values()) {
            if (n.id == id && n.owner == q.user.id && !n.deleted) return n;
        }
        throw new ApiError(10020, "no such notification");
    }

    /** Finds what arose since the last action and tells each owner on the channel. */
    void sync() {
        for (User u : store.users()) {
            for (int f : u.follows) {
                tell(store.addNotice("follow:" + u.id + ":" + f, f, u.id, "noti_follow", u.id, 0, ""), 4);
            }
            for (int f : u.followRequests) {
                tell(store.addNotice("follow_req:" + f + ":" + u.id, u.id, f, "noti_follow_req", f, 0, ""), 4);
            }
            // The friend request itself is told by FriendActions.
            u.requests.forEach((from, r) -> store.addNotice("friend:" + from + ":" + u.id, u.id, from,
                    "noti_friend", from, 0, r.getString("req_content")));
        }
        for (Store.Post p : store.posts.values()) {
            if (p.deleted) continue;
            for (int liker : p.likes) {
                if (liker != p.author) post(store.addNotice("like:" + p.id + ":" + liker, p.author, liker, "noti_feed_like", p.id, 0, ""));
            }
            for (Store.Comment c : p.comments.values()) {
                if (c.deleted) continue;
                if (c.author != p.author) post(store.addNotice("comment:" + c.id, p.author, c.author, "noti_feed_comment", p.id, c.id, c.text));
                if (c.replyUid != 0 && c.replyUid != c.author && c.replyUid != p.author) {
                    post(store.addNotice("reply:" + c.id, c.replyUid, c.author, "noti_feed_comment", p.id, c.id, c.text));
                }
            }
        }
    }

    /** A notice about a post: told, unless the owner muted the post (then it is kept as deleted). */
    private void post(Notice n) {
        if (n == null) return;
        if (store.mutedPosts.getOrDefault(n.owner, java.util.Collections.emptySet()).contains(n.target)) n.deleted = true;
        else tell(n, 3);
    }

    /** Tells the owner of a new notice on the channel (type: 3 about a post, 4 a follow). */
    void tell(Notice n, int type) {
        if (n == null) return;
        JSONObject data = new JSONObject().fluentPut("type", type).fluentPut("triggeruid", n.from)
                .fluentPut("user", store.userJson(store.user(n.from), store.user(n.owner)));
        store.queue(n.owner, "msg", new JSONObject().fluentPut("type", "notification_update")
                .fluentPut("notification_data", data));
    }

    /**
     * The user's notices, newest first: with "type" (pre: newer than notification_id, post: older)
     * as the feed's counter asks, else by time (next_notification_id: newer, prev_notification_id:
     * older) as the list screen asks.
     */
    private Object list(Request q) {
        int count = (int) q.num("count", 20);
        String dir = q.str("type", null);
        long cursor = q.num("notification_id", 0), next = q.num("next_notification_id", 0),
                prev = q.num("prev_notification_id", 0);
        List<Notice> mine = new ArrayList<>();
        for (Notice n : store.notices.values()) {
            if (n.owner != q.user.id || n.deleted) continue;
            boolean in = dir != null ? cursor == 0 || ("post".equals(dir) ? n.id < cursor : n.id > cursor)
                    : (next == 0 || n.time > next) && (prev == 0 || n.time < prev);
            if (in) mine.add(0, n);
        }
        JSONArray items = new JSONArray();
        for (Notice n : mine.subList(0, Math.min(count > 0 ? count : 20, mine.size()))) {
            User from = store.user(n.from);
            JSONObject o = new JSONObject();
            o.put("id", n.id);
            o.put("type", n.type);
            o.put("num", 1);
            o.put("target_id", n.target);
            o.put("abstract", from.name);
            o.put("lasttime", n.time);
            o.put("icon2", from.avatar);
            o.put("last_word", n.text);
            o.put("user", store.userJson(from, q.user));
            o.put("notify_type", List.of("noti_feed_like", "noti_feed_comment", "noti_follow", "noti_friend").indexOf(n.type) + 1);
            o.put("notify_uid", n.from);
            o.put("comment_id", n.commentId);
            o.put("comment_text", n.commentId != 0 ? n.text : "");
            o.put("is_read", n.id <= store.noticesRead.getOrDefault(q.user.id, 0L) ? 1 : 0);
            Store.Post p = n.type.startsWith("noti_feed") ? store.posts.get(n.target) : null;
            if (p != null) o.fluentPut("feed_id", p.id).fluentPut("feed_uid", p.author).fluentPut("feed_text", p.text);
            items.add(o);
        }
        return new JSONObject().fluentPut("list", items);
    }
}
