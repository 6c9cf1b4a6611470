// Stand-in for the antivirus backend: prints each infected item POSTed to it, one a line.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class InfectedItemsBackend {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            new String(exchange.getRequestBody().readAllBytes()).lines().forEach(i -> System.out.println("infected: " + i));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening");
    }
}
