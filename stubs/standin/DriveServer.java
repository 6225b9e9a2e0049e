// Stand-in for the Google Drive v3 files service (a server that can't be had here): the calls the
// app makes, in the app's data folder, served from a folder on this machine on a loopback
// address. A run or test starts it and points the app at url() through the "stickit.drive.url"
// setting (Utils.driveRootUrl); the real Drive client library does the requests.
// Served: files list, create and update (resumable uploads) and get with alt=media; each signed-in
// account (its bearer token) has files of its own.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer {

    private final File mFolder;
    private final HttpServer mServer;
    /** Per account: file id to name. The content of a file is the file of its id in the folder. */
    private final Map<String, Map<String, String>> mNames = new LinkedHashMap<>();
    /** Open resumable uploads: session id to {account, file id or null, name}. */
    private final Map<String, String[]> mUploads = new LinkedHashMap<>();

    public DriveServer(File folder) throws IOException {
        mFolder = folder;
        folder.mkdirs();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The names of an account's files. */
    public synchronized java.util.Collection<String> names(String account) {
        return files("Bearer token-" + account).values();
    }

    private Map<String, String> files(String auth) {
        return mNames.computeIfAbsent(auth, a -> new LinkedHashMap<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            // Any Bearer header is accepted and only keys the caller's own set of files, unlike
            // Drive, which answers 401 to a token it did not issue.
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
                return;
            }
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
            byte[] body = read("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            Map<String, String> files = files(auth);
            Matcher file = Pattern.compile("/(upload/)?drive/v3/files(/([^/]+))?").matcher(path);
            // The whole content must come in one request to the session URL and is stored at once,
            // whereas Drive also takes chunks by Content-Range and answers 308 until the last; an
            // unknown session gives a null lookup here and the handler throws, where Drive answers
            // 404.
            if (path.startsWith("/upload/session/")) {
                String[] upload = mUploads.remove(path.substring("/upload/session/".length()));
                String id = upload[1] != null ? upload[1] : UUID.randomUUID().toString();
                Files.write(new File(mFolder, id).toPath(), body);
                files(upload[0]).put(id, upload[2] != null ? upload[2] : files(upload[0]).get(id));
                send(exchange, 200, describe(id, files(upload[0]).get(id)));
            } else if (!file.matches()) {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            } else if (file.group(1) != null && query.contains("uploadType=resumable")) {
                String session = UUID.randomUUID().toString();
                Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
                mUploads.put(session, new String[]{auth, file.group(3), name.find() ? name.group(1) : null});
                exchange.getResponseHeaders().add("Location", url() + "upload/session/" + session);
                send(exchange, 200, "");
            } else if (file.group(3) == null && method.equals("GET")) {
                StringBuilder list = new StringBuilder("{\"files\":[");
                for (Map.Entry<String, String> entry : files.entrySet()) {
                    if (list.charAt(list.length() - 1) == '}') list.append(',');
                    list.append(describe(entry.getKey(), entry.getValue()));
                }
                send(exchange, 200, list.append("]}").toString());
            } else if (file.group(3) != null && method.equals("GET") && files.containsKey(file.group(3))) {
                byte[] content = Files.readAllBytes(new File(mFolder, file.group(3)).toPath());
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content);
            } else {
                send(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            }
        } finally {
            exchange.close();
        }
    }

    private String describe(String id, String name) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        String modified = rfc3339.format(new Date(new File(mFolder, id).lastModified()));
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"modifiedTime\":\"" + modified + "\"}";
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
