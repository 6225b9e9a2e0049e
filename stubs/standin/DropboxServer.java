// Stand-in for the Dropbox API (a server that can't be had here): the file and token endpoints the
// app calls, served from a folder on this machine on a loopback address. A run or test starts it,
// adds the account it links, and points the app at url() through the "stickit.dropbox.url"
// setting (Utils.dropboxRequestor); the real Dropbox client library does the requests.
// Served: files/upload, files/download, files/delete and the refresh of an access token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DropboxServer {

    private final File mFolder;
    private final HttpServer mServer;
    /** Valid access tokens, and refresh tokens, to the account they open. */
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();

    public DropboxServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** An account whose tokens the server takes. */
    public synchronized void addAccount(String account, String accessToken, String refreshToken) {
        mAccessTokens.put(accessToken, account);
        if (refreshToken != null) mRefreshTokens.put(refreshToken, account);
        new File(mFolder, account).mkdirs();
    }

    /** The access token stops working, as one does when it expires. */
    public synchronized void expire(String accessToken) {
        mAccessTokens.remove(accessToken);
    }

    /** An account's file, by its Dropbox path. */
    public File file(String account, String path) {
        return new File(new File(mFolder, account), path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = DriveServer.read(exchange.getRequestBody());
            if (path.equals("/oauth2/token")) {
                // Only grant_type and refresh_token are checked, unlike Dropbox, which also
                // requires the app's client id on a refresh.
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                String account = mRefreshTokens.get(form.get("refresh_token"));
                if (!"refresh_token".equals(form.get("grant_type")) || account == null) {
                    DriveServer.send(exchange, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"refresh token is invalid\"}");
                    return;
                }
                String token = "access-" + UUID.randomUUID();
                mAccessTokens.put(token, account);
                DriveServer.send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":14400}");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // An unknown token and a removed one both get expired_access_token here, while Dropbox
            // reports a token it never issued as invalid_access_token.
            String account = auth == null ? null : mAccessTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (account == null) {
                DriveServer.send(exchange, 401, "{\"error_summary\":\"expired_access_token/\",\"error\":{\".tag\":\"expired_access_token\"}}");
                return;
            }
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String dropboxPath = pathOf(arg != null ? arg : new String(body, StandardCharsets.UTF_8));
            File file = file(account, dropboxPath);
            switch (path) {
                case "/2/files/upload":
                    // Upload always overwrites and ignores mode and autorename in the argument,
                    // unlike Dropbox, whose default add mode reports a conflict when a different
                    // file is already at the path.
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body);
                    DriveServer.send(exchange, 200, metadata(dropboxPath, file));
                    break;
                case "/2/files/download":
                    if (!file.isFile()) {
                        DriveServer.send(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
                        break;
                    }
                    byte[] content = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(dropboxPath, file));
                    exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                    exchange.getResponseBody().write(content);
                    break;
                case "/2/files/delete":
                case "/2/files/delete_v2":
                    if (!file.exists()) {
                        DriveServer.send(exchange, 409, "{\"error_summary\":\"path_lookup/not_found/\",\"error\":{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}}");
                        break;
                    }
                    // The metadata is always tagged as a file, and File.delete leaves a non-empty
                    // folder in place while the answer still reports success; Dropbox deletes a
                    // folder with its contents and tags it as a folder.
                    String deleted = metadata(dropboxPath, file);
                    file.delete();
                    DriveServer.send(exchange, 200, path.endsWith("_v2") ? "{\"metadata\":" + deleted + "}" : deleted);
                    break;
                default:
                    DriveServer.send(exchange, 404, "{\"error_summary\":\"not_found/\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String pathOf(String json) {
        Matcher path = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return path.find() ? path.group(1) : "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String metadata(String path, File file) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = time.format(new Date(file.lastModified()));
        String rev = String.format("%016x", file.lastModified());
        return "{\".tag\":\"file\",\"name\":\"" + file.getName() + "\",\"id\":\"id:" + Math.abs(path.hashCode())
                + "\",\"client_modified\":\"" + modified + "\",\"server_modified\":\"" + modified + "\",\"rev\":\"" + rev
                + "\",\"size\":" + file.length() + ",\"path_lower\":\"" + path.toLowerCase() + "\",\"path_display\":\"" + path + "\"}";
    }
}
