// Replacement server for the app's API (the real service can't be had): this file holds the cloud
// album. cloudAlbum/enable turns it on for the caller; cloudAlbum/upload keeps a picture, or a
// video's thumbnail (slice 0) and segments (1..slice_count), the video showing once its last
// segment is in; cloudAlbum/delete marks items deleted; cloudAlbum/syncdata lists what changed
// after a time. Each change takes the next update time of the user's album. The files are served
// at /hcloud/<uid in hex>/: <hashid>.jpg, <hashid>_<size>_<0|1>.jpg (scaled to fit size),
// <hashid>_720p.m3u8 (the video's playlist) and <hashid>_720p_<n>.ts. State: Store.User.album.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class AlbumActions {
    private final Store store;

    AlbumActions(ApiServer s) {
        store = s.store;
        s.route("cloudAlbum/enable", true, q -> {
            q.user.albumEnabled = true;
            return new JSONObject().fluentPut("status", 1);
        });
        s.route("cloudAlbum/upload", true, this::upload);
        s.route("cloudAlbum/delete", true, q -> {
            long time = latest(q.user);
            for (String hashId : q.need("array_hashid").split(",")) {
                Store.AlbumItem item = q.user.album.get(hashId);
                if (item == null) throw new ApiError(10016, "no such item " + hashId);
                item.deleted = true;
                item.updateTime = ++time;
            }
            return new JSONObject().fluentPut("status", 1).fluentPut("latest_updateTime", time);
        });
        s.route("cloudAlbum/syncdata", true, q -> {
            long since = q.num("latest_updateTime", 0);
            JSONArray list = new JSONArray();
            for (Store.AlbumItem item : q.user.album.values()) {
                if (item.updateTime > since) {
                    list.add(new JSONObject(item.fields).fluentPut("update_time", item.updateTime)
                            .fluentPut("status", item.deleted ? 1 : 0).fluentPut("dc", "local"));
                }
            }
            return list;
        });
        s.route("/hcloud/", false, this::file);
    }

    /** The newest update time of the user's album (0 when empty). */
    private static long latest(Store.User u) {
        long t = 0;
        for (Store.AlbumItem item : u.album.values()) t = Math.max(t, item.updateTime);
        return t;
    }

    private Object upload(Request q) {
        Store.User u = q.user;
        if (!u.albumEnabled) throw new ApiError(10016, "cloud album not enabled");
        String hashId = q.need("hashid");
        byte[] file = q.files.get("file");
        if (file == null) throw new ApiError(10016, "missing file");
        Store.AlbumItem item = u.album.computeIfAbsent(hashId, k -> new Store.AlbumItem());
        for (String key : new String[]{"taken_time", "type", "width", "height", "duration", "latitude",
                "longitude", "screenshot", "transpose", "targetduration", "slice_count"}) {
            if (q.params.containsKey(key)) item.fields.put(key, q.params.get(key));
        }
        item.fields.put("hashid", hashId);
        if (q.params.containsKey("arr_slice_time")) item.fields.put("arr_slice_time", JSON.parseArray(q.params.get("arr_slice_time")));
        int slice = (int) q.num("slice_id", 0);
        int count = (int) q.num("slice_count", 0);
        item.slices.put(slice, file);
        JSONObject reply = new JSONObject().fluentPut("status", 1).fluentPut("slice_id", slice);
        boolean complete = count == 0 || item.slices.size() == count + 1;
        if (complete && item.updateTime == 0) {
            long pre = latest(u);
            item.updateTime = pre + 1;
            item.deleted = false;
            reply.fluentPut("pre_updateTime", pre).fluentPut("latest_updateTime", item.updateTime).fluentPut("dc", "local");
        }
        return reply;
    }

    /** A file of an album item, by the names VideoAlbumMetaData gives them. */
    private Object file(Request q) throws IOException {
        String[] path = q.action.split("/");
        if (path.length != 4) throw new ApiError(10020, "no such file");
        Store.User u = store.user(Long.parseLong(path[2], 16));
        String name = path[3];
        String hashId = name.replaceAll("(_720p(_\\d+)?)?(_\\d+_[01])?\\.(jpg|m3u8|ts)$", "");
        Store.AlbumItem item = u == null ? null : u.album.get(hashId);
        if (item == null || item.deleted || item.updateTime == 0) throw new ApiError(10020, "no such file");
        if (name.endsWith(".m3u8")) {
            JSONArray times = item.fields.getJSONArray("arr_slice_time");
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:"
                    + item.fields.getString("targetduration") + "\n#EXT-X-MEDIA-SEQUENCE:1\n");
            for (int i = 0; i < times.size(); i++) {
                m3u8.append("#EXTINF:").append(times.getDouble(i)).append(",\n").append(hashId).append("_720p_").append(i + 1).append(".ts\n");
            }
            return m3u8.append("#EXT-X-ENDLIST\n").toString();
        }
        if (name.endsWith(".ts")) {
            byte[] segment = item.slices.get(Integer.parseInt(name.substring(name.lastIndexOf('_') + 1, name.length() - 3)));
            if (segment == null) throw new ApiError(10020, "no such file");
            return segment;
        }
        byte[] picture = item.slices.get(0);
        String[] size = name.substring(hashId.length(), name.length() - 4).split("_");
        return size.length == 3 ? scale(picture, Integer.parseInt(size[1])) : picture;
    }

    /** The picture as a JPEG that fits in a square of max pixels (as it is if it already fits). */
    private static byte[] scale(byte[] jpeg, int max) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (img == null || Math.max(img.getWidth(), img.getHeight()) <= max) return jpeg;
        double f = (double) max / Math.max(img.getWidth(), img.getHeight());
        int w = Math.max(1, (int) (img.getWidth() * f)), h = Math.max(1, (int) (img.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }
}
