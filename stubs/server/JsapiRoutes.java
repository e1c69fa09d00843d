// Stand-in for the servers the H5 API plugins talk to (app-upgrade check, an API that pages request,
// file downloads, image/file uploads): routes on StandInServer that answer from the releases and files
// a run publishes, echo requests back, and keep what is uploaded.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class JsapiRoutes {
    /** One published app release, as the upgrade check announces it. */
    public static final class Release {
        public final String shortVersion, version, changeLog, file;
        public final boolean forceUpdate;

        public Release(String shortVersion, String version, String changeLog, boolean forceUpdate, String file) {
            this.shortVersion = shortVersion;
            this.version = version;
            this.changeLog = changeLog;
            this.forceUpdate = forceUpdate;
            this.file = file;
        }
    }

    private final StandInServer server;
    private final Gson gson = new Gson();
    /** appId -> its latest release. */
    public final Map<String, Release> releases = new ConcurrentHashMap<>();
    /** name -> bytes served under download/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The files uploaded, by the name they were stored under. */
    public final List<String> uploaded = Collections.synchronizedList(new ArrayList<>());

    private JsapiRoutes(StandInServer server) {
        this.server = server;
    }

    /** Adds the routes, with a picture (demo.png) and a video file (demo.mp4) to download. */
    public static JsapiRoutes install(StandInServer server) throws IOException {
        JsapiRoutes r = new JsapiRoutes(server);
        r.files.put("demo.png", png(64, 48));
        r.files.put("demo.mp4", "stand-in video bytes".getBytes(StandardCharsets.UTF_8));
        server.handle("/application/app/getReleasesAppVersion", r::upgrade);
        server.handle("/download/", r::file);
        server.handle("/api/", r::echo);
        server.handle("/upload", r::upload);
        return r;
    }

    /** Publishes a release for the app, with an installable file of that name. */
    public void publish(String appId, Release release, byte[] apk) {
        releases.put(appId, release);
        files.put(release.file, apk);
    }

    private void upgrade(HttpExchange ex) throws IOException {
        String appId = query(ex).get("appId");
        Release rel = appId == null ? null : releases.get(appId);
        Map<String, Object> out = new LinkedHashMap<>();
        if (rel == null) {
            out.put("code", 404);
            out.put("message", "no release for " + appId);
        } else {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("shortVersion", rel.shortVersion);
            data.put("version", rel.version);
            data.put("changeLog", rel.changeLog);
            data.put("forceUpdate", rel.forceUpdate);
            data.put("downloadPath", server.baseUrl() + "download/" + rel.file);
            data.put("appDistributionLink", "");
            data.put("minSupportVersion", "0");
            out.put("code", 200);
            out.put("message", "success");
            out.put("data", data);
        }
        StandInServer.json(ex, gson.toJson(out));
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        byte[] bytes = files.get(name);
        if (bytes == null) {
            StandInServer.reply(ex, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            StandInServer.reply(ex, 200, "application/octet-stream", bytes);
        }
    }

    /** Answers the request back: method, path, query, the Authorization header and the body. */
    private void echo(HttpExchange ex) throws IOException {
        String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", 1001);
        out.put("method", ex.getRequestMethod());
        out.put("path", ex.getRequestURI().getPath());
        out.put("query", query(ex));
        out.put("authorization", ex.getRequestHeaders().getFirst("Authorization"));
        out.put("body", body.isEmpty() ? null : JsonParser.parseString(body));
        StandInServer.json(ex, gson.toJson(out));
    }

    /** Keeps each file part of a multipart upload and answers with the URL it is served under. */
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandInServer.body(ex);
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            StandInServer.reply(ex, 400, "text/plain", "not multipart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + 9);
        String url = null;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int head = part.indexOf("\r\n\r\n");
            int fn = part.indexOf("filename=\"");
            if (head < 0 || fn < 0 || fn > head) continue;
            String fileName = part.substring(fn + 10, part.indexOf('"', fn + 10));
            String content = part.substring(head + 4, part.length() - 2);
            String stored = "upload-" + (uploaded.size() + 1) + "-" + fileName;
            files.put(stored, content.getBytes(StandardCharsets.ISO_8859_1));
            uploaded.add(stored);
            url = server.baseUrl() + "download/" + stored;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", url == null ? 1002 : 1001);
        out.put("rspCode", url == null ? "fail" : "success");
        out.put("success", url != null);
        // A CDN backend (path .../cdn) wraps the address in an object.
        out.put("data", url == null ? "" : ex.getRequestURI().getPath().endsWith("/cdn") ? Map.of("cdnPath", url) : url);
        out.put("authorization", ex.getRequestHeaders().getFirst("Authorization"));
        StandInServer.json(ex, gson.toJson(out));
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] png(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
