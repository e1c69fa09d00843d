// Stand-in for the hot-fix server (ServerConfig.baseUrl): api/patch/check answers with the status a run gives and a patch zip that it builds with jbsdiff from two files plus so_meta.txt; api/patch/upgrade and api/patch/upload print what they receive.
package server;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HotfixRoutes {
    /** The check's answer: 1 a patch is there (0 when the device already runs it), 0 nothing to do, -1 back to the base. */
    public volatile int status;
    /** The zip's md5 that the check announces: its own unless a run sets another. */
    public volatile String announcedMd5;
    /** The code that the upgrade report and the log upload get back. */
    public volatile int replyCode = 200;
    public volatile int patchCode = 1;
    /** "path body" of each request received, in order (the log upload as its form fields). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final byte[] zip;
    private final String newSoMd5;

    /**
     * A patch that turns the old libapp.so into the new one: so_meta.txt
     * ("diff,arch,oldSoMD5,patchSoMD5,newSoMD5") and lib/libapp_patch.so, the bsdiff of the two.
     */
    public HotfixRoutes(StandInServer server, byte[] oldSo, byte[] newSo, int status) throws Exception {
        this.status = status;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldSo, newSo, patch);
        newSoMd5 = md5(newSo);
        String meta = "diff,arm64-v8a," + md5(oldSo) + "," + md5(patch.toByteArray()) + "," + newSoMd5 + "\n";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zipped)) {
            out.putNextEntry(new ZipEntry("so_meta.txt"));
            out.write(meta.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("lib/libapp_patch.so"));
            out.write(patch.toByteArray());
        }
        zip = zipped.toByteArray();
        announcedMd5 = md5(zip);
        routes(server);
    }

    /** For a run: -Dhotfix.old and -Dhotfix.new name the two libapp.so files, -Dhotfix.status the answer (1). */
    public static HotfixRoutes install(StandInServer server) throws Exception {
        String oldSo = System.getProperty("hotfix.old"), newSo = System.getProperty("hotfix.new");
        if (oldSo == null || newSo == null) return null;
        return new HotfixRoutes(server, Files.readAllBytes(new File(oldSo).toPath()), Files.readAllBytes(new File(newSo).toPath()),
                Integer.parseInt(System.getProperty("hotfix.status", "1")));
    }

    private void routes(StandInServer server) {
        server.handle("/api/patch/check", exchange -> {
            String body = take(exchange.getRequestURI().getPath(), StandInServer.body(exchange));
            int answer = status == 1 && body.contains("\"currentVersion\":\"" + newSoMd5 + "\"") ? 0 : status;
            String url = server.baseUrl() + "patch/" + announcedMd5 + ".zip";
            StandInServer.json(exchange, "{\"code\":200,\"message\":\"ok\",\"data\":{\"status\":" + answer
                    + ",\"silentUpgrade\":0,\"url\":\"" + url + "\",\"desc\":\"patch " + patchCode + "\",\"md5\":\""
                    + announcedMd5 + "\",\"patchCode\":" + patchCode + "}}");
        });
        server.handle("/patch/", exchange -> StandInServer.reply(exchange, 200, "application/zip", zip));
        server.handle("/api/patch/upgrade", exchange -> {
            take(exchange.getRequestURI().getPath(), StandInServer.body(exchange));
            StandInServer.json(exchange, "{\"code\":" + replyCode + ",\"message\":\"ok\"}");
        });
        server.handle("/api/patch/upload", exchange -> {
            take(exchange.getRequestURI().getPath(), StandInServer.body(exchange));
            StandInServer.json(exchange, "{\"code\":" + replyCode + ",\"message\":\"ok\"}");
        });
    }

    private String take(String path, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.endsWith("upload")) {
            // multipart: keep each part's name and, for the log file, its size
            StringBuilder parts = new StringBuilder();
            for (String part : text.split("Content-Disposition: form-data; name=\"")) {
                if (!part.contains("\r\n\r\n") || part.startsWith("--")) continue;
                String name = part.substring(0, part.indexOf('"'));
                String value = part.substring(part.indexOf("\r\n\r\n") + 4);
                value = value.substring(0, Math.max(0, value.lastIndexOf("\r\n--")));
                parts.append(name).append('=').append(name.equals("logFile") ? "<" + value.length() + " chars>" : value).append(' ');
            }
            text = parts.toString().trim();
        }
        String line = path + " " + text;
        received.add(line);
        System.out.println("hotfix server " + line);
        return text;
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
