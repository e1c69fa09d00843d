// Stand-in for the push report server (ReportConfig.baseUrl): report/device, report/device/bind, report/device/unbind and report/message/event; prints each JSON body it receives and keeps it for a run to read.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PushReportRoutes {
    /** "path body" of each report received, in order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private PushReportRoutes() {
    }

    public static void install(StandInServer server) {
        server.handle("/report/", exchange -> {
            String body = new String(StandInServer.body(exchange), StandardCharsets.UTF_8);
            String line = exchange.getRequestURI().getPath() + " " + body;
            received.add(line);
            System.out.println("push server " + line);
            StandInServer.json(exchange, "{\"code\":200,\"message\":\"ok\"}");
        });
    }
}
