// Stand-in for a Discord webhook, which can't be reached here: a local receiver that answers
// every POST with 204, as Discord does, and prints the JSON body it got.
// Usage: java stubs/DiscordWebhookStub.java PORT   (then use http://127.0.0.1:PORT/webhook in the Agent tab)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DiscordWebhookStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) System.out.println(body);
            exchange.sendResponseHeaders(post ? 204 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Discord webhook stand-in listening on http://127.0.0.1:" + port + "/webhook");
    }
}
