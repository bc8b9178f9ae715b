// Replacement server for the app's API (the real service can't be had): this file holds the files
// that chat messages carry. chat/checkMd5 answers the resource of a file already uploaded with that
// md5 (resourceId 0: none), chat/upload keeps a file (multipart "file" and "md5") as a new resource;
// a message names it by resource_id with resource_type 3 (ChatActions). The files are served at
// /api.php?r=chat/resource&id=N. State: Store.chatFiles.
package stubserver;

import com.alibaba.fastjson2.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Request;

final class FileActions {
    private final ApiServer server;
    private final Store store;

    FileActions(ApiServer s) {
        server = s;
        store = s.store;
        s.route("chat/checkMd5", true, q -> {
            String md5 = q.need("md5");
            for (Store.ChatFile f : store.chatFiles.values()) {
                if (f.md5.equals(md5)) return reply(f);
            }
            return new JSONObject().fluentPut("resourceId", 0).fluentPut("url", "");
        });
        s.route("chat/upload", true, this::upload);
        s.route("chat/resource", false, q -> {
            Store.ChatFile f = store.chatFiles.get((int) q.num("id", 0));
            if (f == null) throw new ApiError(10020, "no such file");
            return f.data;
        });
    }

    static String url(ApiServer s, Store.ChatFile f) {
        return "http://127.0.0.1:" + s.port() + "/api.php?r=chat/resource&id=" + f.id;
    }

    private JSONObject reply(Store.ChatFile f) {
        return new JSONObject().fluentPut("resourceId", f.id).fluentPut("url", url(server, f));
    }

    private Object upload(Request q) {
        byte[] data = q.files.get("file");
        if (data == null) throw new ApiError(10016, "missing file");
        Store.ChatFile f = new Store.ChatFile(store.chatFiles.size() + 1, q.need("md5"), q.fileNames.get("file"), data);
        store.chatFiles.put(f.id, f);
        return reply(f);
    }
}
