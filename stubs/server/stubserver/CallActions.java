// Replacement server for the app's API (the real service can't be had): this file holds the free
// calls' signalling. The sides of a call meet in a room ("friend_<low id>_<high id>"); each
// audio/* action relays its packet to the other side's channel as {"type":"audio","data":{...}}
// with the action, "from", the call's msg_id and a rising revision, and audio/getRtcInfo gives a
// side the packets it may have missed. A call to a user who is in another call is refused with
// oncall_uid; a call that the caller leaves unanswered, or that ends by its timeout, is a missed
// call for the callee (audio/missedCalls). Each call that ends leaves its record in the two
// sides' chat.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class CallActions {
    private final Store store;
    private final ChatActions chat;

    CallActions(ApiServer s, ChatActions chat) {
        store = s.store;
        this.chat = chat;
        s.route("audio/call", true, this::ring);
        s.route("audio/newcall", true, this::ring);
        s.route("audio/join", true, this::join);
        s.route("audio/newjoin", true, this::join);
        s.route("audio/message", true, q -> {
            Store.Call c = call(q);
            JSONObject m = JSON.parseObject(q.need("message"));
            relay(c, q.user.id, "message", new JSONObject().fluentPut("message", m));
            return new JSONObject().fluentPut("status", 1);
        });
        s.route("audio/answer", true, q -> {
            Store.Call c = call(q);
            if (c.answered == 0) c.answered = System.currentTimeMillis();
            relay(c, q.user.id, "answer", new JSONObject());
            return new JSONObject().fluentPut("status", 1);
        });
        s.route("audio/decline", true, q -> end(q, "decline"));
        s.route("audio/leave", true, q -> end(q, "left"));
        s.route("audio/getmember", true, q -> new JSONObject().fluentPut("member_count", call(q).joined.size()));
        s.route("audio/getRtcInfo", true, q -> {
            JSONArray out = new JSONArray();
            long after = q.num("revision", 0);
            for (Store.Call c : store.calls.values()) {
                if (!c.msgId.equals(q.str("sessionId", ""))) continue;
                for (JSONObject p : c.packets)
                    if (p.getIntValue("to") == q.user.id && p.getIntValue("revision") > after) out.add(p);
            }
            return out;
        });
        s.route("audio/missedCalls", true, q -> {
            ArrayList<JSONObject> missed = new ArrayList<>(store.missedCalls.getOrDefault(q.user.id, new ArrayList<>()));
            store.missedCalls.remove(q.user.id);
            return new JSONObject().fluentPut("calls", missed);
        });
        for (String r : new String[]{"audio/heartbeat", "audio/start", "audio/weblog", "audio/statistics"})
            s.route(r, true, q -> new JSONObject().fluentPut("status", 1));
    }

    /** The call of the request's room and msg_id, which the caller must be a side of. */
    private Store.Call call(Request q) {
        Store.Call c = store.calls.get(q.need("room"));
        if (c == null || !c.msgId.equals(q.need("msg_id")) || (c.caller != q.user.id && c.callee != q.user.id))
            throw new ApiError(10016, "no such call");
        return c;
    }

    /** The other side's call, if he is in one with someone else. */
    private Store.Call busy(int uid, String room) {
        for (Store.Call c : store.calls.values())
            if (!c.room.equals(room) && (c.caller == uid || c.callee == uid)) return c;
        return null;
    }

    /** audio/call and audio/newcall: the first packet of a msg_id rings the callee, resends don't. */
    private Object ring(Request q) {
        JSONObject m = JSON.parseObject(q.need("message"));
        Store.User to = store.user(m.getIntValue("to"));
        String room = q.need("room");
        if (to == null || !room.equals("friend_" + Math.min(to.id, q.user.id) + "_" + Math.max(to.id, q.user.id)))
            throw new ApiError(10013, "invalid user");
        Store.Call other = busy(to.id, room);
        if (other != null)
            return new JSONObject().fluentPut("status", 0).fluentPut("oncall_uid", other.caller == to.id ? other.callee : other.caller);
        Store.Call c = store.calls.get(room);
        if (c == null || !c.msgId.equals(q.need("msg_id"))) {
            c = new Store.Call();
            c.room = room;
            c.msgId = q.need("msg_id");
            c.caller = q.user.id;
            c.callee = to.id;
            c.video = m.getIntValue("video") == 1;
            store.calls.put(room, c);
            c.joined.put(q.user.id, System.currentTimeMillis() / 1000.0);
            JSONObject p = new JSONObject().fluentPut("type", m.getString("type")).fluentPut("video", c.video ? 1 : 0)
                    .fluentPut("client_count", 1);
            if (q.params.containsKey("offer")) p.put("offer", q.params.get("offer"));
            relay(c, q.user.id, "call", p);
        }
        JSONObject times = new JSONObject();
        c.joined.forEach((k, v) -> times.put("" + k, "" + v));
        return new JSONObject().fluentPut("status", 1).fluentPut("member_count", c.joined.size()).fluentPut("join_time", times);
    }

    /** audio/join and audio/newjoin: both sides hear of the join, with the callee's SDP if sent. */
    private Object join(Request q) {
        Store.Call c = call(q);
        c.joined.put(q.user.id, System.currentTimeMillis() / 1000.0);
        JSONObject p = new JSONObject().fluentPut("member_count", c.joined.size());
        if (q.params.containsKey("offer")) p.put("offer", q.params.get("offer"));
        relay(c, q.user.id, "joined", p);
        send(c, q.user.id, "joined", p.clone());
        return new JSONObject().fluentPut("status", 1).fluentPut("member_count", c.joined.size());
    }

    /** audio/decline and audio/leave end the call; an unanswered one that the caller left is missed. */
    private Object end(Request q, String action) {
        Store.Call c = call(q);
        store.calls.remove(c.room);
        relay(c, q.user.id, action, new JSONObject());
        chat.callRecord(c.caller, c.callee, c.video, c.answered == 0 ? 0 : (int) ((System.currentTimeMillis() - c.answered) / 1000));
        if (action.equals("left") && c.answered == 0 && q.user.id == c.caller) {
            store.missedCalls.computeIfAbsent(c.callee, k -> new ArrayList<>()).add(new JSONObject()
                    .fluentPut("from", c.caller).fluentPut("msg_id", c.msgId).fluentPut("video", c.video ? 1 : 0)
                    .fluentPut("time", System.currentTimeMillis()));
        }
        return new JSONObject().fluentPut("status", 1);
    }

    /** Sends a packet of the call to the side that is not from. */
    private void relay(Store.Call c, int from, String action, JSONObject p) {
        p.put("from", from);
        send(c, from == c.caller ? c.callee : c.caller, action, p);
    }

    private void send(Store.Call c, int to, String action, JSONObject p) {
        p.put("action", action);
        p.put("msg_id", c.msgId);
        p.put("revision", ++store.revision);
        p.put("to", to);
        c.packets.add(p);
        store.queue(to, "msg", new JSONObject().fluentPut("type", "audio").fluentPut("data", p));
    }
}
