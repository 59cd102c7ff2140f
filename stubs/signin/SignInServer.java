// Stands in for the sign-in servers of Google+ (www.googleapis.com) and Foursquare (foursquare.com, api.foursquare.com),
// which can't be reached here: a small HTTP server on this machine's loopback that answers the three requests the app
// makes for the identities in signin.properties (stubs/, read from the class path), and 401 for a missing or unknown
// token or code. start() runs it once a process and points the setting signin.server, which the app reads where it
// builds those URLs, at it.
package signin;

import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class SignInServer {
    public static final String SETTING = "signin.server";

    /** Starts the server unless the setting already points at one, and sets the setting to its address. */
    public static synchronized void start() {
        if (System.getProperty(SETTING) != null) {
            return;
        }
        try {
            Properties identity = Identities.load();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> answer(exchange, identity));
            server.start();
            System.setProperty(SETTING, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void answer(HttpExchange exchange, Properties identity) throws IOException {
        Uri request = Uri.parse(exchange.getRequestURI().toString());
        String path = request.getPath();
        JSONObject body = null;
        try {
            if (path.equals("/plus/v1/people/me")) {
                String token = GoogleAuthUtil.getToken(null, identity.getProperty("googleplus.account"), null);
                if (("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    body = new JSONObject().put("id", identity.getProperty("googleplus.id"));
                }
            } else if (path.equals("/oauth2/access_token")) {
                if (identity.getProperty("foursquare.code").equals(request.getQueryParameter("code"))) {
                    body = new JSONObject().put("access_token", identity.getProperty("foursquare.token"));
                }
            } else if (path.equals("/v2/users/self")) {
                if (identity.getProperty("foursquare.token").equals(request.getQueryParameter("oauth_token"))) {
                    JSONObject user = new JSONObject().put("id", identity.getProperty("foursquare.id"));
                    body = new JSONObject().put("response", new JSONObject().put("user", user));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = (body == null ? "{\"error\":\"unauthorized\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
