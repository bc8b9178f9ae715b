// Replacement server for the app's API (the real service can't be had): this file holds the sticker
// store and the chat bubbles. It keeps a small catalogue in Store (sets by keyword, newest first,
// three stickers each; two bubbles) whose images are plain one-colour placeholders it draws itself,
// and answers sticker/getKeywords (pages of sets by seq), sticker/getSticker (a set's stickers),
// sticker/search_new (one JSON line a page) and register/GetBubbleJson2 (each bubble's name, md5
// and zip: config.json, cover, icon, and each side's bubble and voice images).
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class StickerActions {
    static final int PAGE = 20, SEARCH_PAGE = 12, SIZE = 120;
    private static final String[] SETS = {"birds", "dogs", "cats"};
    private static final String[] BUBBLES = {"sun", "sea"};

    private final ApiServer server;
    private final Store store;

    StickerActions(ApiServer s) throws IOException {
        server = s;
        store = s.store;
        int id = 1;
        for (int seq = 1; seq <= SETS.length; seq++) {
            String keyword = SETS[seq - 1];
            store.stickerSets.put(keyword, seq);
            s.route("/sticker/cover_" + keyword + ".png", false, q -> png(keyword.hashCode(), SIZE / 2));
            for (int i = 0; i < 3; i++, id++) {
                int sid = store.addSticker(id, keyword).id;
                s.route("/sticker/" + sid + ".png", false, q -> png(sid * 40, SIZE));
                s.route("/sticker/" + sid + "_pre.png", false, q -> png(sid * 40, SIZE / 2));
            }
        }
        for (int i = 0; i < BUBBLES.length; i++) {
            Store.Bubble b = store.addBubble(BUBBLES[i]);
            b.zip = bubbleZip(i * 120 + 60);
            b.md5 = md5(b.zip);
            s.route("/skin/" + b.name + ".zip", false, q -> {
                b.downloads++;
                return b.zip;
            });
        }
        s.route("sticker/getKeywords", true, this::keywords);
        s.route("sticker/getSticker", true, q -> {
            JSONArray out = new JSONArray();
            for (Store.Sticker st : store.stickers.values()) {
                if (st.keyword.equals(q.need("keyword"))) out.add(item(st));
            }
            return out;
        });
        s.route("sticker/search_new", true, this::search);
        s.route("register/GetBubbleJson2", true, q -> {
            JSONArray out = new JSONArray();
            for (Store.Bubble b : store.bubbles.values()) {
                out.add(new JSONObject().fluentPut("name", b.name).fluentPut("md5", b.md5)
                        .fluentPut("url", host() + "/skin/" + b.name + ".zip").fluentPut("isNew", true));
            }
            return out;
        });
    }

    private String host() {
        return "http://127.0.0.1:" + server.port();
    }

    /** The image a chat shows for an open sticker (null: no such sticker). */
    static String stickerUrl(ApiServer s, int id) {
        return s.store.stickers.containsKey(id) ? "http://127.0.0.1:" + s.port() + "/sticker/" + id + ".png" : null;
    }

    /** type 0: the sets older than seq (0: the newest), newest first; type 1: those newer than seq. */
    private Object keywords(Request q) {
        long seq = q.num("seq", 0);
        boolean newer = q.num("type", 0) == 1;
        List<String> sets = new ArrayList<>(store.stickerSets.keySet());
        sets.sort((a, b) -> store.stickerSets.get(b) - store.stickerSets.get(a));
        JSONArray out = new JSONArray();
        for (String k : sets) {
            int s = store.stickerSets.get(k);
            if (out.size() < PAGE && (newer ? s > seq : seq <= 0 || s < seq)) {
                out.add(new JSONObject().fluentPut("id", s).fluentPut("seq", s).fluentPut("keyword", k)
                        .fluentPut("cover", host() + "/sticker/cover_" + k + ".png")
                        .fluentPut("cover_width", SIZE / 2).fluentPut("cover_height", SIZE / 2).fluentPut("times", 0));
            }
        }
        return out;
    }

    private JSONObject item(Store.Sticker st) {
        return new JSONObject().fluentPut("source_id", st.id).fluentPut("pre_id", st.id)
                .fluentPut("sticker_width", SIZE).fluentPut("sticker_height", SIZE).fluentPut("file_size", 0)
                .fluentPut("pre_sticker", host() + "/sticker/" + st.id + "_pre.png")
                .fluentPut("sticker", host() + "/sticker/" + st.id + ".png")
                .fluentPut("url", host() + "/sticker/" + st.id + ".png");
    }

    /** The stickers of the sets whose keyword holds the words, a page at a time, as one line. */
    private Object search(Request q) {
        String words = q.need("keyword").trim().toLowerCase(Locale.ROOT);
        if (words.isEmpty()) throw new ApiError(10016, "empty keyword");
        List<Store.Sticker> found = new ArrayList<>();
        for (Store.Sticker st : store.stickers.values()) if (st.keyword.contains(words)) found.add(st);
        int pages = (found.size() + SEARCH_PAGE - 1) / SEARCH_PAGE;
        int from = (int) Math.max(0, (q.num("page", 1) - 1) * SEARCH_PAGE);
        JSONArray page = new JSONArray();
        for (Store.Sticker st : found.subList(Math.min(from, found.size()), Math.min(from + SEARCH_PAGE, found.size()))) {
            page.add(item(st).fluentPut("total_page", pages));
        }
        return new JSONObject().fluentPut("sticker", page) + "\n";
    }

    /** A zip of the files a downloaded bubble needs, its images in one colour. */
    private static byte[] bubbleZip(int hue) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write("{\"text_color\":\"FF000000\",\"text_shadow_color\":\"00000000\"}".getBytes(StandardCharsets.UTF_8));
            List<String> names = new ArrayList<>(List.of("cover.png", "icon.png"));
            for (String side : new String[]{"", "_l"}) {
                for (String n : new String[]{"normal%s.9.png", "pressed%s.9.png", "img_normal%s.9.png",
                        "img_pressed%s.9.png", "ico_voice%s.png", "ico_voice_play1%s.png",
                        "ico_voice_play2%s.png", "ico_voice_play3%s.png"}) {
                    names.add(String.format(n, side));
                }
            }
            for (String n : names) {
                zip.putNextEntry(new ZipEntry(n));
                zip.write(png(n.startsWith("pressed") ? hue + 20 : hue, 48));
            }
        }
        return bytes.toByteArray();
    }

    /** A square PNG of one colour (hue in degrees). */
    static byte[] png(int hue, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Math.floorMod(hue, 360)) / 360f, 0.45f, 0.95f);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
