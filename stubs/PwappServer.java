// Stand-in for the web app's server, which is not part of this project: the three answers the app
// needs. Run: java stubs/PwappServer.java <port> <user>:<password>
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import javax.imageio.ImageIO;

public class PwappServer {
    public static void main(String[] args) throws IOException {
        String[] account = args[1].split(":", 2);
        Map<String, String> sentCodes = new Hashtable<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        // 401: unknown user or wrong password; 200: the code sent last; else 202 and a new code is "sent".
        server.createContext("/login", exchange -> {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes()));
            String user = form.get("username");
            int status = 202;
            if (!account[0].equals(user) || !account[1].equals(form.get("password"))) {
                status = 401;
            } else if (form.get("code").equals(sentCodes.get(user))) {
                sentCodes.remove(user);
                status = 200;
            } else {
                sentCodes.put(user, String.format("%06d", new Random().nextInt(1_000_000)));
                System.out.println("SMS to " + user + ": " + sentCodes.get(user));
            }
            send(exchange, status, new byte[0]);
        });
        server.createContext("/static/", exchange -> {
            String iso = exchange.getRequestURI().getPath().replaceAll(".*/|\\.js$", "");
            String id = parse(exchange.getRequestURI().getQuery()).get("id");
            send(exchange, 200, ("document.documentElement.lang = '" + iso + "'; window.languageId = " + id + ";").getBytes());
        });
        server.createContext("/bg.png", exchange -> {
            BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, 0xDDE6F0);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, png.toByteArray());
        });
        server.start();
        System.out.println("Listening on port " + args[0]);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>(Map.of("code", ""));
        for (String pair : String.valueOf(form).split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
