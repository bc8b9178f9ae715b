// Replacement server for the app's API (the real service can't be had): this file holds the
// chat, one-to-one and in groups (type=discuss, to=the group's id; the groups are GroupActions'). It keeps the messages, read marks and uploaded files in memory, answers
// chat/sendBin (text, picture, sticker, voice, forward, a file of FileActions'), checkMessage, history, conversationList,
// delmsg, markread, markVoicePlayed and setTyping, and the avatar upload; it queues each new
// message, deletion, read mark and typing note on the channel of the users it concerns, and
// serves the stored files at /api.php?r=chat/file&id=N.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.imageio.ImageIO;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class ChatActions {
    private static final class Msg {
        int id, from, to, psticker, voiceTime, width, height, relay;
        /** 3: a file (chat/upload's), 4: a voice call's record, 6: a video call's (its text is the talk time in seconds). */
        int resourceType;
        Store.ChatFile file;
        String clientId, text = "", original, sticker, voice, bubble = "";
        long clientTime, serverTime;
        boolean deleted, voicePlayed;
        /** Sent to a group (to is its id). */
        boolean disc;
        /** Who has the message: both sides, or the group's members when it was sent. */
        final Set<Integer> members = new HashSet<>();
    }

    private final ApiServer server;
    private final Store store;
    private final List<Msg> msgs = new ArrayList<>();
    /** readMarks.get(reader).get(partner): the highest message id of that chat the reader read. */
    private final Map<Integer, Map<Integer, Integer>> readMarks = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private int nextMsgId = 1;

    ChatActions(ApiServer s) {
        server = s;
        store = s.store;
        s.route("chat/sendBin", true, this::send);
        s.route("chat/checkMessage", true, this::check);
        s.route("chat/history", true, this::history);
        s.route("chat/conversationList", true, this::conversationList);
        s.route("chat/delmsg", true, this::delete);
        s.route("chat/markread", true, this::markRead);
        s.route("chat/markVoicePlayed", true, this::markVoicePlayed);
        s.route("chat/setTyping", true, this::setTyping);
        s.route("account/update_profile_imageBin", true, this::updateIcon);
        s.route("chat/file", false, q -> {
            byte[] f = files.get((int) q.num("id", 0));
            if (f == null) throw new ApiError(10020, "no such file");
            return f;
        });
    }

    private String keep(byte[] data) {
        int id = files.size() + 1;
        files.put(id, data);
        return "http://127.0.0.1:" + server.port() + "/api.php?r=chat/file&id=" + id;
    }

    /** Only one-to-one chats: the partner must be a user. */
    private Store.User partner(Request q, String key) {
        String type = q.str("type", "friend");
        if (!"friend".equals(type)) throw new ApiError(10016, "only friend chats are served");
        Store.User to = store.user(q.num(key, 0));
        if (to == null) throw new ApiError(10013, "invalid user");
        return to;
    }

    /** A group chat of the caller's: type=discuss and the group's id under key. */
    private Store.Group group(Request q, String key) {
        Store.Group g = store.group(q.num(key, 0));
        if (g == null || !g.members.contains(q.user.id)) throw new ApiError(10016, "not a member of this group");
        return g;
    }

    /** A free call's record in the chat of its two sides, from the caller. */
    void callRecord(int from, int to, boolean video, int talkSeconds) {
        Msg m = new Msg();
        m.from = from;
        m.to = to;
        m.members.add(from);
        m.members.add(to);
        m.clientId = "c" + nextMsgId;
        m.clientTime = m.serverTime = System.currentTimeMillis();
        m.text = String.valueOf(talkSeconds);
        m.resourceType = video ? 6 : 4;
        m.id = nextMsgId++;
        msgs.add(m);
        push(m, false);
    }

    private Object send(Request q) {
        Store.User me = q.user;
        Msg m = new Msg();
        m.from = me.id;
        if ("discuss".equals(q.str("type", ""))) {
            Store.Group g = group(q, "to");
            m.to = g.id;
            m.disc = true;
            m.members.addAll(g.members);
        } else {
            Store.User to = partner(q, "to");
            if (to.blocked.contains(me.id)) throw new ApiError(10008, "blocked");
            m.to = to.id;
            m.members.add(me.id);
            m.members.add(to.id);
        }
        m.clientId = q.str("msg_id", "");
        m.clientTime = q.num("client_time", System.currentTimeMillis());
        m.serverTime = System.currentTimeMillis();
        m.text = q.str("msg_text", "");
        m.bubble = q.str("bubbleName", "");
        long relay = q.num("relay_message_id", 0);
        if (relay != 0) {
            Msg src = find((int) relay);
            if (src == null || src.deleted || !src.members.contains(me.id))
                throw new ApiError(10016, "no such message to forward");
            m.text = src.text;
            m.original = src.original;
            m.width = src.width;
            m.height = src.height;
            m.sticker = src.sticker;
            m.psticker = src.psticker;
            m.voice = src.voice;
            m.file = src.file;
            if (m.file != null) m.resourceType = 3;
            m.voiceTime = src.voiceTime;
            m.relay = src.id;
        } else if (q.num("has_voice", 0) > 0) {
            if (q.body.length == 0) throw new ApiError(10016, "missing voice");
            m.voice = keep(q.body);
            m.voiceTime = (int) q.num("has_voice", 0);
            m.text = "";
        } else if ("sticker".equals(q.str("picture_type", ""))) {
            m.sticker = m.text;
            m.text = "";
        } else if ("psticker".equals(q.str("picture_type", ""))) {
            m.psticker = (int) q.num("msg_text", 0);
            m.text = "";
            m.original = StickerActions.stickerUrl(server, m.psticker);
            if (m.original == null) throw new ApiError(10016, "no such sticker");
            m.width = m.height = StickerActions.SIZE;
        } else if (q.num("has_picture", 0) == 1) {
            if (q.body.length == 0) throw new ApiError(10016, "missing picture");
            m.original = keep(q.body);
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(q.body));
                m.width = img.getWidth();
                m.height = img.getHeight();
            } catch (Exception e) {
                throw new ApiError(10016, "not a picture");
            }
        } else if (q.num("resource_type", 0) == 3) {
            m.file = store.chatFiles.get((int) q.num("resource_id", 0));
            if (m.file == null) throw new ApiError(10016, "no such file");
            m.resourceType = 3;
        } else if (m.text.isEmpty()) {
            throw new ApiError(10016, "empty message");
        }
        m.id = nextMsgId++;
        msgs.add(m);
        push(m, false);
        JSONObject payload = new JSONObject();
        payload.put("messageId", m.id);
        payload.put("discId", m.disc ? m.to : 0);
        payload.put("orginal", m.voice != null ? m.voice : m.original != null ? m.original : "");
        return "for (;;);" + new JSONObject().fluentPut("payload", payload);
    }

    /**
     * A new or deleted message goes to the channel of both sides (the sender's other clients), or
     * of the group's members, while they are online; one who is not finds it in the conversation
     * list and the history.
     */
    void push(Msg m, boolean deleted) {
        Store.User from = store.user(m.from);
        JSONObject o = new JSONObject();
        o.put("type", m.disc ? "discuss" : "msg");
        o.put("from", m.from);
        o.put("to", m.to);
        o.put("from_name", from == null ? "" : from.name);
        o.put("from_photo", from == null ? "" : from.avatar);
        o.put("to_name", m.disc ? store.group(m.to).name : store.user(m.to).name);
        o.put("to_photo", m.disc ? "" : store.user(m.to).avatar);
        o.put("del_msg", deleted ? 1 : 0);
        JSONObject msg = body(m);
        msg.put("msgID", m.clientId);
        msg.put("time", m.serverTime);
        msg.put("messageId", m.id);
        msg.put("clientTime", m.clientTime);
        msg.put("serverTime", m.serverTime);
        msg.put("prev_id", prevId(m));
        o.put("msg", msg);
        for (int id : m.members) {
            if (store.isOnline(store.user(id))) store.queue(id, "msg", o);
        }
    }

    /** A system message (from 1) to a group's members: its text is the notice's JSON. */
    void notice(Store.Group g, String text) {
        Msg m = new Msg();
        m.from = 1;
        m.to = g.id;
        m.disc = true;
        m.members.addAll(g.members);
        m.text = text;
        m.clientId = "n" + nextMsgId;
        m.clientTime = m.serverTime = System.currentTimeMillis();
        m.id = nextMsgId++;
        msgs.add(m);
        push(m, false);
    }

    private int prevId(Msg m) {
        int prev = 0;
        for (Msg x : msgs) if (x.id < m.id && x.disc == m.disc && (m.disc ? x.to == m.to : sameChat(x, m.from, m.to))) prev = x.id;
        return prev;
    }

    /** The part of a message both the channel and the history carry. */
    private JSONObject body(Msg m) {
        JSONObject msg = new JSONObject();
        msg.put("text", m.text);
        msg.put("bubbleName", m.bubble);
        msg.put("resource_type", m.resourceType);
        if (m.original != null || m.sticker != null || m.psticker != 0) {
            JSONObject images = new JSONObject();
            if (m.original != null) {
                JSONObject size = new JSONObject().fluentPut("width", m.width).fluentPut("height", m.height);
                for (String k : new String[]{"original", "photo1", "photo2"}) {
                    images.put(k, m.original);
                    images.put(k + "_size", size);
                }
            }
            if (m.sticker != null) images.put("sticker", m.sticker);
            if (m.psticker != 0) images.put("psticker", m.psticker);
            msg.put("images", images);
        }
        if (m.file != null) {
            msg.put("file", new JSONObject().fluentPut("name", m.file.name).fluentPut("size", m.file.data.length)
                    .fluentPut("original", FileActions.url(server, m.file)));
        }
        if (m.voice != null) {
            msg.put("voice", new JSONObject().fluentPut("original", m.voice)
                    .fluentPut("voice_time", String.valueOf(m.voiceTime))
                    .fluentPut("is_voice_played", m.voicePlayed ? 1 : 0));
        }
        return msg;
    }

    private JSONObject historyJson(Msg m) {
        Store.User from = store.user(m.from);
        JSONObject o = new JSONObject();
        o.put("from", m.from);
        o.put("to", m.to);
        o.put("s_tm", m.serverTime);
        o.put("msgId", m.clientId);
        JSONObject msg = body(m);
        msg.put("messageId", String.valueOf(m.id));
        msg.put("msg_status", m.deleted ? 1 : 0);
        o.put("msg", msg);
        o.put("sender_user", new JSONObject().fluentPut("profile_image_url", from == null ? "" : from.avatar)
                .fluentPut("name", from == null ? "" : from.name));
        return o;
    }

    private static boolean sameChat(Msg m, int a, int b) {
        return !m.disc && ((m.from == a && m.to == b) || (m.from == b && m.to == a));
    }

    /** A message of the chat me has with other (a user, or a group), as me has it. */
    private boolean inChat(Msg m, int me, int other) {
        return store.group(other) != null ? m.disc && m.to == other && m.members.contains(me) : sameChat(m, me, other);
    }

    private Msg find(int id) {
        for (Msg m : msgs) if (m.id == id) return m;
        return null;
    }

    private int readMark(int reader, int partner) {
        return readMarks.computeIfAbsent(reader, k -> new HashMap<>()).getOrDefault(partner, 0);
    }

    /** The last `count` messages of a chat older than before (0: the newest), oldest first. */
    private JSONArray page(int me, int other, long before, int count) {
        List<Msg> chat = new ArrayList<>();
        for (Msg m : msgs) if (inChat(m, me, other) && (before <= 0 || m.id < before)) chat.add(m);
        JSONArray out = new JSONArray();
        for (Msg m : chat.subList(Math.max(0, chat.size() - count), chat.size())) out.add(historyJson(m));
        return out;
    }

    private Object check(Request q) {
        String clientId = q.need("msg_id");
        for (Msg m : msgs) {
            if (m.from == q.user.id && clientId.equals(m.clientId)) {
                return new JSONObject().fluentPut("message_id", m.id)
                        .fluentPut("mobile_original_pic", m.voice != null ? m.voice : m.original != null ? m.original : "");
            }
        }
        return new JSONObject().fluentPut("message_id", 0);
    }

    private Object history(Request q) {
        int me = q.user.id;
        if ("discuss".equals(q.str("type", ""))) {
            Store.Group g = store.group(q.num("id", 0));
            if (g == null) throw new ApiError(10016, "no such group");
            JSONObject o = new JSONObject();
            o.put("history", page(me, g.id, q.num("prev_id", 0), (int) Math.min(q.num("count", 20), 100)));
            o.put("max_been_read_id", 0);
            o.put("max_sent_ok_id", lastId(me, g.id, me));
            o.put("statusLastUpdateTime", System.currentTimeMillis());
            o.put("total_mem_count", g.members.size());
            return o;
        }
        Store.User other = partner(q, "id");
        JSONObject o = new JSONObject();
        o.put("history", page(me, other.id, q.num("prev_id", 0), (int) Math.min(q.num("count", 20), 100)));
        o.put("max_been_read_id", readMark(other.id, me));
        o.put("max_sent_ok_id", lastId(me, other.id, me));
        o.put("statusLastUpdateTime", System.currentTimeMillis());
        o.put("onlined", store.isOnline(other) ? 1 : 0);
        o.put("last_seen", other.lastSeen / 1000);
        return o;
    }

    /** The highest id of the chat's messages sent by from (0: by either side). */
    private int lastId(int a, int b, int from) {
        int last = 0;
        for (Msg m : msgs) if (inChat(m, a, b) && (from == 0 || m.from == from)) last = m.id;
        return last;
    }

    private Object conversationList(Request q) {
        int me = q.user.id;
        long after = q.num("next_session_id", 0);
        TreeMap<Integer, Integer> lastByPartner = new TreeMap<>();
        for (Msg m : msgs) {
            if (m.disc && m.members.contains(me)) lastByPartner.put(m.to, m.id);
            else if (!m.disc && (m.from == me || m.to == me)) lastByPartner.put(m.from == me ? m.to : m.from, m.id);
        }
        List<Integer> partners = new ArrayList<>(lastByPartner.keySet());
        partners.sort((a, b) -> lastByPartner.get(b) - lastByPartner.get(a));
        JSONArray list = new JSONArray();
        for (int p : partners.subList(0, (int) Math.min(partners.size(), q.num("count", 500)))) {
            Msg last = find(lastByPartner.get(p));
            if (last.id <= after) continue;
            Store.Group g = store.group(p);
            int unread = 0;
            for (Msg m : msgs) if (inChat(m, me, p) && m.from != me && m.id > readMark(me, p) && !m.deleted) unread++;
            JSONObject o = new JSONObject();
            o.put("mid", last.id);
            o.put("sid", p);
            o.put("fid", last.from);
            o.put("fname", last.from == 1 ? "" : store.user(last.from).name);
            o.put("type", g != null ? "discuss" : "pvp_chat");
            o.put("sicon", g != null ? "" : store.user(p).avatar);
            o.put("sname", g != null ? g.name : store.user(p).name);
            o.put("mtype", last.voice != null ? "voice" : last.sticker != null || last.psticker != 0 ? "sticker"
                    : last.original != null ? "picture" : "text");
            o.put("text", last.text);
            o.put("time", last.serverTime / 1000);
            o.put("unreadCnt", unread);
            o.put("is_voice_played", last.voicePlayed ? 1 : 0);
            o.put("max_been_read_id", readMark(p, me));
            o.put("max_sent_ok_id", lastId(me, p, me));
            o.put("history", page(me, p, 0, 20));
            list.add(o);
        }
        return new JSONObject().fluentPut("list", list);
    }

    /** Only the sender deletes a message; both sides are told. */
    private Object delete(Request q) {
        Msg m = find((int) q.num("msg_id", 0));
        if (m == null || m.from != q.user.id) throw new ApiError(10016, "no such message");
        if (!m.deleted) {
            m.deleted = true;
            push(m, true);
        }
        return new JSONObject().fluentPut("status", 1);
    }

    /** The reader read the chat with session_id up to messageId; the partner sees the mark. */
    private Object markRead(Request q) {
        int me = q.user.id;
        int partner = (int) q.num("session_id", 0);
        int mark = (int) q.num("messageId", 0);
        if (store.user(partner) == null && store.group(partner) == null) throw new ApiError(10013, "invalid user");
        if (mark > readMark(me, partner) && store.group(partner) != null) {
            readMarks.get(me).put(partner, mark);
        } else if (mark > readMark(me, partner)) {
            readMarks.get(me).put(partner, mark);
            JSONObject o = new JSONObject();
            o.put("type", "sys_notify_message_read_common");
            o.put("subtype", "chatmsg");
            o.put("markId", mark);
            o.put("statusLastUpdateTime", System.currentTimeMillis());
            o.put("extraParam", me + "_0");
            store.queue(partner, "msg", o);
        }
        return new JSONObject().fluentPut("status", 1);
    }

    private Object markVoicePlayed(Request q) {
        Msg m = find((int) q.num("messageId", 0));
        if (m == null || m.to != q.user.id || m.voice == null) throw new ApiError(10016, "no such voice message");
        m.voicePlayed = true;
        return new JSONObject().fluentPut("status", 1);
    }

    private Object setTyping(Request q) {
        int to = (int) q.num("conversationId", 0);
        int type = (int) q.num("typeId", 0);
        Store.Group g = type == 2 ? group(q, "conversationId") : null;
        if (g == null && (store.user(to) == null || type != 0)) throw new ApiError(10016, "no such chat");
        JSONObject o = new JSONObject();
        o.put("conversationId", g != null ? g.id : q.user.id);
        o.put("type", type);
        o.put("user_id", q.user.id);
        // Only to those online, as push sends a message: a queued note reached the next login stale.
        for (int id : g == null ? Set.of(to) : g.members)
            if (id != q.user.id && store.isOnline(store.user(id))) store.queue(id, "update_typing", o);
        return new JSONObject().fluentPut("status", 1);
    }

    private Object updateIcon(Request q) {
        if (q.body.length == 0) throw new ApiError(10016, "missing picture");
        String url = keep(q.body);
        q.user.avatar = url;
        return new JSONObject().fluentPut("higt_icon_url", url).fluentPut("large_icon_url", url)
                .fluentPut("mid_icon_url", url);
    }
}
