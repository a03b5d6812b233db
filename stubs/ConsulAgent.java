// Stand-in for a Consul agent, which no registry here serves: a plain in-memory agent for trying the
// example by hand. It keeps what is registered and answers only the calls that Spring Cloud Consul and
// the starter make. Run it with `java stubs/ConsulAgent.java [port]` (default 8500).

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConsulAgent {

    private static final String DEREGISTER = "/v1/agent/service/deregister/";

    /** Service id to service name. */
    private static final Map<String, String> services = new TreeMap<>();
    /** Raised on each change, as Consul's index is, for the blocking queries of the catalog watch. */
    private static long index = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8500;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ConsulAgent::handle);
        server.start();
        System.out.println("Consul agent stand-in listening on 127.0.0.1:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI());
        if (method.equals("PUT") && path.equals("/v1/agent/service/register")) {
            String id = field(body, "ID");
            String name = field(body, "Name");
            services.put(id != null ? id : name, name);
            change("registered " + id + " (" + name + ")");
            reply(exchange, 200, "");
        } else if (method.equals("PUT") && path.startsWith(DEREGISTER)) {
            String id = path.substring(DEREGISTER.length());
            if (services.remove(id) == null) {
                reply(exchange, 404, "Unknown service ID \"" + id + "\"");
            } else {
                change("deregistered " + id);
                reply(exchange, 200, "");
            }
        } else if (method.equals("GET") && path.equals("/v1/agent/services")) {
            reply(exchange, 200, services.entrySet().stream()
                    .map(e -> quote(e.getKey()) + ":{\"ID\":" + quote(e.getKey()) + ",\"Service\":" + quote(e.getValue()) + "}")
                    .collect(Collectors.joining(",", "{", "}")));
        } else if (method.equals("GET") && path.equals("/v1/catalog/services")) {
            // Tags always come back empty, unlike Consul, which gives each service's tags.
            reply(exchange, 200, new TreeSet<>(services.values()).stream()
                    .map(name -> quote(name) + ":[]")
                    .collect(Collectors.joining(",", "{", "}")));
        } else {
            reply(exchange, 404, "Not served by this stand-in");
        }
    }

    private static void change(String what) {
        index++;
        System.out.println("  " + what + "; now holding " + services.keySet());
    }

    /** A top-level string field of the JSON body; the stand-in needs no more of JSON than that. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every request is answered at once whatever index it passes, unlike Consul, which holds a
        // blocking query until the index moves or its wait ends.
        exchange.getResponseHeaders().set("X-Consul-Index", String.valueOf(index));
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
