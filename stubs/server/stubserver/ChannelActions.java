// Replacement server for the app's API (the real service can't be had): this file is the long-poll
// channel, GET /api.php?r=apiChannel. It holds the request until something is queued for the user
// (Store.queue) or comet_timeout ms pass, then answers for (;;);{"t":"msg","owner":uid,"ms":[...]}
// or for (;;);{"t":"continue"}. The app counts the batches it handled on a connection in
// p_<uid>; a batch that a new connection does not acknowledge is sent again.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.ApiServer.Request;

final class ChannelActions {
    static final long MAX_TIMEOUT = 120_000;

    /** The last batch sent to a user, not yet acknowledged: {connection, pid + 1, items}. */
    private final Map<Integer, Object[]> inflight = new HashMap<>();
    private final Store store;

    ChannelActions(ApiServer s) {
        store = s.store;
        s.route("apiChannel", true, this::poll);
    }

    @SuppressWarnings("unchecked")
    private Object poll(Request q) throws InterruptedException {
        int uid = q.user.id;
        long pid = q.num("p_" + uid, -1);
        Deque<Object[]> queue = store.queueOf(uid);
        Object[] sent = inflight.remove(uid);
        if (sent != null && !(sent[0].equals(q.remote) && pid >= (long) sent[1])) {
            List<Object[]> items = (List<Object[]>) sent[2];
            for (int i = items.size() - 1; i >= 0; i--) queue.addFirst(items.get(i));
        }
        store.setOnline(q.user, true);
        long end = System.currentTimeMillis() + Math.min(Math.max(q.num("comet_timeout", 60000), 0), MAX_TIMEOUT);
        for (long left; queue.isEmpty() && !store.closed && (left = end - System.currentTimeMillis()) > 0; )
            store.wait(left);
        store.setOnline(q.user, true);
        if (queue.isEmpty()) return "for (;;);{\"t\":\"continue\"}";
        String t = (String) queue.peekFirst()[0];
        List<Object[]> items = new ArrayList<>();
        JSONArray ms = new JSONArray();
        while (!queue.isEmpty() && queue.peekFirst()[0].equals(t)) {
            items.add(queue.peekFirst());
            ms.add(queue.pollFirst()[1]);
        }
        if (pid >= 0) inflight.put(uid, new Object[]{q.remote, pid + 1, items});
        return "for (;;);" + new JSONObject().fluentPut("t", t).fluentPut("owner", uid).fluentPut("ms", ms);
    }
}
