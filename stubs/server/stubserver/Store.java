// Replacement server for the app's API (the real service can't be had): this file holds the
// in-memory state that the feature classes share: accounts, tokens, verification codes, web-login
// sessions and each user's channel queue. ApiServer runs every action while holding this object's
// lock, so the actions need no locking of their own.
package stubserver;

import com.alibaba.fastjson2.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Store {
    public static final class User {
        public final int id;
        public String mobile, email, countryCode = "", mpass, name, description = "", avatar = "",
                background = "", ver = "";
        public int gender;
        /** Last sign of life (ms); 0 once the user went offline. */
        public long lastActive, lastSeen;
        public boolean stealth;
        /** The settings (SettingsActions): allow_* "1" or "0", share_* "-1" unset; an e-mail waiting for its link. */
        public String location = "", allowFriend = "1", allowFollow = "1", familySafe = "0", shareFb = "-1",
                shareTw = "-1", pendingEmail;
        public final Set<Integer> friends = new LinkedHashSet<>(), follows = new LinkedHashSet<>(),
                blocked = new LinkedHashSet<>();
        /** Chats whose notices the user set: friends with push off, groups with it on, in-app off. */
        public final Set<Integer> noPushFriends = new LinkedHashSet<>(), pushGroups = new LinkedHashSet<>(),
                inAppOffFriends = new LinkedHashSet<>(), inAppOffGroups = new LinkedHashSet<>();
        /**
         * Friend requests to this user by sender, and the users of his phone book suggested to him,
         * as friends/new lists them: {time (s), req_content, from_type, suggest_type, mobile}.
         */
        public final Map<Integer, JSONObject> requests = new LinkedHashMap<>(), suggested = new LinkedHashMap<>();
        /** The names this user gave others (users/rename), and the phone book he uploaded (name, iphone). */
        public final Map<Integer, String> aliases = new HashMap<>();
        public final Map<String, String> contacts = new LinkedHashMap<>();
        /** Users waiting for this one to let them follow him (he approves followers: allowFollow "0"). */
        public final Set<Integer> followRequests = new LinkedHashSet<>();
        /** The cloud album (cloudAlbum/enable, upload, delete, syncdata): on or not, its items by hash id. */
        public boolean albumEnabled;
        public final Map<String, AlbumItem> album = new LinkedHashMap<>();
        /** Where the user is (statuses/getCityInfo reads the place nearest to it), null if unknown. */
        public double[] position;

        User(int id) {
            this.id = id;
        }
    }

    /** A free call in a room ("friend_<low id>_<high id>"), from the first call packet to its end. */
    public static final class Call {
        public String room, msgId;
        public int caller, callee;
        public boolean video;
        /** Who joined the room, with the time (s) each joined. */
        public final Map<Integer, Double> joined = new LinkedHashMap<>();
        /** When the callee answered (ms), 0 before. */
        public long answered;
        /** The packets relayed in this call, each with its "to", in revision order. */
        public final List<JSONObject> packets = new ArrayList<>();
    }

    /**
     * A notification for owner about what user from did (type: noti_follow, noti_friend,
     * noti_feed_like, noti_feed_comment) to target (a post, or from himself), found once.
     */
    public static final class Notice {
        public final long id, target, commentId, time;
        public final int owner, from;
        public final String type, text;
        public boolean deleted;

        Notice(long id, int owner, int from, String type, long target, long commentId, String text, long time) {
            this.id = id;
            this.owner = owner;
            this.from = from;
            this.type = type;
            this.target = target;
            this.commentId = commentId;
            this.text = text;
            this.time = time;
        }
    }

    /** A group chat ("discuss"): its name and members, in the order they joined. */
    public static final class Group {
        public final int id;
        public String name;
        public final Set<Integer> members = new LinkedHashSet<>();

        Group(int id) {
            this.id = id;
        }
    }

    /** An open sticker of the store's catalogue, in the set named by its keyword. */
    public static final class Sticker {
        public final int id;
        public final String keyword;

        Sticker(int id, String keyword) {
            this.id = id;
            this.keyword = keyword;
        }
    }

    /** A chat bubble the server offers: its zip and the md5 that its list gives. */
    public static final class Bubble {
        public final String name;
        public byte[] zip;
        public String md5;
        /** How many times its zip was fetched. */
        public int downloads;

        Bubble(String name) {
            this.name = name;
        }
    }

    /**
     * A cloud-album item: the fields of its upload, its update time, whether it was deleted, and its
     * files by slice (a picture is slice 0; a video's thumbnail is slice 0, its segments 1..n).
     */
    public static final class AlbumItem {
        public final JSONObject fields = new JSONObject();
        public final Map<Integer, byte[]> slices = new TreeMap<>();
        public long updateTime;
        public boolean deleted;
    }

    /** A named place (the geocoder's and the city lookup's gazetteer). */
    public static final class Place {
        public final String name, city, region, country, countryCode;
        public final double lat, lng;

        public Place(String name, String city, String region, String country, String countryCode, double lat, double lng) {
            this.name = name;
            this.city = city;
            this.region = region;
            this.country = country;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public final List<Place> places = new ArrayList<>();
    /** A file a chat message carries (chat/upload): its id is its resource id, md5 its hash id. */
    public static final class ChatFile {
        public final int id;
        public final String md5, name;
        public final byte[] data;

        ChatFile(int id, String md5, String name, byte[] data) {
            this.id = id;
            this.md5 = md5;
            this.name = name;
            this.data = data;
        }
    }

    /** The chat files by resource id (from 1). */
    public final Map<Integer, ChatFile> chatFiles = new LinkedHashMap<>();
    /** A feed post. privacy: 1 all friends, 4 only the author, 6 the users in canSee. */
    public static final class Post {
        public final long id;
        public final int author;
        public String text = "", media = "[]", tempId = "", city = "";
        /** The picture sent with statuses/uploadBin (null for none). */
        public byte[] picture;
        public int privacy = 1;
        public long time, version;
        public boolean deleted;
        public final Set<Integer> canSee = new LinkedHashSet<>(), likes = new LinkedHashSet<>(),
                unlikes = new LinkedHashSet<>();
        public final Map<Long, Comment> comments = new LinkedHashMap<>();

        Post(long id, int author) {
            this.id = id;
            this.author = author;
        }
    }

    public static final class Comment {
        public long id, replyCommentId, time;
        public int author, replyUid;
        public String text;
        public boolean deleted;
    }

    private static final class Code {
        String code;
        long made;
        int errors, sent;
    }

    /** The app reports "online" every 4 minutes and never "offline". */
    static final long ONLINE_WINDOW = 300_000;
    static final long CODE_LIFE = 30 * 60_000;
    static final int MAX_CODE_ERRORS = 10;

    /** The version the server offers (/setup/apk.html) and the feedback users sent {id, text}. */
    public String versionName = "1.0", versionUrl = "/setup/digi-1.0.apk";
    public int versionCode = 1;
    public final java.util.List<String[]> feedback = new java.util.ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** uuid -> {state (0 shown, 1 scanned, 2 confirmed), uid}. */
    private final Map<String, int[]> webLogins = new HashMap<>();
    private final Map<Integer, Deque<Object[]>> queues = new HashMap<>();
    /** The calls going on, by room. */
    public final Map<String, Call> calls = new HashMap<>();
    /** Each user's missed free calls that his app has not fetched yet. */
    public final Map<Integer, List<JSONObject>> missedCalls = new HashMap<>();
    int revision;
    /** Call-out credit by user: none unless a test gives some; nothing in the app pays any. */
    public final Map<Integer, Integer> callOutCredits = new HashMap<>();
    /** Who each user entered as his inviter, once. */
    public final Map<Integer, Integer> callOutInviters = new HashMap<>();
    /** The credit an invite ID earns (0: no invite reward is paid). */
    public int inviteRewardCredits;
    /** The most credit a day's calls may use. */
    public int callOutDailyLimit = 100;
    /** The call-out screen's adverts and the settings' games adverts: none unless a test adds some. */
    public final List<JSONObject> callOutAds = new ArrayList<>(), settingAds = new ArrayList<>();
    private int nextId = 10001;

    /** The support account, 10000, that the app's feedback row chats with. */
    {
        users.put(10000, new User(10000));
        users.get(10000).name = "Support";
    }
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** The sticker store: each set's keyword with its seq (newest highest), the stickers, the bubbles. */
    public final Map<String, Integer> stickerSets = new LinkedHashMap<>();
    public final Map<Integer, Sticker> stickers = new LinkedHashMap<>();
    public final Map<String, Bubble> bubbles = new LinkedHashMap<>();
    /** Group ids stand apart from user ids, as both name chats. */
    private int nextGroupId = 900001;
    /** The posts by id; version counts every change to a post, so clients ask what changed since. */
    public final Map<Long, Post> posts = new java.util.TreeMap<>();
    public long version, nextCommentId = 1;
    boolean closed;
    /** Notices by what they are about ("like:post:uid", ...), in the order they arose. */
    public final Map<String, Notice> notices = new LinkedHashMap<>();
    /** Each user's read mark (the highest notice id read) and the posts he muted. */
    public final Map<Integer, Long> noticesRead = new HashMap<>();
    public final Map<Integer, Set<Long>> mutedPosts = new HashMap<>();
    /** Posts whose author turned comments off, voice comments by comment id, and reports of posts. */
    public final Set<Long> commentsOff = new java.util.HashSet<>();
    public final Map<Long, byte[]> voices = new HashMap<>();
    public final java.util.List<JSONObject> reports = new java.util.ArrayList<>();

    /** A notice unless one about key exists; its time (s) is after the owner's last one, so times order them. */
    public Notice addNotice(String key, int owner, int from, String type, long target, long commentId, String text) {
        if (notices.containsKey(key)) return null;
        long time = System.currentTimeMillis() / 1000;
        for (Notice n : notices.values()) if (n.owner == owner) time = Math.max(time, n.time + 1);
        Notice n = new Notice(notices.size() + 1, owner, from, type, target, commentId, text, time);
        notices.put(key, n);
        return n;
    }

    public User user(long id) {
        return users.get((int) id);
    }

    public Collection<User> users() {
        return users.values();
    }

    /** The user whose mobile number, e-mail or id is this account. */
    public User findAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.mobile) || account.equalsIgnoreCase(String.valueOf(u.email))
                    || account.equals(String.valueOf(u.id))) return u;
        }
        return null;
    }

    /** Adds a comment by author to the post, in reply to the comment replyCommentId (0: none), which must stand. */
    public Comment addComment(Post p, int author, String text, long replyCommentId) {
        Comment c = new Comment();
        c.replyCommentId = replyCommentId;
        if (c.replyCommentId != 0) {
            Comment to = p.comments.get(c.replyCommentId);
            if (to == null || to.deleted) throw new ApiServer.ApiError(20102, "comment deleted");
            c.replyUid = to.author;
        }
        c.id = nextCommentId++;
        c.author = author;
        c.text = text;
        c.time = System.currentTimeMillis() / 1000;
        p.comments.put(c.id, c);
        p.version = ++version;
        return c;
    }

    public User addUser(String mobile, String mpass, String name) {
        User u = new User(nextId++);
        u.mobile = mobile;
        u.mpass = mpass;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    public Group group(long id) {
        return groups.get((int) id);
    }

    public Collection<Group> groups() {
        return groups.values();
    }

    public Sticker addSticker(int id, String keyword) {
        Sticker st = new Sticker(id, keyword);
        stickers.put(id, st);
        return st;
    }

    public Bubble addBubble(String name) {
        Bubble b = new Bubble(name);
        bubbles.put(name, b);
        return b;
    }

    public Group addGroup(String name) {
        Group g = new Group(nextGroupId++);
        g.name = name;
        groups.put(g.id, g);
        return g;
    }

    public Post addPost(int author) {
        Post p = new Post(posts.size() + 1, author);
        p.time = System.currentTimeMillis() / 1000;
        p.version = ++version;
        posts.put(p.id, p);
        return p;
    }

    /** A new token and secret for the user. */
    public String[] issueToken(User u) {
        String[] t = {hex(16), hex(16)};
        tokens.put(t[0], u.id);
        return t;
    }

    /** The caller named by __uid if the token is his; else 10013 (no such user) or 10010. */
    public User checkToken(String uid, String token) {
        User u = null;
        try {
            u = user(Integer.parseInt(uid));
        } catch (RuntimeException ignored) {
        }
        if (u == null) throw new ApiServer.ApiError(10013, "invalid user");
        if (token == null || !Integer.valueOf(u.id).equals(tokens.get(token)))
            throw new ApiServer.ApiError(10010, "token expired");
        return u;
    }

    /** Makes a 4-digit code for a mobile number or e-mail; there is no gateway, so it is logged. */
    public String makeCode(String account, String how) {
        Code c = codes.computeIfAbsent(account, k -> new Code());
        c.code = String.format("%04d", random.nextInt(10000));
        c.made = System.currentTimeMillis();
        c.errors = 0;
        c.sent++;
        ApiServer.log(how + " to " + account + ": code " + c.code);
        return c.code;
    }

    public int codesSent(String account) {
        Code c = codes.get(account);
        return c == null ? 0 : c.sent;
    }

    public synchronized String lastCode(String account) {
        Code c = codes.get(account);
        return c == null ? null : c.code;
    }

    /**
     * Checks a code: 10045 if none is live (never made, expired, used or guessed 10 times), 10044
     * with didi_code.nums_error_verify if wrong. A used code is dropped.
     */
    public void checkCode(String account, String code, boolean use) {
        Code c = codes.get(account);
        if (c == null || c.code == null || System.currentTimeMillis() - c.made > CODE_LIFE)
            throw new ApiServer.ApiError(10045, "verifier code timeout");
        if (!c.code.equals(code)) {
            if (++c.errors >= MAX_CODE_ERRORS) c.code = null;
            ApiServer.ApiError e = new ApiServer.ApiError(10044, "verifier code error");
            e.extra.put("didi_code", new JSONObject().fluentPut("nums_error_verify", c.errors));
            throw e;
        }
        if (use) c.code = null;
    }

    /** A web page's login QR code (uuid=<this>) waiting to be scanned. */
    public synchronized String newWebLogin() {
        String uuid = hex(8);
        webLogins.put(uuid, new int[]{0, 0});
        return uuid;
    }

    /** {state, uid} of a web login, or null if unknown. */
    public int[] webLogin(String uuid) {
        return webLogins.get(uuid);
    }

    /** The user a web page is logged in as, or 0 while not confirmed. */
    public synchronized int webLoginUser(String uuid) {
        int[] w = webLogins.get(uuid);
        return w != null && w[0] == 2 ? w[1] : 0;
    }

    public boolean isOnline(User u) {
        return u.lastActive > 0 && System.currentTimeMillis() - u.lastActive < ONLINE_WINDOW;
    }

    /** Marks a user on- or offline and tells his friends when that changes. */
    public void setOnline(User u, boolean on) {
        boolean was = isOnline(u);
        long now = System.currentTimeMillis();
        u.lastActive = on ? now : 0;
        u.lastSeen = now;
        if (was == on) return;
        for (int f : u.friends) {
            JSONObject s = new JSONObject();
            s.put("friendid", u.id);
            s.put("type", "update_visibility");
            s.put("value", on ? 1 : 0);
            queue(f, "update_status", s);
        }
    }

    /** A user as UserBean.parseJson reads it, seen by viewer (null: by nobody in particular). */
    public JSONObject userJson(User u, User viewer) {
        JSONObject o = new JSONObject();
        boolean self = viewer != null && viewer.id == u.id;
        boolean friend = viewer != null && u.friends.contains(viewer.id);
        o.put("id", u.id);
        o.put("name", u.name);
        o.put("screen_name", viewer != null && viewer.aliases.containsKey(u.id) ? viewer.aliases.get(u.id) : u.name);
        o.put("original_name", u.name);
        o.put("description", u.description);
        o.put("gender", u.gender);
        for (String k : new String[]{"", "2", "3", "4"}) o.put("profile_image_url" + k, u.avatar);
        o.put("backgroud", u.background);
        o.put("isFriend", friend ? 1 : 0);
        o.put("isFollow", viewer != null && viewer.follows.contains(u.id) ? 1 : 0);
        o.put("isFollowed", viewer != null && u.follows.contains(viewer.id) ? 1 : 0);
        o.put("blockByMe", viewer != null && viewer.blocked.contains(u.id) ? 1 : 0);
        o.put("followers_count", u.follows.size());
        o.put("fans_count", users.values().stream().filter(x -> x.follows.contains(u.id)).count());
        o.put("posts_count", "" + posts.values().stream().filter(p -> p.author == u.id && !p.deleted).count());
        o.put("like_count", "" + posts.values().stream().filter(p -> p.likes.contains(u.id) && !p.deleted).count());
        o.put("ver", u.ver);
        o.put("onlined", isOnline(u) ? 1 : 0);
        o.put("last_seen", u.lastSeen / 1000);
        if (self || friend) o.put("mobile", u.mobile);
        if (self) o.put("stealth", u.stealth ? "1" : "0");
        if (self) o.fluentPut("email", u.email).fluentPut("location", u.location).fluentPut("allow_friend", u.allowFriend)
                .fluentPut("allow_follow", u.allowFollow).fluentPut("family_safe", u.familySafe)
                .fluentPut("share_fb", u.shareFb).fluentPut("share_tw", u.shareTw);
        return o;
    }

    /** Queues a channel packet of kind t for a user and wakes his waiting poll. */
    public synchronized void queue(int uid, String t, JSONObject item) {
        queueOf(uid).add(new Object[]{t, item});
        notifyAll();
    }

    Deque<Object[]> queueOf(int uid) {
        return queues.computeIfAbsent(uid, k -> new ArrayDeque<>());
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
