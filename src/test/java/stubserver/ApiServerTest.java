package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The replacement server's rules that the app's jobs rest on. */
public class ApiServerTest {
    private ApiServer server;

    @Before
    public void setUp() throws IOException {
        server = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String call(String query, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api.php?" + query).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject post(String query, String form) throws IOException {
        return JSON.parseObject(call(query, form));
    }

    @Test
    public void codeIsCheckedThenUsedUpByRegister() throws IOException {
        post("r=getregisterverifier&flag=resend", "mobile=%2B15550100&countryCode=%2B1");
        String code = server.lastCode("+15550100");
        String wrong = code.equals("0000") ? "1111" : "0000";
        JSONObject bad = post("r=oauth/checkCode", "code=" + wrong + "&type=reg&account=%2B15550100");
        assertEquals(10044, bad.getIntValue("error_code"));
        assertEquals(1, bad.getJSONObject("didi_code").getIntValue("nums_error_verify"));
        String reg = "r=register";
        String form = "account=%2B15550100&mpass=0cc175b9c0f1b6a831c399e269772661&type=2&nick=Ann&verifier=" + code;
        assertTrue(post(reg, form).containsKey("oauth_token"));
        assertEquals(10026, post(reg, form).getIntValue("error_code"));
        assertEquals(10045, post("r=oauth/checkCode", "code=" + code + "&account=%2B15550100").getIntValue("error_code"));
    }

    @Test
    public void tokenIsCheckedAndChannelAnswers() throws Exception {
        Store.User u;
        String token;
        synchronized (server.store) {
            u = server.store.addUser("+15550101", "x", "Bob");
            token = server.store.issueToken(u)[0];
        }
        String me = "__uid=" + u.id + "&oauth_token=";
        assertEquals(10010, post(me + "bad&r=users/show", "user_id=" + u.id).getIntValue("error_code"));
        assertEquals(10013, post("__uid=1&oauth_token=" + token + "&r=users/show", "user_id=1").getIntValue("error_code"));
        assertFalse(post(me + token + "&r=users/show", "user_id=" + u.id).containsKey("error_code"));

        String poll = me + token + "&r=apiChannel&comet_timeout=300";
        long t0 = System.currentTimeMillis();
        assertEquals("for (;;);{\"t\":\"continue\"}", call(poll, null));
        assertTrue(System.currentTimeMillis() - t0 >= 300);
        server.queue(u.id, "msg", new JSONObject().fluentPut("type", "msg"));
        assertEquals("for (;;);{\"t\":\"msg\",\"owner\":" + u.id + ",\"ms\":[{\"type\":\"msg\"}]}", call(poll, null));
    }
}
