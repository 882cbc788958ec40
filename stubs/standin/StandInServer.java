// Stand-in for Google Drive's v2 REST API and for the app's own server, neither of which can be
// reached here: a small HTTP server (the JDK's) over a folder of this machine. A directory is a
// Drive folder, a *.pdf a PDF, a *.pptx a Google Slides deck, a *.png or *.jpg an image. Paths
// outside Drive's are files under the folder, such as watchapp.json.
// Start it with: java -cp <classes and gson> standin.StandInServer FOLDER [PORT]
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {
    static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    static final String MIME_SLIDES = "application/vnd.google-apps.presentation";
    static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    static final String ROOT_ID = "root";

    private final File root;
    private final HttpServer server;
    private final String baseUrl;
    private final Gson gson = new Gson();

    public StandInServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        server.start();
        System.out.println("Serving " + args[0] + " at " + server.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address both Drive's root and the app server's point at. */
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // Any Authorization header or access_token parameter passes, whatever its value. Drive
            // checks the token and answers 401 to an invalid one.
            boolean hasToken = exchange.getRequestHeaders().containsKey("Authorization")
                    || (query != null && query.contains("access_token="));
            String[] parts = path.split("/");
            if (path.startsWith("/thumbnail/")) {
                File file = fileOf(parts[2]);
                // The image is sent as stored, and the sz size in the link is ignored. Drive
                // scales the thumbnail to that size.
                send(exchange, 200, mimeType(file).startsWith("image/") ? Files.readAllBytes(file.toPath()) : placeholder());
            } else if (!path.startsWith("/drive/") && !path.startsWith("/content/")) {
                sendFile(exchange, new File(root, path));
            } else if (!hasToken) {
                // Errors are a flat object holding one message. Drive v2 wraps an error in an
                // object with a code, a message and a list of errors.
                sendJson(exchange, 401, Collections.singletonMap("error", "Login Required"));
            } else if (path.startsWith("/content/")) {
                sendFile(exchange, fileOf(parts[2]));
            } else if (path.equals("/drive/v2/files") && exchange.getRequestMethod().equals("POST")) {
                sendJson(exchange, 200, describe(insert(exchange)));
            } else if (path.equals("/drive/v2/files")) {
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                for (File file : list(parameter(query, "q"))) {
                    items.add(describe(file));
                }
                // Every match goes in one response, with no maxResults or nextPageToken. Drive v2
                // pages its list results.
                sendJson(exchange, 200, Collections.singletonMap("items", items));
            } else {
                sendJson(exchange, 404, Collections.singletonMap("error", "Not Found"));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, Collections.singletonMap("error", String.valueOf(e.getMessage())));
        }
    }

    /** files.insert: makes the folder it is given as a directory. */
    @SuppressWarnings("unchecked")
    private File insert(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        Map<String, Object> body = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        if (!MIME_FOLDER.equals(body.get("mimeType"))) {
            throw new IllegalArgumentException("Only folders can be created here");
        }
        List<Map<String, Object>> parents = (List<Map<String, Object>>) body.get("parents");
        File directory = new File(parents == null ? root : fileOf((String) parents.get(0).get("id")), (String) body.get("title"));
        directory.mkdirs();
        return directory;
    }

    /** files.list: the q string's clauses joined by " and ". */
    private List<File> list(String q) {
        String mimeType = null;
        String title = null;
        File parent = null;
        for (String clause : q.split(" and ")) {
            if (clause.startsWith("mimeType = ")) {
                mimeType = quoted(clause);
            } else if (clause.startsWith("title = ")) {
                title = quoted(clause);
            } else if (clause.endsWith(" in parents")) {
                parent = fileOf(quoted(clause));
            } else if (!clause.equals("trashed = false")) {
                throw new IllegalArgumentException("Unknown query clause: " + clause);
            }
        }
        List<File> found = new ArrayList<File>();
        collect(parent == null ? root : parent, parent == null, found);
        List<File> matching = new ArrayList<File>();
        for (File file : found) {
            if ((mimeType == null || mimeType.equals(mimeType(file))) && (title == null || title.equals(title(file)))) {
                matching.add(file);
            }
        }
        return matching;
    }

    private void collect(File directory, boolean deep, List<File> found) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            found.add(file);
            if (deep && file.isDirectory()) {
                collect(file, true, found);
            }
        }
    }

    private Map<String, Object> describe(File file) {
        String id = idOf(file);
        String mimeType = mimeType(file);
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("id", id);
        item.put("title", title(file));
        item.put("mimeType", mimeType);
        item.put("modifiedDate", rfc3339.format(new Date(file.lastModified())));
        item.put("originalFilename", file.getName());
        // Every file gets a downloadUrl, Slides decks and folders too. In Drive v2, Google Slides
        // files have none and are fetched through exportLinks.
        item.put("downloadUrl", baseUrl + "content/" + id + "?alt=media");
        item.put("thumbnailLink", baseUrl + "thumbnail/" + id + "?sz=s220");
        if (MIME_SLIDES.equals(mimeType)) {
            item.put("embedLink", baseUrl + "embed/" + id);
            Map<String, String> exportLinks = new HashMap<String, String>();
            exportLinks.put(MIME_PPTX, baseUrl + "content/" + id + "?exportFormat=pptx");
            item.put("exportLinks", exportLinks);
        }
        return item;
    }

    /** A Slides deck's title has no extension, as in Drive; any other file keeps its name. */
    private String title(File file) {
        return MIME_SLIDES.equals(mimeType(file)) ? file.getName().replaceAll("\\.pptx$", "") : file.getName();
    }

    static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.US);
        if (file.isDirectory()) {
            return MIME_FOLDER;
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".pptx")) {
            return MIME_SLIDES;
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    /** The id is the path under the folder, Base64 encoded for URLs, so it is safe as a file name. */
    private String idOf(File file) {
        String path = root.toURI().relativize(file.toURI()).getPath();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private File fileOf(String id) {
        return id.equals(ROOT_ID) ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private static String quoted(String clause) {
        return clause.substring(clause.indexOf('\'') + 1, clause.lastIndexOf('\''));
    }

    private static String parameter(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        throw new IllegalArgumentException("Missing parameter " + name);
    }

    /** The thumbnail of a file that is not an image: a plain grey picture. */
    private static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        send(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
