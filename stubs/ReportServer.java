// Stand-in for the runtime report server (http://report.example/controller/pt.php), which can't be had here.
// Run: java stubs/ReportServer.java   (as root: it listens on 127.0.0.1 port 80; stubs/hosts maps report.example there)
// It takes the form POSTs that SDKNetworkApi sends, prints each report's fields, and answers with a JSON object
// made from what it received: the number of fields and the number of reports so far.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        AtomicInteger reports = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/controller/pt.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] fields = form.isEmpty() ? new String[0] : form.split("&");
            int number = reports.incrementAndGet();
            System.out.println("report " + number + " (" + exchange.getRequestMethod() + "):");
            for (String field : fields) {
                String[] pair = field.split("=", 2);
                System.out.println("  " + URLDecoder.decode(pair[0], StandardCharsets.UTF_8) + " = "
                        + (pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
            }
            byte[] answer = ("{\"code\":0,\"fields\":" + fields.length + ",\"reports\":" + number + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("report stand-in on http://127.0.0.1:80/controller/pt.php");
    }
}
