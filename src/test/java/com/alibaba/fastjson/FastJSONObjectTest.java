package com.alibaba.fastjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fastjson replacement: parse, nested reads, the org.json-style fallbacks, writing, bad input. */
public class FastJSONObjectTest {

    @Test
    public void parsesReadsNestedValuesAndWrites() {
        FastJSONObject o = JSON.parseObject("{\"user\":{\"id\":\"42\",\"tags\":[{\"n\":\"a\"}]},\"ok\":true}");
        FastJSONObject user = o.getJSONObject("user");
        assertEquals(42, user.getIntValue("id"));
        assertEquals("a", user.getJSONArray("tags").getJSONObject(0).getString("n"));
        assertTrue(o.has("ok"));

        user.put("name", "x");
        FastJSONArray arr = new FastJSONArray().put(o);
        assertEquals("[{\"user\":{\"id\":\"42\",\"tags\":[{\"n\":\"a\"}],\"name\":\"x\"},\"ok\":true}]",
                arr.toJSONString());
    }

    @Test
    public void optFallbacksAndBadText() {
        FastJSONObject o = FastJSONObject.parseObject("{\"n\":\"abc\",\"s\":\"t\"}");
        assertEquals(0, o.optInt("n"));
        assertEquals("", o.optString("missing"));
        assertNull(o.optString("missing", null));
        assertNull(o.optJSONObject("s"));
        assertNull(JSON.parseObject(""));
        for (String bad : new String[] {"{bad", "[1]"}) {
            try {
                JSON.parseObject(bad);
                throw new AssertionError(bad);
            } catch (FastJSONException expected) {
            }
        }
    }
}
