// Replacement server for the app's API (the real service can't be had): this file holds the
// friend space. Users post (text, media hash ids, privacy; a picture's bytes through PostActions),
// like, comment and reply, delete and change privacy (a comment is deleted by PostActions' statuses/DeleteComment); a user's timeline holds his own posts and those of his friends that he may see.
// A list reply pages by post id and tells what changed in the client's cached range since the
// version it names (Store.version counts every change). Covers set with users/updateBg are served
// at r=feed/file&id=N.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;
import stubserver.Store.Comment;
import stubserver.Store.Post;
import stubserver.Store.User;

final class FeedActions {
    static final int PAGE = 10;
    private final ApiServer server;
    private final Store store;
    private final Map<Integer, byte[]> files = new HashMap<>();

    FeedActions(ApiServer s) {
        server = s;
        store = s.store;
        s.route("oauth/fetchFeed", true, q -> list(q, 0));
        s.route("oauth/fetchProfileFeed", true, q -> list(q, (int) q.num("uid", 0)));
        s.route("oauth/feedDetail", true, this::detail);
        s.route("oauth/sendFeed", true, this::send);
        s.route("oauth/sendLike", true, this::like);
        s.route("oauth/sendComment", true, this::comment);
        s.route("oauth/deleteFeed", true, q -> {
            Post p = own(q, "feedId");
            p.deleted = true;
            p.version = ++store.version;
            return new JSONObject();
        });
        s.route("oauth/changePrivacy", true, q -> {
            Post p = own(q, "feedId");
            p.privacy = privacy(q);
            p.version = ++store.version;
            return new JSONObject();
        });
        s.route("users/updateBg", true, q -> {
            if (q.body.length == 0) throw new ApiError(10016, "missing picture");
            int id = files.size() + 1;
            files.put(id, q.body);
            q.user.background = "http://127.0.0.1:" + server.port() + "/api.php?r=feed/file&id=" + id;
            return new JSONObject().fluentPut("bgurl", q.user.background);
        });
        s.route("feed/file", false, q -> {
            byte[] f = files.get((int) q.num("id", 0));
            if (f == null) throw new ApiError(10020, "no such file");
            return f;
        });
    }

    /** In the viewer's timeline (author 0) or a user's feed: posted by him or a friend. */
    private boolean inScope(User me, Post p, int author) {
        return author != 0 ? p.author == author : p.author == me.id || me.friends.contains(p.author);
    }

    /** A post the caller may see, else 20101. */
    private Post seen(Request q, String key) {
        Post p = store.posts.get(q.num(key, 0));
        if (p == null || !PostActions.visible(q.user, p)) throw new ApiError(20101, "feed deleted");
        return p;
    }

    /** A post of the caller's, else 20101 or 10005. */
    private Post own(Request q, String key) {
        Post p = seen(q, key);
        if (p.author != q.user.id) throw new ApiError(10005, "permission denied");
        return p;
    }

    private int privacy(Request q) {
        int privacy = (int) q.num("private", 1);
        if (privacy != 1 && privacy != 4 && privacy != 6) throw new ApiError(10017, "invalid privacy");
        return privacy;
    }

    private Object list(Request q, int author) {
        User me = q.user;
        long boundary = q.num("feedId", -1);
        boolean pre = !"post".equals(q.str("type", "pre"));
        List<Post> all = new ArrayList<>();
        for (Post p : store.posts.values()) {
            if (inScope(me, p, author) && PostActions.visible(me, p)) all.add(0, p);
        }
        List<Post> page = new ArrayList<>();
        long next = 0;
        for (Post p : all) {
            if (pre ? p.id > boundary : p.id < boundary) {
                if (page.size() < PAGE) page.add(p);
                else if (next == 0) next = p.id;
            } else if (!page.isEmpty() && next == 0) {
                next = p.id;
            }
        }
        Set<Integer> users = new LinkedHashSet<>();
        JSONArray feeds = new JSONArray();
        for (Post p : page) feeds.add(json(me, p, users));
        JSONArray modify = new JSONArray();
        long max = q.num("cache_feed_id", -1), min = q.num("min_cache_feed_id", -1);
        long since = q.num("cache_feed_version", 0);
        for (Post p : store.posts.values()) {
            if (p.id < min || p.id > max || p.version <= since || !inScope(me, p, author)) continue;
            modify.add(changes(me, p, users));
        }
        return new JSONObject().fluentPut("users", users(me, users)).fluentPut("feeds", feeds)
                .fluentPut("modify", modify).fluentPut("check_update_time", store.version)
                .fluentPut("next_feed_id", next);
    }

    private Object detail(Request q) {
        Post p = store.posts.get(q.num("feedId", 0));
        Set<Integer> users = new LinkedHashSet<>();
        JSONArray feeds = new JSONArray(), modify = new JSONArray();
        if (p != null && PostActions.visible(q.user, p)) feeds.add(json(q.user, p, users));
        else modify.add(new JSONObject().fluentPut("feed_id", q.num("feedId", 0)).fluentPut("deleted", true));
        return new JSONObject().fluentPut("users", users(q.user, users)).fluentPut("feeds", feeds)
                .fluentPut("modify", modify).fluentPut("check_update_time", store.version);
    }

    /** A post as FeedBean.setJsonNew reads it. */
    private JSONObject json(User me, Post p, Set<Integer> users) {
        users.add(p.author);
        users.addAll(p.likes);
        JSONObject o = new JSONObject();
        o.put("feed_id", p.id);
        o.put("type", 0);
        o.put("pushlish_time", p.time);
        o.put("like_or_not", p.likes.contains(me.id));
        o.put("privacy", p.privacy);
        o.put("last_modify", p.version);
        o.put("author", p.author);
        o.put("voice_original", "");
        o.put("voice_time", 0);
        o.put("content", new JSONObject().fluentPut("text", p.text).fluentPut("photo_hashids", JSON.parseArray(p.media)));
        if (p.picture != null) {
            JSONObject pic = new JSONObject().fluentPut("url", PostActions.pictureUrl(server, p));
            o.getJSONObject("content").put("images", JSONArray.of(new JSONObject().fluentPut("original_pic", pic).fluentPut("middle_pic", pic)));
        }
        o.put("comments", comments(p, users));
        o.put("likes", new JSONArray(new ArrayList<>(p.likes)));
        return o;
    }

    private JSONArray comments(Post p, Set<Integer> users) {
        JSONArray a = new JSONArray();
        for (Comment c : p.comments.values()) {
            if (c.deleted) continue;
            users.add(c.author);
            if (c.replyUid != 0) users.add(c.replyUid);
            a.add(new JSONObject().fluentPut("comment_id", c.id).fluentPut("create_time", c.time)
                    .fluentPut("text", c.text).fluentPut("author", c.author).fluentPut("reply_uid", c.replyUid)
                    .fluentPut("reply_comment_id", c.replyCommentId));
        }
        return a;
    }

    /** What a client holding the post must change: all of it is gone, or its comments and likes. */
    private JSONObject changes(User me, Post p, Set<Integer> users) {
        JSONObject m = new JSONObject().fluentPut("feed_id", p.id);
        if (!PostActions.visible(me, p)) return m.fluentPut("deleted", true);
        JSONArray deleted = new JSONArray();
        for (Comment c : p.comments.values()) if (c.deleted) deleted.add(c.id);
        users.addAll(p.likes);
        return m.fluentPut("comments", comments(p, users)).fluentPut("del_comments", deleted)
                .fluentPut("likes", new JSONArray(new ArrayList<>(p.likes)))
                .fluentPut("unlikes", new JSONArray(new ArrayList<>(p.unlikes)));
    }

    private JSONArray users(User me, Set<Integer> ids) {
        JSONArray a = new JSONArray();
        for (int id : ids) {
            User u = store.user(id);
            if (u != null) a.add(store.userJson(u, me));
        }
        return a;
    }

    private Object send(Request q) {
        User me = q.user;
        String tempId = q.str("temp_id", "");
        for (Post p : store.posts.values()) {
            if (p.author == me.id && !p.deleted && !tempId.isEmpty() && tempId.equals(p.tempId))
                return new JSONObject().fluentPut("feed_id", p.id).fluentPut("duplicate", true);
        }
        String text = q.str("content", "").trim();
        JSONArray media = JSON.parseArray(q.str("media", "[]"));
        if (text.isEmpty() && (media == null || media.isEmpty())) throw new ApiError(10016, "empty post");
        int privacy = privacy(q);
        long last = 0;
        for (Post p : store.posts.values()) if (inScope(me, p, 0) && PostActions.visible(me, p)) last = p.id;
        Post p = store.addPost(me.id);
        p.text = text;
        p.media = media == null ? "[]" : media.toJSONString();
        p.privacy = privacy;
        p.tempId = tempId;
        JSONArray canSee = JSON.parseArray(q.str("can_see", "[]"));
        if (canSee != null) for (int i = 0; i < canSee.size(); i++) p.canSee.add(canSee.getIntValue(i));
        return new JSONObject().fluentPut("feed_id", p.id).fluentPut("last_feed_id", last);
    }

    private Object like(Request q) {
        Post p = seen(q, "feedId");
        if (q.num("like", 1) == 1) {
            p.likes.add(q.user.id);
            p.unlikes.remove(q.user.id);
        } else if (p.likes.remove(q.user.id)) {
            p.unlikes.add(q.user.id);
        }
        p.version = ++store.version;
        return new JSONObject();
    }

    private Object comment(Request q) {
        Post p = seen(q, "feedId");
        String text = q.str("content", "").trim();
        if (text.isEmpty()) throw new ApiError(10016, "empty comment");
        Comment c = store.addComment(p, q.user.id, text, q.num("reply_comment", 0));
        return new JSONObject().fluentPut("comment_id", c.id);
    }
}
