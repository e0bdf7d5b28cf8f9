// Stand-in for the account API (serverinfo.php, phcyber2019.php), which can't be reached here:
// a small HTTP server on 127.0.0.1 that answers from a data file of servers and PIN accounts.
package com.elroro.mavpn.host;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AccountApi {
    interface Reply {
        String to(Map<String, String> form) throws JSONException;
    }

    /** The servers and accounts it answers from, as read from the data file. */
    public final JSONObject data;
    private final HttpServer server;

    /** Serves dataFile on the given port of 127.0.0.1 (0: any free one). */
    public AccountApi(String dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        answer("/serverinfo.php", form -> {
            JSONArray servers = data.getJSONArray("servers");
            return servers.length() == 0 ? JSONObject.quote("no available vpn server") : servers.toString();
        });
        answer("/phcyber2019.php", form -> signIn(form.getOrDefault("password", "")));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String signIn(String pin) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!pin.isEmpty() && account.getString("pin").equals(pin)) {
                String expiredOn = account.getString("expired_on");
                long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiredOn));
                return new JSONObject().put("api_status", "1").put("username", account.getString("username"))
                        .put("expired_on", expiredOn).put("days", String.valueOf(days)).toString();
            }
        }
        return new JSONObject().put("api_status", "0").put("message", "Invalid PIN code").toString();
    }

    private void answer(String path, Reply reply) {
        server.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
                }
            }
            byte[] body;
            try {
                body = reply.to(form).getBytes(UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
