/*
 * Stand-in for the power-management agent that the PowerLog applet talks to; the real agent
 * cannot be had here. It keeps the power event log in a plain text file and answers the applet's
 * requests on the JDK's own HTTP server, printing one line for each request it gets:
 *   GET  /CPMAGENT/POW.CPM          the log file's lines, then a line "EOF"
 *   POST /CPMAGENT/POW.CPM          body "CLEAR" empties the log file
 *   POST /CPMAGENT/INFORMATION.CPM  accepted
 *   GET  /powerlog.jar, /powerlog.jnlp  the applet and its launch file for javaws
 * Any other request gets 404. Start it from the project's root:
 *   java stubs/CpmAgent.java [port (8765)] [log file (stubs/sample.log)]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CpmAgent {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path log = Path.of(args.length > 1 ? args[1] : "stubs/sample.log");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, log));
        server.start();
        System.out.println("CpmAgent on http://127.0.0.1:" + port + "/ with log " + log);
    }

    static synchronized void handle(HttpExchange exchange, Path log) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + path + " \"" + body.replace("\n", "\\n") + "\"");

        int status = 200;
        byte[] reply = new byte[0];
        if (method.equals("GET") && path.equals("/CPMAGENT/POW.CPM")) {
            StringBuilder text = new StringBuilder();
            for (String line : Files.readAllLines(log))
                text.append(line).append('\n');
            reply = text.append("EOF\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("POST") && path.equals("/CPMAGENT/POW.CPM")) {
            if (body.trim().equals("CLEAR"))
                Files.write(log, new byte[0]);
            else
                status = 400;
        } else if (method.equals("POST") && path.equals("/CPMAGENT/INFORMATION.CPM")) {
            status = 200;
        } else if (method.equals("GET") && path.equals("/powerlog.jar")) {
            reply = Files.readAllBytes(Path.of("target/powerlog.jar"));
        } else if (method.equals("GET") && path.equals("/powerlog.jnlp")) {
            reply = Files.readAllBytes(Path.of("stubs/powerlog.jnlp"));
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
