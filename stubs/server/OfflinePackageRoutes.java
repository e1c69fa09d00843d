// Stand-in for the offline-package server (module/getAppManifest, module/getModuleInfo, package downloads,
// log upload): routes on StandInServer serving zips it builds from the files a run gives it, with their real md5.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps every published package in memory and answers getModuleInfo and downloads from that list,
 * while publish builds each zip and its md5 at once. md5 is the only mutable field, so changing it
 * alters what getModuleInfo announces but not the bytes served.
 */
public final class OfflinePackageRoutes {
    /** One published version of a module. md5 is what getModuleInfo announces (the zip's real md5). */
    public static final class Package {
        public final String moduleId, env, version, entryUrl;
        public final int upgradeStrategy;
        public final byte[] zip;
        public String md5;

        Package(String moduleId, String env, String version, String entryUrl, int upgradeStrategy, byte[] zip) {
            this.moduleId = moduleId;
            this.env = env;
            this.version = version;
            this.entryUrl = entryUrl;
            this.upgradeStrategy = upgradeStrategy;
            this.zip = zip;
            this.md5 = md5(zip);
        }

        String fileName() {
            return moduleId + "-" + env + "-" + version + ".zip";
        }
    }

    private final StandInServer server;
    private final List<Package> packages = new CopyOnWriteArrayList<>();
    /** App manifest's onlineEntries: entry url -> module id. */
    public final Map<String, String> onlineEntries = new ConcurrentHashMap<>();
    /** Module ids answered with 1003 (unavailable). */
    public final Set<String> unavailable = ConcurrentHashMap.newKeySet();
    /** Whether downloads honour Range requests (206) or always send the whole file (200). */
    public volatile boolean ranges = true;
    /** Bodies of the log uploads received. */
    public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());

    public OfflinePackageRoutes(StandInServer server) {
        this.server = server;
        server.handle("/module/getAppManifest", this::appManifest);
        server.handle("/module/getModuleInfo", this::moduleInfo);
        server.handle("/offline/files/", this::download);
        server.handle("/api/upload/addFeedback", exchange -> {
            uploads.add(StandInServer.body(exchange));
            StandInServer.json(exchange, "{\"code\":200,\"message\":\"ok\"}");
        });
    }

    /**
     * Start-command hook: each sub-folder of dir is a module (folder name = module id, env "prod",
     * version "1.0.0", entry https://<id>.example/index.html) listed in the app manifest.
     */
    public static OfflinePackageRoutes install(StandInServer server, String dir) throws IOException {
        OfflinePackageRoutes routes = new OfflinePackageRoutes(server);
        File[] folders = new File(dir).listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                Map<String, byte[]> files = new TreeMap<>();
                for (File f : Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                    files.put(folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f.toPath()));
                }
                String entryUrl = "https://" + folder.getName() + ".example/index.html";
                routes.publish(folder.getName(), "prod", "1.0.0", entryUrl, 0, files, null);
                routes.onlineEntries.put(entryUrl, folder.getName());
            }
        }
        return routes;
    }

    /**
     * Zips files (path in the package -> bytes) with an mpp.manifest that maps each file's url (beside
     * entryUrl) to its path, plus the given wildcard rules.
     */
    public Package publish(String moduleId, String env, String version, String entryUrl, int upgradeStrategy,
                           Map<String, byte[]> files, Map<String, String> ruleMap) throws IOException {
        String base = entryUrl.substring(0, entryUrl.lastIndexOf('/') + 1);
        Map<String, String> resourceMap = new LinkedHashMap<>();
        for (String path : files.keySet()) resourceMap.put(base + path, path);
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("builtIn", false);
        manifest.put("env", env);
        manifest.put("moduleId", moduleId);
        manifest.put("md5", "");
        manifest.put("version", version);
        manifest.put("entryUrl", entryUrl);
        manifest.put("upgradeStrategy", upgradeStrategy);
        manifest.put("changelog", "version " + version);
        manifest.put("resourceMap", resourceMap);
        manifest.put("ruleMap", ruleMap);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mpp.manifest"));
            zip.write(new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        Package p = new Package(moduleId, env, version, entryUrl, upgradeStrategy, bytes.toByteArray());
        packages.add(p);
        return p;
    }

    private void appManifest(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("builtIn", false);
        data.put("name", q.get("appId"));
        data.put("version", q.get("appVersion"));
        data.put("onlineEntries", onlineEntries);
        StandInServer.json(exchange, envelope(0, data));
    }

    private void moduleInfo(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String moduleId = q.get("moduleId"), env = q.get("env"), version = q.get("moduleVersion");
        if (unavailable.contains(moduleId)) {
            StandInServer.json(exchange, envelope(1003, null));
            return;
        }
        Package found = null;
        // The loop does not stop at a match, so the last published package matching module and env
        // wins; an empty or missing moduleVersion matches any version.
        for (Package p : packages) {
            if (p.moduleId.equals(moduleId) && p.env.equals(env) && (version == null || version.isEmpty() || p.version.equals(version))) found = p;
        }
        if (found == null) {
            StandInServer.json(exchange, envelope(1002, null));
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("builtIn", false);
        data.put("env", found.env);
        data.put("moduleId", found.moduleId);
        data.put("downloadPath", server.baseUrl() + "offline/files/" + found.fileName());
        data.put("md5", found.md5);
        data.put("version", found.version);
        data.put("entryUrl", found.entryUrl);
        data.put("upgradeStrategy", found.upgradeStrategy);
        data.put("changelog", "version " + found.version);
        StandInServer.json(exchange, envelope(0, data));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/offline/files/".length());
        Package found = null;
        for (Package p : packages) if (p.fileName().equals(name)) found = p;
        if (found == null) {
            StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] zip = found.zip;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (ranges && range != null && range.startsWith("bytes=")) {
            // Only one bytes=from-to range is read: for a 1000-byte zip, bytes=200- gives 200-999
            // and bytes=200-5000 is clipped to 200-999, while a suffix form such as bytes=-500
            // does not parse.
            String[] ends = range.substring(6).split("-", -1);
            int from = Integer.parseInt(ends[0]);
            int to = ends[1].isEmpty() ? zip.length - 1 : Math.min(Integer.parseInt(ends[1]), zip.length - 1);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(zip, from, part, 0, part.length);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
            StandInServer.reply(exchange, 206, "application/zip", part);
        } else {
            StandInServer.reply(exchange, 200, "application/zip", zip);
        }
    }

    private static String envelope(int code, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        // Any code other than 0 and 1002 gets the message unavailable, which is what 1003 uses.
        body.put("message", code == 0 ? "ok" : code == 1002 ? "not registered" : "unavailable");
        body.put("data", data);
        return new Gson().toJson(body);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Requiring eq > 0 drops pairs with no = and pairs with an empty key.
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
