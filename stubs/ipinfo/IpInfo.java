/*
 * STAND-IN for the public IP-information service that ProxyTester asks (ip-api.com's JSON API
 * over plain HTTP), so that runs and tests stay on this machine.
 *
 *   java stubs/ipinfo/IpInfo.java PORT [places.tsv]
 *
 * Listens on 127.0.0.1:PORT and answers GET /json/ with the caller's address as it sees it, and
 * that address's country, country code, city and ISP from places.tsv (IPv4 prefixes, first match
 * wins); an address that no row covers gets the service's "fail" answer.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class IpInfo {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        List<String[]> places = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/ipinfo/places.tsv"))
            .stream().filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t")).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/json", ex -> {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String[] row = places.stream().filter(r -> covers(r[0], ip)).findFirst().orElse(null);
            String body = row == null
                ? json("status", "fail", "message", "reserved range", "query", ip)
                : json("status", "success", "country", row[1], "countryCode", row[2], "city", row[3], "isp", row[4], "query", ip);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        System.out.println("IP-information stand-in on 127.0.0.1:" + port);
    }

    /** Whether the IPv4 prefix a.b.c.d/n holds ip. */
    static boolean covers(String prefix, String ip) {
        String[] p = prefix.split("/");
        int bits = p.length > 1 ? Integer.parseInt(p[1]) : 32;
        int mask = bits == 0 ? 0 : -1 << (32 - bits);
        Integer a = v4(p[0]), b = v4(ip);
        return a != null && b != null && (a & mask) == (b & mask);
    }

    static Integer v4(String s) {
        String[] o = s.split("\\.");
        if (o.length != 4) return null;
        int v = 0;
        for (String x : o) v = (v << 8) | Integer.parseInt(x);
        return v;
    }

    static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append('"').append(kv[i]).append("\":\"").append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return sb.append('}').toString();
    }
}
