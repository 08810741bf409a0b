// Stand-in for the app's back ends (the WordPress sites, the app's own API, the recommendation and
// push-registration services), which cannot be reached here. One JDK HttpServer on 127.0.0.1:80
// and one HttpsServer on 127.0.0.1:443 serve every host that stubs/server/hosts maps to this
// machine, routed by path. The data lives in memory, seeded from seed.json and uploads/.
// Run: java -cp <gson.jar> stubs/server/StubServer.java [folder of this file]
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final int LARGE_WIDTH = 1024;
    static final long TOKEN_LIFETIME = 7L * 24 * 3600;
    static final byte[] SECRET = "stub-server-signing-key".getBytes(StandardCharsets.UTF_8);

    final List<JsonObject> categories = new ArrayList<>();
    final List<JsonObject> users = new ArrayList<>();
    final List<JsonObject> posts = new ArrayList<>();
    final List<JsonObject> comments = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    final Map<Integer, Set<Long>> favorites = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Set<String> registrations = new HashSet<>();
    int nextId = 1000;

    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
        StubServer stub = new StubServer();
        stub.load(dir);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("stub.p12").toFile())) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
        }
        System.out.println("stub server listening on 127.0.0.1:80 and :443");
    }

    void load(Path dir) throws IOException {
        JsonObject seed = new JsonParser().parse(Files.readString(dir.resolve("seed.json"))).getAsJsonObject();
        seed.getAsJsonArray("categories").forEach(e -> categories.add(e.getAsJsonObject()));
        seed.getAsJsonArray("users").forEach(e -> users.add(e.getAsJsonObject()));
        seed.getAsJsonArray("posts").forEach(e -> posts.add(e.getAsJsonObject()));
        seed.getAsJsonArray("comments").forEach(e -> comments.add(e.getAsJsonObject()));
        try (var files = Files.list(dir.resolve("uploads"))) {
            for (Path file : files.collect(Collectors.toList())) {
                uploads.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object reply;
        try {
            reply = route(exchange, method, path, query, body);
            if (reply instanceof byte[]) {
                String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream((byte[]) reply));
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                send(exchange, 200, (byte[]) reply);
                return;
            }
            if (method.equals("POST") && reply instanceof JsonObject && ((JsonObject) reply).has("id")
                    && (path.endsWith("/media") || path.endsWith("/comments") || path.endsWith("/posts"))) {
                status = 201;
            }
        } catch (HttpError e) {
            status = e.status;
            // WordPress REST errors carry a specific error code and a data object holding the
            // status; this stub always sends the code "stub_error" and no data.
            JsonObject error = new JsonObject();
            error.addProperty("code", "stub_error");
            error.addProperty("message", e.getMessage());
            reply = error;
        } catch (RuntimeException e) {
            // Any runtime failure becomes 400 here. For example, deleting an unknown comment id
            // gives 400, where WordPress answers 404.
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("message", String.valueOf(e));
            reply = error;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // WordPress list replies also carry X-WP-Total and X-WP-TotalPages headers; this stub
        // sends none, so a client can't learn totals from a reply.
        send(exchange, status, new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    Object route(HttpExchange exchange, String method, String path, Map<String, List<String>> query, byte[] body) throws HttpError {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        if (path.contains("/wp-content/uploads/")) {
            byte[] image = uploads.get(p[p.length - 1]);
            if (image == null) throw new HttpError(404, "no such file");
            return image;
        }
        if (path.endsWith("/catagories")) {
            return new Gson().toJsonTree(categories);
        }
        if (path.matches("/(app-api|samplesite-api)/v1/posts/?") && method.equals("GET")) {
            return listPosts(query);
        }
        if (path.matches("/(app-api|samplesite-api)/v1/posts/\\d+")) {
            return postJson(findPost(Long.parseLong(p[p.length - 1])));
        }
        if (path.startsWith("/rec-api/getrecs.json")) {
            return recommendations(query);
        }
        if (path.startsWith("/rec-api/click")) {
            return new JsonObject();
        }
        if (path.matches("/zaki-api/v1/posts/\\d+/comments")) {
            return listComments(Long.parseLong(p[3]), query);
        }
        if (path.matches("/zaki-api/Report/\\d+")) {
            reports.add(p[2] + ": " + first(query, "reason"));
            JsonObject done = new JsonObject();
            done.addProperty("reported", true);
            return done;
        }
        if (path.equals("/zaki-api/v1/top-chefs")) {
            List<JsonObject> chefs = new ArrayList<>(users);
            chefs.sort(Comparator.comparingInt((JsonObject u) -> u.get("points").getAsInt()).reversed());
            JsonArray reply = new JsonArray();
            for (JsonObject user : chefs) {
                JsonObject row = new JsonObject();
                row.addProperty("id", user.get("id").getAsInt());
                row.addProperty("user", user.get("name").getAsString());
                row.addProperty("points", user.get("points").getAsInt());
                row.add("avatar_urls", avatars());
                reply.add(row);
            }
            return reply;
        }
        if (path.matches("/zaki-api/v1/users/\\d+")) {
            return publicUser(findUser(Integer.parseInt(p[3])));
        }
        if (path.equals("/wp-api/jwt-auth/v1/token") && method.equals("POST")) {
            Map<String, List<String>> form = parseQuery(new String(body, StandardCharsets.UTF_8));
            for (JsonObject user : users) {
                if (user.get("username").getAsString().equals(first(form, "username"))
                        && user.get("password").getAsString().equals(first(form, "password"))) {
                    return tokenReply(user);
                }
            }
            throw new HttpError(403, "اسم المستخدم أو كلمة المرور غير صحيحة");
        }
        if (path.equals("/wp-api/jwt-auth/v1/token/regen") && method.equals("POST")) {
            return tokenReply(authorize(exchange));
        }
        if (path.equals("/wp-api/wp/v2/comments") && method.equals("POST")) {
            return addComment(exchange, new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        if (path.equals("/wp-api/wp/v2/comments") && method.equals("GET")) {
            return notifications(exchange, query);
        }
        if (path.matches("/wp-api/wp/v2/comments/\\d+") && method.equals("DELETE")) {
            JsonObject user = authorize(exchange);
            JsonObject comment = findComment(Long.parseLong(p[4]));
            if (comment.get("author").getAsInt() != user.get("id").getAsInt()) {
                throw new HttpError(403, "لا يمكنك حذف هذا التعليق");
            }
            // Without force=true, WordPress moves a deleted comment to the trash and returns it
            // with status "trash"; this stub removes it outright, ignores the query, and returns
            // the comment's previous status.
            comments.remove(comment);
            return v2Comment(comment);
        }
        if (path.matches("/wp-api/favorites/v1/post/\\d+") && method.equals("POST")) {
            JsonObject user = authorize(exchange);
            long post = findPost(Long.parseLong(p[4])).get("ID").getAsLong();
            Set<Long> mine = favorites.computeIfAbsent(user.get("id").getAsInt(), k -> new HashSet<>());
            if (Boolean.parseBoolean(first(query, "favorite"))) mine.add(post);
            else mine.remove(post);
            JsonObject reply = new JsonObject();
            reply.add("favorites", new Gson().toJsonTree(mine));
            return reply;
        }
        if (path.equals("/wp-api/wp/v2/media") && method.equals("POST")) {
            authorize(exchange);
            return addMedia(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (path.equals("/wp-api/wp/v2/posts") && method.equals("POST")) {
            return addPost(authorize(exchange), new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        if (path.matches("/wp-api/wp/v2/users/\\d+") && method.equals("POST")) {
            JsonObject user = authorize(exchange);
            if (user.get("id").getAsInt() != Integer.parseInt(p[4])) {
                throw new HttpError(403, "لا يمكنك تعديل مستخدم آخر");
            }
            JsonObject change = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only url is applied; WordPress applies each writable user field in the body.
            if (change.has("url")) user.add("url", change.get("url"));
            return publicUser(user);
        }
        if (path.equals("/registergcmclient")) {
            String token = first(query, "registrationId");
            if (token == null || token.isEmpty()) throw new HttpError(400, "no registrationId");
            registrations.add(token + " " + first(query, "senderId"));
            JsonObject reply = new JsonObject();
            reply.addProperty("registered", registrations.size());
            return reply;
        }
        throw new HttpError(404, "no route for " + method + " " + path);
    }

    // ---- posts

    JsonArray listPosts(Map<String, List<String>> query) {
        String status = first(query, "filter[post_status]");
        String categorySlug = first(query, "filter[category_name]");
        String search = first(query, "filter[s]");
        String author = first(query, "filter[author]");
        String exclude = first(query, "exclude");
        List<String> categoriesAnd = query.getOrDefault("filter[category__and][]", Collections.emptyList());
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : posts) {
            if (status != null && !status.equals(post.has("status") ? post.get("status").getAsString() : "publish")) continue;
            if (exclude != null && exclude.equals(post.get("ID").getAsString())) continue;
            if (author != null && !author.equals(post.get("author").getAsString())) continue;
            Set<String> ids = new HashSet<>();
            Set<String> slugs = new HashSet<>();
            for (JsonElement id : post.getAsJsonArray("categories")) {
                ids.add(id.getAsString());
                slugs.add(findCategory(id.getAsInt()).get("slug").getAsString());
            }
            if (categorySlug != null && !slugs.contains(categorySlug)) continue;
            if (!ids.containsAll(categoriesAnd)) continue;
            if (search != null && !(post.get("title").getAsString() + " " + post.get("content").getAsString()).contains(search)) continue;
            found.add(post);
        }
        String orderBy = first(query, "filter[orderby]");
        if ("rand".equals(orderBy)) {
            Collections.shuffle(found);
        } else {
            String key = "title".equals(orderBy) ? "title" : "date";
            found.sort(Comparator.comparing((JsonObject post) -> post.get(key).getAsString()));
            if (!"asc".equalsIgnoreCase(first(query, "filter[order]"))) Collections.reverse(found);
        }
        return page(found, query, "filter[posts_per_page]", 10, this::postJson);
    }

    JsonObject postJson(JsonObject post) {
        JsonObject json = new JsonObject();
        long id = post.get("ID").getAsLong();
        json.addProperty("ID", id);
        json.add("title", post.get("title"));
        json.add("content", post.get("content"));
        json.add("slug", post.get("slug"));
        json.add("date", post.get("date"));
        json.addProperty("link", "https://www.calnelix.com/post/" + id + "/" + post.get("slug").getAsString());
        JsonObject user = findUser(post.get("author").getAsInt());
        JsonObject author = new JsonObject();
        author.add("ID", user.get("id"));
        author.add("name", user.get("name"));
        author.add("username", user.get("username"));
        author.add("avatar_urls", avatars());
        json.add("author", author);
        JsonArray categoryList = new JsonArray();
        for (JsonElement categoryId : post.getAsJsonArray("categories")) {
            categoryList.add(findCategory(categoryId.getAsInt()));
        }
        json.add("categories", categoryList);
        String image = "https://www.news.example/wp-content/uploads/" + post.get("image").getAsString();
        JsonObject featured = new JsonObject();
        featured.addProperty("guid", image);
        JsonObject sizes = new JsonObject();
        int width = 150;
        for (String size : new String[]{"thumbnail", "thumb-small", "thumb-medium", "thumb-large"}) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", image);
            thumbnail.addProperty("width", width);
            width *= 2;
            sizes.add(size, thumbnail);
        }
        JsonObject meta = new JsonObject();
        meta.add("sizes", sizes);
        featured.add("attachment_meta", meta);
        json.add("featured_image", featured);
        json.addProperty("comments_count", comments.stream().filter(c -> c.get("post").getAsLong() == id
                && c.get("status").getAsString().equals("approved")).count());
        return json;
    }

    JsonObject addPost(JsonObject user, JsonObject body) throws HttpError {
        if (!body.has("title") || !body.has("content")) throw new HttpError(400, "title and content are required");
        JsonObject post = new JsonObject();
        post.addProperty("ID", nextId++);
        post.add("title", body.get("title"));
        post.add("content", body.get("content"));
        post.addProperty("slug", "recipe-" + post.get("ID").getAsString());
        post.add("author", user.get("id"));
        post.add("categories", body.has("categories") ? body.get("categories") : new JsonArray());
        for (JsonElement category : post.getAsJsonArray("categories")) findCategory(category.getAsInt());
        post.addProperty("date", java.time.LocalDateTime.now().withNano(0).toString());
        String image = "kabsa.png";
        if (body.has("featured_media")) {
            JsonObject media = findMedia(body.get("featured_media").getAsInt());
            if (media != null) image = media.get("file").getAsString();
        }
        post.addProperty("image", image);
        posts.add(post);
        JsonObject reply = postJson(post);
        reply.addProperty("id", post.get("ID").getAsLong());
        return reply;
    }

    JsonObject recommendations(Map<String, List<String>> query) {
        String url = first(query, "url");
        List<JsonObject> others = new ArrayList<>(posts);
        others.removeIf(post -> url != null && url.contains("/post/" + post.get("ID").getAsString() + "/"));
        JsonArray recs = new JsonArray();
        for (JsonObject post : others.subList(0, Math.min(5, others.size()))) {
            JsonObject rec = new JsonObject();
            rec.add("title", post.get("title"));
            rec.addProperty("url", "https://www.samplesite.example/post/" + post.get("ID").getAsString() + "/" + post.get("slug").getAsString());
            rec.addProperty("clickUrl", "//api.lorrevan.com/rec-api/click?post=" + post.get("ID").getAsString());
            // protocol-relative, like clickUrl: the app puts "http:" in front of both
            rec.addProperty("thumbnail_path", "//www.news.example/wp-content/uploads/" + post.get("image").getAsString());
            recs.add(rec);
        }
        JsonObject reply = new JsonObject();
        reply.add("recs", recs);
        return reply;
    }

    // ---- comments

    JsonArray listComments(long postId, Map<String, List<String>> query) {
        String parent = first(query, "filter[parent]");
        String status = first(query, "filter[status]");
        List<JsonObject> found = comments.stream()
                .filter(c -> c.get("post").getAsLong() == postId)
                .filter(c -> parent == null || c.get("parent").getAsString().equals(parent))
                .filter(c -> status == null || c.get("status").getAsString().equals(status))
                .sorted(Comparator.comparing((JsonObject c) -> c.get("date").getAsString()))
                .collect(Collectors.toList());
        if (!"asc".equalsIgnoreCase(first(query, "filter[order]"))) Collections.reverse(found);
        return page(found, query, "filter[comments_per_page]", 10, comment -> {
            JsonObject json = new JsonObject();
            json.add("ID", comment.get("id"));
            json.add("status", comment.get("status"));
            json.add("content", comment.get("content"));
            json.add("date", comment.get("date"));
            long id = comment.get("id").getAsLong();
            json.addProperty("replys_count", comments.stream().filter(c -> c.get("parent").getAsLong() == id).count());
            JsonObject author = new JsonObject();
            int authorId = comment.get("author").getAsInt();
            author.addProperty("ID", authorId);
            author.add("name", comment.get("author_name"));
            author.addProperty("username", authorId == 0 ? null : findUser(authorId).get("username").getAsString());
            author.addProperty("avatar", "https://www.news.example/wp-content/uploads/avatar.png");
            json.add("author", author);
            return json;
        });
    }

    JsonObject addComment(HttpExchange exchange, JsonObject body) throws HttpError {
        String content = body.has("content") ? body.get("content").getAsString().trim() : "";
        if (content.isEmpty()) throw new HttpError(400, "التعليق فارغ");
        JsonObject post = findPost(body.get("post").getAsLong());
        JsonObject user = exchange.getRequestHeaders().containsKey("Authorization") ? authorize(exchange) : null;
        // WordPress rejects REST comments from anonymous users with 401 unless a filter allows
        // them; this stub accepts a guest who gives author_name.
        if (user == null && (!body.has("author_name") || body.get("author_name").getAsString().trim().isEmpty())) {
            throw new HttpError(400, "الاسم مطلوب");
        }
        long parent = body.has("parent") ? body.get("parent").getAsLong() : 0;
        if (parent != 0) findComment(parent);
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId++);
        comment.add("post", post.get("ID"));
        comment.addProperty("parent", parent);
        comment.addProperty("author", user == null ? 0 : user.get("id").getAsInt());
        comment.add("author_name", user == null ? body.get("author_name") : user.get("name"));
        comment.addProperty("content", content);
        comment.addProperty("date", java.time.LocalDateTime.now().withNano(0).toString());
        // Guests wait for moderation; signed-in users are approved at once.
        comment.addProperty("status", user == null ? "hold" : "approved");
        comments.add(comment);
        return v2Comment(comment);
    }

    JsonArray notifications(HttpExchange exchange, Map<String, List<String>> query) throws HttpError {
        // WordPress lists approved comments without any token; this stub needs a valid token and a
        // post_author equal to that user.
        JsonObject user = authorize(exchange);
        int author = Integer.parseInt(first(query, "post_author"));
        if (author != user.get("id").getAsInt()) throw new HttpError(403, "not your posts");
        String exclude = first(query, "author_exclude");
        // No status filter is applied, so held comments are listed too, where WordPress lists only
        // approved ones by default.
        List<JsonObject> found = comments.stream()
                .filter(c -> findPost(c.get("post").getAsLong()).get("author").getAsInt() == author)
                .filter(c -> exclude == null || !c.get("author").getAsString().equals(exclude))
                .sorted(Comparator.comparing((JsonObject c) -> c.get("date").getAsString()).reversed())
                .collect(Collectors.toList());
        return page(found, query, "per_page", 10, comment -> {
            JsonObject json = v2Comment(comment);
            JsonObject title = new JsonObject();
            title.add("rendered", findPost(comment.get("post").getAsLong()).get("title"));
            JsonObject up = new JsonObject();
            up.add("title", title);
            JsonArray ups = new JsonArray();
            ups.add(up);
            JsonObject embedded = new JsonObject();
            // The post title is always embedded here; WordPress adds _embedded only when the
            // request has _embed.
            embedded.add("up", ups);
            json.add("_embedded", embedded);
            return json;
        });
    }

    JsonObject v2Comment(JsonObject comment) {
        JsonObject json = new JsonObject();
        json.add("id", comment.get("id"));
        json.add("post", comment.get("post"));
        json.add("parent", comment.get("parent"));
        json.add("author", comment.get("author"));
        json.add("author_name", comment.get("author_name"));
        json.add("status", comment.get("status"));
        json.add("date", comment.get("date"));
        JsonObject content = new JsonObject();
        // The stored text is returned unchanged as rendered; WordPress renders comment content to
        // HTML, wrapped in paragraph tags.
        content.add("rendered", comment.get("content"));
        json.add("content", content);
        json.add("author_avatar_urls", avatars());
        return json;
    }

    // ---- media

    JsonObject addMedia(String host, String contentType, byte[] body) throws HttpError {
        String boundary = contentType == null ? null : contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // Only multipart bodies are taken, and only the first part is read; WordPress also accepts
        // a raw file body with a Content-Disposition header.
        if (boundary == null || !contentType.startsWith("multipart/")) throw new HttpError(400, "multipart body expected");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        int partEnd = text.indexOf("\r\n--" + boundary, headerEnd);
        if (headerEnd < 0 || partEnd < 0) throw new HttpError(400, "no file part");
        byte[] file = text.substring(headerEnd + 4, partEnd).getBytes(StandardCharsets.ISO_8859_1);
        if (file.length == 0) throw new HttpError(400, "الملف فارغ");
        int id = nextId++;
        // Every upload is named upload-<id>.jpeg whatever its type, where WordPress keeps the
        // uploaded file's name.
        String name = "upload-" + id + ".jpeg";
        uploads.put(name, file);
        String base = "https://" + (host == null ? "www.service.example" : host.replaceAll(":\\d+$", "")) + "/wp-content/uploads/";
        String url = base + name;
        JsonObject media = new JsonObject();
        media.addProperty("id", id);
        media.addProperty("file", name);
        JsonObject guid = new JsonObject();
        guid.addProperty("rendered", url);
        media.add("guid", guid);
        JsonObject sizes = new JsonObject();
        JsonObject details = new JsonObject();
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(file));
        } catch (IOException e) {
            image = null;
        }
        if (image != null) {
            details.addProperty("width", image.getWidth());
            details.addProperty("height", image.getHeight());
        }
        // As WordPress does, only an image wider than the large size gets a large rendition.
        if (image != null && image.getWidth() > LARGE_WIDTH) {
            int height = image.getHeight() * LARGE_WIDTH / image.getWidth();
            BufferedImage scaled = new BufferedImage(LARGE_WIDTH, height, BufferedImage.TYPE_INT_RGB);
            scaled.createGraphics().drawImage(image, 0, 0, LARGE_WIDTH, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(scaled, "jpeg", out);
            } catch (IOException e) {
                throw new HttpError(500, "the large size could not be made");
            }
            String largeName = "upload-" + id + "-large.jpeg";
            uploads.put(largeName, out.toByteArray());
            JsonObject large = new JsonObject();
            large.addProperty("width", LARGE_WIDTH);
            large.addProperty("height", height);
            large.addProperty("source_url", base + largeName);
            sizes.add("large", large);
        }
        // WordPress also makes thumbnail, medium and medium_large renditions; this stub makes at
        // most the large one.
        details.add("sizes", sizes);
        media.add("media_details", details);
        mediaRecords.add(media);
        return media;
    }

    final List<JsonObject> mediaRecords = new ArrayList<>();

    JsonObject findMedia(int id) {
        return mediaRecords.stream().filter(m -> m.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    // ---- users and tokens

    JsonObject tokenReply(JsonObject user) {
        long expires = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME;
        JsonObject reply = publicUser(user);
        reply.addProperty("token", sign(user.get("id").getAsInt(), expires));
        reply.addProperty("token_expires", expires);
        return reply;
    }

    JsonObject publicUser(JsonObject user) {
        JsonObject json = user.deepCopy();
        json.remove("password");
        json.add("avatar_urls", avatars());
        return json;
    }

    String sign(int userId, long expires) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String payload = b64.encodeToString(("{\"uid\":" + userId + ",\"exp\":" + expires + "}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + b64.encodeToString(hmac(header + "." + payload));
    }

    static byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user of a valid "Authorization: Bearer" token: 401 without one, 403 for a bad or expired one.
     */
    JsonObject authorize(HttpExchange exchange) throws HttpError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || header.equals("Bearer null") || header.trim().equals("Bearer")) {
            throw new HttpError(401, "يجب تسجيل الدخول");
        }
        String[] parts = header.substring(7).trim().split("\\.");
        if (parts.length != 3 || !java.security.MessageDigest.isEqual(
                Base64.getUrlDecoder().decode(parts[2]), hmac(parts[0] + "." + parts[1]))) {
            throw new HttpError(403, "رمز الدخول غير صالح");
        }
        JsonObject payload = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (payload.get("exp").getAsLong() < System.currentTimeMillis() / 1000) {
            throw new HttpError(403, "انتهت صلاحية رمز الدخول");
        }
        return findUser(payload.get("uid").getAsInt());
    }

    // ---- helpers

    JsonObject avatars() {
        JsonObject urls = new JsonObject();
        for (String size : new String[]{"24", "48", "96"}) {
            urls.addProperty(size, "https://www.news.example/wp-content/uploads/avatar.png");
        }
        return urls;
    }

    JsonObject findPost(long id) {
        return posts.stream().filter(p -> p.get("ID").getAsLong() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no post " + id));
    }

    JsonObject findUser(int id) {
        return users.stream().filter(u -> u.get("id").getAsInt() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no user " + id));
    }

    JsonObject findCategory(int id) {
        return categories.stream().filter(c -> c.get("ID").getAsInt() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no category " + id));
    }

    JsonObject findComment(long id) {
        return comments.stream().filter(c -> c.get("id").getAsLong() == id).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no comment " + id));
    }

    JsonArray page(List<JsonObject> items, Map<String, List<String>> query, String sizeKey, int defaultSize,
                   java.util.function.Function<JsonObject, JsonObject> render) {
        // WordPress rejects a per_page above 100; this stub takes any size.
        int size = first(query, sizeKey) == null ? defaultSize : Integer.parseInt(first(query, sizeKey));
        int page = first(query, "page") == null ? 1 : Integer.parseInt(first(query, "page"));
        JsonArray reply = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
            reply.add(render.apply(items.get(i)));
        }
        return reply;
    }

    static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
