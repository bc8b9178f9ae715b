// Replacement server for the app's API (the real service can't be had): this file holds the post
// screens' actions on Store's posts (FeedActions posts them): a post as the detail screen reads it,
// with its last 20 comments (statuses/getStatusInfo); its comments paged back from a comment id
// (statuses/comments); like and unlike (statuses/like) and the likers (statuses/likelist); text
// and voice comments (statuses/comment, statuses/CommentBin; the voice is served at
// r=post/voice&id=<comment id>); deleting a comment, by its author or the post's
// (statuses/DeleteComment, as FeedActions has it); comments turned off or on by the author
// (statuses/enableComment); a post sent with its picture's bytes, who may see it, whether comments
// are on and its city (statuses/uploadBin; the picture is served at r=post/picture&id=<post id>);
// reports (Blocks/ReportFeed); the posts a user liked, newest first, by page
// (statuses/like_timeline); the count of friends' posts newer than
// an id (statuses/newPost); and the lists of a #tag: its hot posts, most liked first, by page
// (statuses/new_tag_timeline), and its top posts grouped by day in the caller's time zone, days
// before a date (statuses/new_tagtop_timeline; new_top_timeline the same over all the posts the
// user may see).
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;
import stubserver.Store.Comment;
import stubserver.Store.Post;
import stubserver.Store.User;

final class PostActions {
    private final ApiServer server;
    private final Store store;

    PostActions(ApiServer s) {
        server = s;
        store = s.store;
        s.route("statuses/getStatusInfo", true, q -> {
            Post p = store.posts.get(q.num("id", 0));
            JSONArray list = new JSONArray();
            if (p != null && visible(q.user, p)) {
                JSONArray comments = new JSONArray();
                List<Comment> live = live(p);
                for (Comment c : live.subList(Math.max(0, live.size() - 20), live.size())) comments.add(commentJson(p, c, q.user));
                list.add(postJson(p, q.user).fluentPut("commentList", comments));
            }
            return new JSONObject().fluentPut("statuses", list);
        });
        s.route("statuses/comments", true, q -> {
            Post p = seen(q, "id");
            long before = q.num("prev_cursor", 0);
            List<Comment> page = new ArrayList<>();
            for (Comment c : live(p)) if (before == 0 || c.id < before) page.add(0, c);
            JSONArray list = new JSONArray();
            for (Comment c : page.subList(0, Math.min(page.size(), (int) q.num("count", 20)))) list.add(commentJson(p, c, q.user));
            return new JSONObject().fluentPut("total", live(p).size()).fluentPut("enable_comment", open(p) ? 1 : 0)
                    .fluentPut("comment_list", list);
        });
        s.route("statuses/like", true, q -> {
            Post p = seen(q, "id");
            if ("0".equals(q.str("action", "1"))) {
                if (p.likes.remove(q.user.id)) p.unlikes.add(q.user.id);
            } else {
                p.likes.add(q.user.id);
                p.unlikes.remove(q.user.id);
            }
            p.version = ++store.version;
            return new JSONObject().fluentPut("like", p.likes.contains(q.user.id) ? 1 : 0).fluentPut("feed_id", p.id)
                    .fluentPut("status", true).fluentPut("like_num", "" + p.likes.size());
        });
        s.route("statuses/likelist", true, q -> {
            Post p = seen(q, "feed_id");
            JSONArray list = new JSONArray();
            List<Integer> likers = new ArrayList<>(p.likes);
            for (int i = likers.size() - 1; i >= 0 && list.size() < q.num("count", 20); i--) {
                list.add(store.userJson(store.user(likers.get(i)), q.user));
            }
            return new JSONObject().fluentPut("total", likers.size()).fluentPut("dtype", q.num("type", 2))
                    .fluentPut("list", list);
        });
        s.route("statuses/comment", true, q -> commentJson(seen(q, "id"), comment(q, q.str("comment", "").trim(), null), q.user));
        s.route("statuses/CommentBin", true, q -> {
            if (q.body.length == 0) throw new ApiError(10016, "missing voice");
            return commentJson(seen(q, "id"), comment(q, "", q.body), q.user);
        });
        s.route("statuses/DeleteComment", true, q -> {
            Post p = seen(q, "feed_id");
            Comment c = p.comments.get(q.num("comment_id", 0));
            if (c == null || c.deleted) throw new ApiError(20102, "comment deleted");
            if (c.author != q.user.id && p.author != q.user.id) throw new ApiError(10005, "permission denied");
            c.deleted = true;
            p.version = ++store.version;
            return new JSONObject();
        });
        s.route("post/voice", false, q -> {
            byte[] v = store.voices.get(q.num("id", 0));
            if (v == null) throw new ApiError(10020, "no such voice");
            return v;
        });
        s.route("statuses/uploadBin", true, q -> {
            // The body is the picture's has_picture bytes, then any voice's (kept no further).
            int picture = (int) Math.min(q.num("has_picture", 0), q.body.length);
            String text = q.str("msg", "").trim();
            if (text.isEmpty() && picture <= 0) throw new ApiError(10016, "empty post");
            Post p = store.addPost(q.user.id);
            p.text = text;
            if (picture > 0) p.picture = java.util.Arrays.copyOf(q.body, picture);
            // Friends see a public, friends' or followers' post alike (1); only me (-3) is 4.
            p.privacy = "-3".equals(q.str("privacy_value", "")) ? 4 : 1;
            p.city = q.str("city", "");
            if ("0".equals(q.str("enable_comment", "1"))) store.commentsOff.add(p.id);
            return new JSONObject().fluentPut("status", postJson(p, q.user));
        });
        s.route("post/picture", false, q -> {
            Post p = store.posts.get(q.num("id", 0));
            if (p == null || p.picture == null) throw new ApiError(10020, "no such picture");
            return p.picture;
        });
        s.route("statuses/enableComment", true, q -> {
            Post p = seen(q, "feed_id");
            if (p.author != q.user.id) throw new ApiError(10005, "permission denied");
            if ("1".equals(q.str("enable_comment", "1"))) store.commentsOff.remove(p.id);
            else store.commentsOff.add(p.id);
            p.version = ++store.version;
            return new JSONObject().fluentPut("feed_id", "" + p.id).fluentPut("enable_comment", open(p) ? "1" : "0");
        });
        s.route("statuses/like_timeline", true, q -> {
            List<Post> liked = new ArrayList<>();
            for (Post p : store.posts.values()) if (p.likes.contains((int) q.num("user_id", 0)) && visible(q.user, p)) liked.add(0, p);
            int count = (int) Math.max(1, q.num("count", 20)), from = (int) Math.max(0, q.num("page", 1) - 1) * count;
            JSONArray list = new JSONArray();
            for (Post p : liked.subList(Math.min(from, liked.size()), Math.min(from + count, liked.size()))) list.add(postJson(p, q.user));
            return new JSONObject().fluentPut("statuses", list);
        });
        s.route("statuses/newPost", true, q -> {
            long max = q.num("maxFeedId", 0);
            int unread = 0;
            for (Post p : store.posts.values()) if (p.id > max && p.author != q.user.id && visible(q.user, p)) unread++;
            return new JSONObject().fluentPut("num_unread", unread);
        });
        s.route("statuses/new_tag_timeline", true, q -> {
            List<Post> hot = tagged(q);
            hot.sort((a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(b.id, a.id));
            int count = (int) Math.max(1, q.num("count", 20)), from = (int) Math.max(0, q.num("page", 1) - 1) * count;
            JSONArray list = new JSONArray();
            for (Post p : hot.subList(Math.min(from, hot.size()), Math.min(from + count, hot.size()))) list.add(postJson(p, q.user));
            return new JSONObject().fluentPut("statuses", list);
        });
        s.route("statuses/new_tagtop_timeline", true, q -> days(q, tagged(q)));
        s.route("statuses/new_top_timeline", true, q -> days(q, tagged(q)));
        s.route("Blocks/ReportFeed", true, q -> {
            seen(q, "id");
            store.reports.add(new JSONObject().fluentPut("by", q.user.id).fluentPut("feed_id", q.num("id", 0))
                    .fluentPut("report", q.str("report", "")).fluentPut("type", q.str("type", "")));
            return new JSONObject().fluentPut("result", "true");
        });
    }

    /** The author's, or a friend's that he lets this user see. */
    static boolean visible(User me, Post p) {
        return !p.deleted && (p.author == me.id || me.friends.contains(p.author)
                && (p.privacy == 1 || p.privacy == 6 && p.canSee.contains(me.id)));
    }

    private Post seen(Request q, String key) {
        Post p = store.posts.get(q.num(key, 0));
        if (p == null || !visible(q.user, p)) throw new ApiError(20101, "post deleted");
        return p;
    }

    /** The posts the user may see that name #tag (all of them without a tag). */
    private List<Post> tagged(Request q) {
        String tag = q.str("tag", "").toLowerCase(Locale.ROOT);
        List<Post> out = new ArrayList<>();
        for (Post p : store.posts.values()) {
            String text = p.text.toLowerCase(Locale.ROOT);
            int at = text.indexOf("#" + tag);
            boolean named = tag.isEmpty() || at >= 0 && (at + tag.length() + 1 == text.length()
                    || !Character.isLetterOrDigit(text.charAt(at + tag.length() + 1)));
            if (named && visible(q.user, p)) out.add(p);
        }
        return out;
    }

    /** Up to three days of posts before date (s; "0": from today), newest day first, most liked first. */
    private JSONObject days(Request q, List<Post> posts) {
        ZoneId zone;
        try {
            zone = ZoneId.of(q.str("timeZone", "UTC"));
        } catch (RuntimeException e) {
            zone = ZoneOffset.UTC;
        }
        long before = q.num("date", 0);
        TreeMap<LocalDate, List<Post>> byDay = new TreeMap<>(Comparator.reverseOrder());
        for (Post p : posts) {
            LocalDate day = Instant.ofEpochSecond(p.time).atZone(zone).toLocalDate();
            if (before == 0 || day.atStartOfDay(zone).toEpochSecond() < before) byDay.computeIfAbsent(day, k -> new ArrayList<>()).add(p);
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<LocalDate, List<Post>> e : byDay.entrySet()) {
            if (array.size() == 3) break;
            List<Post> day = e.getValue();
            day.sort((a, b) -> b.likes.size() - a.likes.size());
            JSONArray statuses = new JSONArray();
            for (Post p : day) statuses.add(postJson(p, q.user));
            array.add(new JSONObject().fluentPut("date", e.getKey().atStartOfDay(zone).toEpochSecond())
                    .fluentPut("RFCDate", DateTimeFormatter.RFC_1123_DATE_TIME.format(e.getKey().atStartOfDay(zone)))
                    .fluentPut("total_number", day.size())
                    .fluentPut("statuses", statuses));
        }
        return new JSONObject().fluentPut("array", array);
    }

    private boolean open(Post p) {
        return !store.commentsOff.contains(p.id);
    }

    private static List<Comment> live(Post p) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : p.comments.values()) if (!c.deleted) out.add(c);
        return out;
    }

    private Comment comment(Request q, String text, byte[] voice) {
        Post p = seen(q, "id");
        if (!open(p) && p.author != q.user.id) throw new ApiError(10005, "comments are off");
        if (voice == null && text.isEmpty()) throw new ApiError(10016, "empty comment");
        Comment c = store.addComment(p, q.user.id, text, q.num("reply_comment", 0));
        if (voice != null) store.voices.put(c.id, voice);
        return c;
    }

    JSONObject postJson(Post p, User viewer) {
        JSONObject o = new JSONObject();
        o.put("id", "" + p.id);
        o.put("text", p.text);
        o.put("created_at", "" + p.time);
        o.put("uid", p.author);
        o.put("user", store.userJson(store.user(p.author), viewer));
        o.put("favorited", p.likes.contains(viewer.id));
        o.put("favorate_num", "" + p.likes.size());
        o.put("comment_num", "" + live(p).size());
        o.put("enable_comment", open(p) ? 1 : 0);
        o.put("privacy", p.privacy);
        if (p.picture != null) o.fluentPut("bmiddle_pic", pictureUrl(server, p)).fluentPut("original_pic", pictureUrl(server, p));
        for (Object m : JSON.parseArray(p.media)) {
            JSONObject pic = (JSONObject) m;
            if (pic.getIntValue("type") == 1) continue;
            // The picture's address as the app's album builds it (VideoAlbumMetaData.getPictureUrl).
            String url = "https://files.example/didicloud/" + pic.getString("hashid") + ".jpg";
            JSONObject size = new JSONObject().fluentPut("width", pic.getIntValue("width")).fluentPut("height", pic.getIntValue("height"));
            o.fluentPut("bmiddle_pic", url).fluentPut("original_pic", url).fluentPut("bmiddle_pic_size", size)
                    .fluentPut("original_pic_size", size);
            break;
        }
        return o;
    }

    /** Where a post's uploaded picture is served. */
    static String pictureUrl(ApiServer server, Post p) {
        return "http://127.0.0.1:" + server.port() + "/api.php?r=post/picture&id=" + p.id;
    }

    private JSONObject commentJson(Post p, Comment c, User viewer) {
        JSONObject o = new JSONObject();
        o.put("id", "" + c.id);
        o.put("feed_id", "" + p.id);
        o.put("text", c.text);
        o.put("created_at", "" + c.time);
        o.put("user", store.userJson(store.user(c.author), viewer));
        byte[] voice = store.voices.get(c.id);
        if (voice != null) {
            o.put("voice_original", "http://127.0.0.1:" + server.port() + "/api.php?r=post/voice&id=" + c.id);
        }
        Comment to = p.comments.get(c.replyCommentId);
        if (to != null) {
            o.put("reply_comment", new JSONObject().fluentPut("id", "" + to.id).fluentPut("text", to.text)
                    .fluentPut("user", store.userJson(store.user(to.author), viewer)));
        }
        return o;
    }
}
