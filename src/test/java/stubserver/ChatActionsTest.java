package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The chat rules of the replacement server. */
public class ChatActionsTest {
    private ApiServer server;
    private Store.User a, b, c;
    private String qa, qb, qc;

    @Before
    public void setUp() throws IOException {
        server = ApiServer.start(0);
        synchronized (server.store) {
            a = server.store.addUser("1", "x", "Ann");
            b = server.store.addUser("2", "x", "Bob");
            c = server.store.addUser("3", "x", "Cid");
            qa = "__uid=" + a.id + "&oauth_token=" + server.store.issueToken(a)[0];
            qb = "__uid=" + b.id + "&oauth_token=" + server.store.issueToken(b)[0];
            qc = "__uid=" + c.id + "&oauth_token=" + server.store.issueToken(c)[0];
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String call(String query, byte[] body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api.php?" + query).openConnection();
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body);
        }
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject post(String query, String form) throws IOException {
        String s = call(query, form.getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(s.startsWith("for (;;);") ? s.substring(9) : s);
    }

    private int send(String from, Store.User to, String extra, byte[] body) throws IOException {
        String s = call(from + "&r=chat/sendBin&msg_id=m" + System.nanoTime() + "&client_time=1&type=friend&to=" + to.id + extra, body);
        return JSON.parseObject(s.substring(9)).getJSONObject("payload").getIntValue("messageId");
    }

    @Test
    public void unreadCountsUntilReadAndTheSenderSeesTheMark() throws IOException {
        send(qa, b, "&has_picture=0&has_voice=0", "msg_text=hi".getBytes());
        int last = send(qa, b, "&has_voice=2&voice_type=high&msg_text=", new byte[]{0, 1, 0, 2});
        JSONObject row = post(qb + "&r=chat/conversationList", "next_session_id=0&count=500").getJSONArray("list").getJSONObject(0);
        assertEquals(a.id, row.getIntValue("sid"));
        assertEquals(2, row.getIntValue("unreadCnt"));
        assertEquals("voice", row.getString("mtype"));
        assertEquals(0, post(qb + "&r=chat/conversationList", "next_session_id=" + last).getJSONArray("list").size());

        post(qb + "&r=chat/markread", "messageId=" + last + "&session_id=" + a.id);
        row = post(qb + "&r=chat/conversationList", "next_session_id=0").getJSONArray("list").getJSONObject(0);
        assertEquals(0, row.getIntValue("unreadCnt"));
        assertEquals(last, post(qa + "&r=chat/history", "id=" + b.id + "&type=friend&prev_id=0&count=20").getIntValue("max_been_read_id"));
        String poll = call(qa + "&r=apiChannel&comet_timeout=100", new byte[0]);
        assertTrue(poll, poll.contains("sys_notify_message_read_common"));
    }

    @Test
    public void forwardCopiesTheMessageAndOnlyTheSenderDeletes() throws IOException {
        int voice = send(qa, b, "&has_voice=2&voice_type=high&msg_text=", new byte[]{0, 1, 0, 2});
        send(qb, c, "&relay_message_id=" + voice + "&has_picture=0&has_voice=0", "msg_text=".getBytes());
        JSONObject fwd = post(qc + "&r=chat/history", "id=" + b.id + "&type=friend&prev_id=0&count=20").getJSONArray("history").getJSONObject(0);
        String url = fwd.getJSONObject("msg").getJSONObject("voice").getString("original");
        assertEquals(4, call(url.substring(url.indexOf('?') + 1), new byte[0]).length());
        assertEquals(10016, post(qc + "&r=chat/sendBin&to=" + a.id + "&type=friend&relay_message_id=" + voice, "msg_text=").getIntValue("error_code"));

        assertEquals(10016, post(qb + "&r=chat/delmsg", "msg_id=" + voice).getIntValue("error_code"));
        post(qa + "&r=chat/delmsg", "msg_id=" + voice);
        JSONObject gone = post(qb + "&r=chat/history", "id=" + a.id + "&type=friend&prev_id=0&count=20").getJSONArray("history").getJSONObject(0);
        assertEquals(1, gone.getJSONObject("msg").getIntValue("msg_status"));
    }
}
