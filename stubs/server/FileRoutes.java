// Stand-in for the file host that PDF links point at: serves /files/<name>.pdf, a one-page PDF made on request.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds each PDF in memory from the requested name, so any name ending in .pdf answers 200 and
 * nothing is read from disk.
 */
public final class FileRoutes {
    private FileRoutes() {
    }

    /** GET /files/<name>.pdf answers a PDF whose page reads the name; any other name is 404. */
    public static void add(StandInServer server) {
        server.handle("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            if (!name.endsWith(".pdf")) {
                StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            StandInServer.reply(exchange, 200, "application/pdf", pdf(name));
        });
    }

    /** A minimal PDF 1.4 file: one A4 page with one line of Helvetica text. */
    public static byte[] pdf(String text) {
        String safe = text.replaceAll("[()\\\\]", "");
        String stream = "BT /F1 18 Tf 72 770 Td (" + safe + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            // Each xref entry is the byte offset of its object, which is exact because write emits
            // one byte per character.
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, sb.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
