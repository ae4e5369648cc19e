// Stand-in for Google's Cloud endpoints (OAuth, Vision, Cloud Storage, Document AI): the Cloud Storage JSON API over files.
package googlestandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.FileVisitResult;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

/**
 * The Cloud Storage JSON API calls google-cloud-storage makes over HTTP: bucket get, object get,
 * list by prefix, media download, resumable upload, delete and batch delete. Object
 * {@code gs://b/n} is the file {@code <folder>/b/n}; any bucket exists (its folder is made on
 * demand). Authorization is checked by the caller.
 */
final class CloudStorage {

    /**
     * Accepts names of 1 to 222 characters starting with a letter or digit, laxer than Cloud
     * Storage, which wants 3 to 63 characters (more only with dots) ending in a letter or digit.
     */
    private static final Pattern BUCKET = Pattern.compile("[a-z0-9][a-z0-9._-]{0,221}");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final int MAX_LIST = 1000;

    private final Path root;
    private final Path uploads;
    private final Predicate<String> authorized;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** An open resumable upload: its target and the bytes received so far (in a temp file). */
    private static final class Session {
        final String bucket;
        final String name;
        final String contentType;
        final Path data;
        long committed;
        JsonObject finished;

        Session(String bucket, String name, String contentType, Path data) {
            this.bucket = bucket;
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }

    CloudStorage(Path root, Predicate<String> authorized) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.authorized = authorized;
        this.uploads = this.root.resolve(".uploads");
        Files.createDirectories(uploads);
    }

    // ---------------------------------------------------------------- used by Document AI

    /** The content of gs://bucket/name. */
    byte[] read(String bucket, String name) throws IOException {
        Path file = objectPath(bucket, name);
        if (file == null || !Files.isRegularFile(file)) {
            throw new NoSuchFileException("No such object: " + bucket + "/" + name);
        }
        return Files.readAllBytes(file);
    }

    /** Writes gs://bucket/name (replacing it atomically). */
    void write(String bucket, String name, byte[] content) throws IOException {
        Path file = objectPath(bucket, name);
        if (file == null) {
            throw new IOException("Invalid object name: " + bucket + "/" + name);
        }
        Path tmp = Files.createTempFile(uploads, "write-", ".tmp");
        Files.write(tmp, content);
        commit(tmp, file);
    }

    // ---------------------------------------------------------------- HTTP

    /** What to answer: status, headers and a body (bytes, or a range of a file). */
    record Reply(int status, Map<String, String> headers, byte[] body, Path file, long offset, long length) {

        static Reply json(int status, JsonElement json) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("Content-Type", "application/json; charset=UTF-8");
            return new Reply(status, h, GoogleStandIn.PRETTY.toJson(json).getBytes(StandardCharsets.UTF_8), null, 0, 0);
        }

        static Reply unauthorized() {
            return error(401, "Invalid Credentials", "authError").header("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        }

        static Reply empty(int status) {
            return new Reply(status, new LinkedHashMap<>(), new byte[0], null, 0, 0);
        }

        /** Google's JSON API error. */
        static Reply error(int code, String message, String reason) {
            JsonObject e = new JsonObject();
            e.addProperty("message", message);
            e.addProperty("domain", "global");
            e.addProperty("reason", reason);
            JsonArray errors = new JsonArray();
            errors.add(e);
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            error.add("errors", errors);
            JsonObject body = new JsonObject();
            body.add("error", error);
            return json(code, body);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        long size() {
            return file != null ? length : body.length;
        }

        byte[] bytes() throws IOException {
            if (file == null) {
                return body;
            }
            try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
                ByteBuffer buf = ByteBuffer.allocate((int) length);
                while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) >= 0) {
                    // read on
                }
                return buf.array();
            }
        }

        void send(HttpExchange ex) throws IOException {
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            long n = size();
            ex.sendResponseHeaders(status, n == 0 ? -1 : n);
            if (n == 0) {
                return;
            }
            try (OutputStream out = ex.getResponseBody()) {
                if (file == null) {
                    out.write(body);
                } else {
                    try (InputStream in = Files.newInputStream(file)) {
                        in.skipNBytes(offset);
                        long left = length;
                        byte[] buf = new byte[65536];
                        while (left > 0) {
                            int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                            if (r < 0) {
                                break;
                            }
                            out.write(buf, 0, r);
                            left -= r;
                        }
                    }
                }
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = GoogleStandIn.requestPath(ex);
        if (path.equals("/batch/storage/v1")) {
            batch(ex);
            return;
        }
        if (!authorized.test(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getRequestBody().readAllBytes();
            Reply.unauthorized().send(ex);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        Reply reply = route(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                h -> ex.getRequestHeaders().getFirst(h), ex.getRequestBody(), host);
        ex.getRequestBody().readAllBytes();
        reply.send(ex);
    }

    /** One JSON API request (also each part of a batch). */
    Reply route(String method, String rawPath, String rawQuery, Function<String, String> header,
                InputStream body, String host) throws IOException {
        Map<String, String> query = GoogleStandIn.parseQuery(rawQuery);
        boolean upload = rawPath.startsWith("/upload/");
        String p = rawPath.replaceFirst("^/(upload|download)/", "/");
        // Only paths under /storage/v1/b/ are served. Bucket listing (GET /storage/v1/b) and the
        // project-level endpoints that Cloud Storage has get 404 here.
        if (!p.startsWith("/storage/v1/b/")) {
            return Reply.error(404, "Not Found", "notFound");
        }
        List<String> seg = new ArrayList<>();
        for (String s : p.substring("/storage/v1/b/".length()).split("/", -1)) {
            seg.add(decodePath(s));
        }
        String bucket = seg.get(0);
        if (!BUCKET.matcher(bucket).matches() || bucket.contains("..")) {
            return Reply.error(400, "Invalid bucket name: '" + bucket + "'", "invalid");
        }
        if (seg.size() == 1) {
            // Of the bucket calls, only GET is served. The PATCH and DELETE that Cloud Storage
            // takes on a bucket give 405, so a bucket folder is never removed this way.
            return method.equals("GET") ? bucket(bucket) : Reply.error(405, "Method not allowed", "notAllowed");
        }
        if (!seg.get(1).equals("o")) {
            return Reply.error(404, "Not Found", "notFound");
        }
        if (seg.size() == 2) {
            if (upload && method.equals("POST")) {
                return startUpload(bucket, query, header, body, host);
            }
            if (upload && method.equals("PUT")) {
                return continueUpload(query.get("upload_id"), header, body);
            }
            if (method.equals("GET")) {
                return list(bucket, query);
            }
            return Reply.error(405, "Method not allowed", "notAllowed");
        }
        // Object names may hold '/', which the client sends as %2F; either way they are rejoined.
        String name = String.join("/", seg.subList(2, seg.size()));
        Path file = objectPath(bucket, name);
        if (file == null) {
            return Reply.error(400, "Invalid object name: '" + name + "'", "invalid");
        }
        if (!Files.isRegularFile(file)) {
            return Reply.error(404, "No such object: " + bucket + "/" + name, "notFound");
        }
        // Only the alt query parameter is read. Generation, ifGenerationMatch and fields are
        // ignored, so the current file is always used, and the PATCH and PUT metadata updates of
        // Cloud Storage give 405.
        switch (method) {
            case "GET":
                return "media".equals(query.get("alt")) ? media(bucket, name, file, header.apply("Range"))
                        : Reply.json(200, objectJson(bucket, name, file));
            case "DELETE":
                Files.deleteIfExists(file);
                removeEmptyParents(file.getParent(), root.resolve(bucket));
                return Reply.empty(204);
            default:
                return Reply.error(405, "Method not allowed", "notAllowed");
        }
    }

    private Reply bucket(String bucket) throws IOException {
        Path dir = root.resolve(bucket);
        Files.createDirectories(dir);
        // Apart from the creation time, the bucket resource is fixed (location, storage class,
        // metageneration, etag), where Cloud Storage reports the bucket's own settings.
        Instant created = Files.readAttributes(dir, BasicFileAttributes.class).creationTime().toInstant();
        JsonObject b = new JsonObject();
        b.addProperty("kind", "storage#bucket");
        b.addProperty("selfLink", "https://www.googleapis.com/storage/v1/b/" + bucket);
        b.addProperty("id", bucket);
        b.addProperty("name", bucket);
        b.addProperty("metageneration", "1");
        b.addProperty("location", "US");
        b.addProperty("locationType", "multi-region");
        b.addProperty("storageClass", "STANDARD");
        b.addProperty("timeCreated", time(created));
        b.addProperty("updated", time(created));
        b.addProperty("etag", "CAE=");
        return Reply.json(200, b);
    }

    /** Lists the objects whose names start with {@code prefix}, in name order, a page at a time. */
    private Reply list(String bucket, Map<String, String> query) throws IOException {
        // Only prefix, maxResults and pageToken are read. Delimiter, versions, startOffset,
        // endOffset and fields are ignored, so no prefixes array is ever returned and objects at
        // any depth under the prefix are listed.
        String prefix = query.getOrDefault("prefix", "");
        int max = MAX_LIST;
        if (query.containsKey("maxResults")) {
            max = Math.max(1, Math.min(MAX_LIST, Integer.parseInt(query.get("maxResults"))));
        }
        String after = query.containsKey("pageToken")
                ? new String(Base64.getUrlDecoder().decode(query.get("pageToken")), StandardCharsets.UTF_8) : null;
        Path dir = root.resolve(bucket);
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            // Files and folders may vanish while walking (a concurrent delete): those are skipped.
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        names.add(dir.relativize(f).toString().replace('\\', '/'));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        JsonArray items = new JsonArray();
        String last = null;
        boolean more = false;
        for (String name : names.stream().filter(n -> n.startsWith(prefix)).sorted().toList()) {
            if (after != null && name.compareTo(after) <= 0) {
                continue;
            }
            if (items.size() == max) {
                more = true;
                break;
            }
            try {
                items.add(objectJson(bucket, name, dir.resolve(name)));
                last = name;
            } catch (NoSuchFileException e) {
                // deleted meanwhile
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "storage#objects");
        if (more) {
            answer.addProperty("nextPageToken",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(last.getBytes(StandardCharsets.UTF_8)));
        }
        if (!items.isEmpty()) {
            answer.add("items", items);
        }
        return Reply.json(200, answer);
    }

    /** {@code alt=media}: the content, or the part a {@code Range: bytes=a-b} header asks for. */
    private Reply media(String bucket, String name, Path file, String range) throws IOException {
        JsonObject meta = objectJson(bucket, name, file);
        long size = Files.size(file);
        long from = 0;
        long to = size - 1;
        int status = 200;
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && size > 0) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= size) {
                return Reply.error(416, "Request range not satisfiable", "requestedRangeNotSatisfiable")
                        .header("Content-Range", "bytes */" + size);
            }
            status = 206;
        }
        long length = size == 0 ? 0 : to - from + 1;
        Reply r = new Reply(status, new LinkedHashMap<>(), null, file, from, length)
                .header("Content-Type", meta.get("contentType").getAsString())
                .header("ETag", meta.get("etag").getAsString())
                .header("x-goog-generation", meta.get("generation").getAsString())
                .header("x-goog-metageneration", "1")
                .header("x-goog-stored-content-length", Long.toString(size))
                .header("x-goog-stored-content-encoding", "identity")
                .header("x-goog-hash", "crc32c=" + meta.get("crc32c").getAsString() + ",md5="
                        + meta.get("md5Hash").getAsString());
        if (status == 206) {
            r.header("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        return r;
    }

    /** The POST that opens a resumable upload session; answers its URL in {@code Location}. */
    private Reply startUpload(String bucket, Map<String, String> query, Function<String, String> header,
                              InputStream body, String host) throws IOException {
        if (!"resumable".equals(query.get("uploadType"))) {
            return Reply.error(400, "Only uploadType=resumable is served by this stand-in", "invalid");
        }
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        JsonObject meta = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String name = meta.has("name") ? meta.get("name").getAsString() : query.get("name");
        if (name == null || objectPath(bucket, name) == null) {
            return Reply.error(400, "Invalid object name: '" + name + "'", "invalid");
        }
        // X-Upload-Content-Length is not read, unlike in Cloud Storage. The size becomes known
        // only from the total in a later Content-Range.
        String contentType = meta.has("contentType") ? meta.get("contentType").getAsString()
                : header.apply("X-Upload-Content-Type");
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(GoogleStandIn.randomBytes(24));
        sessions.put(id, new Session(bucket, name, contentType, uploads.resolve(id)));
        Files.write(uploads.resolve(id), new byte[0]);
        // The session URL names the Host of this request, so the client sends its chunks back to
        // this server; Cloud Storage names its own host.
        String location = "https://" + (host == null ? "storage.googleapis.com" : host)
                + "/upload/storage/v1/b/" + bucket + "/o?uploadType=resumable&upload_id=" + id;
        return Reply.empty(200).header("Location", location).header("X-GUploader-UploadID", id);
    }

    /**
     * A PUT to a session: bytes at {@code Content-Range: bytes a-b/total} (total may be '*'), or a
     * status query {@code bytes *}{@code /total}. Answers 308 with the committed {@code Range} until
     * all bytes are in, then 200 with the object.
     */
    private Reply continueUpload(String id, Function<String, String> header, InputStream body) throws IOException {
        Session s = id == null ? null : sessions.get(id);
        if (s == null) {
            return Reply.error(404, "No such upload session", "notFound");
        }
        synchronized (s) {
            if (s.finished != null) {
                body.readAllBytes();
                return Reply.json(200, s.finished);
            }
            String cr = header.apply("Content-Range");
            long total;
            if (cr == null) {
                // The whole object in one request.
                try (InputStream in = body; OutputStream out = Files.newOutputStream(s.data)) {
                    s.committed = in.transferTo(out);
                }
                total = s.committed;
            } else {
                Matcher m = CONTENT_RANGE.matcher(cr.trim());
                if (!m.matches()) {
                    return Reply.error(400, "Invalid Content-Range: " + cr, "invalid");
                }
                total = m.group(4).equals("*") ? -1 : Long.parseLong(m.group(4));
                if (m.group(2) != null) {
                    long first = Long.parseLong(m.group(2));
                    if (first > s.committed) {
                        return Reply.error(400, "Content-Range starts at " + first + " but " + s.committed
                                + " bytes are committed", "invalid");
                    }
                    body.skipNBytes(s.committed - first);
                    try (OutputStream out = Files.newOutputStream(s.data, StandardOpenOption.APPEND)) {
                        s.committed += body.transferTo(out);
                    }
                } else {
                    body.readAllBytes();
                }
            }
            if (total >= 0 && s.committed > total) {
                return Reply.error(400, "More bytes than the declared size", "invalid");
            }
            if (total >= 0 && s.committed == total) {
                Path file = objectPath(s.bucket, s.name);
                commit(s.data, file);
                s.finished = objectJson(s.bucket, s.name, file);
                // The upload's content type goes only into this reply and is not stored. Later
                // reads of the object report the type guessed from its name, whereas Cloud Storage
                // keeps the uploaded contentType.
                if (s.contentType != null) {
                    s.finished.addProperty("contentType", s.contentType);
                }
                return Reply.json(200, s.finished);
            }
            Reply incomplete = Reply.empty(308);
            if (s.committed > 0) {
                incomplete.header("Range", "bytes=0-" + (s.committed - 1));
            }
            return incomplete;
        }
    }

    // ---------------------------------------------------------------- batch

    /**
     * {@code POST /batch/storage/v1}: a multipart/mixed body of HTTP requests, answered by a
     * multipart/mixed body of their HTTP responses, in order.
     */
    private void batch(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = contentType == null ? null
                : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (bm == null || !bm.find()) {
            Reply.error(400, "A multipart/mixed body with a boundary is required", "invalid").send(ex);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + bm.group(1);
        String answerBoundary = "batch_" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(GoogleStandIn.randomBytes(12));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] parts = body.split(Pattern.quote(boundary));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("--")) {
                break;
            }
            part = part.replaceFirst("^\r?\n", "");
            String[] partHeadAndRest = splitHead(part);
            String contentId = headerValue(partHeadAndRest[0], "Content-ID");
            String[] inner = splitHead(partHeadAndRest[1]);
            String[] lines = inner[0].split("\r?\n");
            String[] requestLine = lines[0].trim().split(" ");
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            target = target.replaceFirst("^https?://[^/]+", "");
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q);
            String rawQuery = q < 0 ? null : target.substring(q + 1);
            byte[] innerBody = inner[1].replaceFirst("\r?\n$", "").getBytes(StandardCharsets.ISO_8859_1);
            Reply r;
            try {
                // Each part carries its own Authorization header; the outer request has none.
                String auth = headerValue(inner[0], "Authorization");
                r = !authorized.test(auth != null ? auth : ex.getRequestHeaders().getFirst("Authorization"))
                        ? Reply.unauthorized() : route(requestLine[0], rawPath, rawQuery, h -> headerValue(inner[0], h),
                        new ByteArrayInputStream(innerBody), host);
            } catch (RuntimeException e) {
                r = Reply.error(500, "Internal error: " + e.getMessage(), "backendError");
            }
            byte[] content = r.bytes();
            StringBuilder head = new StringBuilder();
            head.append("--").append(answerBoundary).append("\r\n");
            head.append("Content-Type: application/http\r\n");
            if (contentId != null) {
                head.append("Content-ID: ").append(responseId(contentId)).append("\r\n");
            }
            head.append("\r\n");
            head.append("HTTP/1.1 ").append(r.status()).append(' ').append(reason(r.status())).append("\r\n");
            r.headers().forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("Content-Length: ").append(content.length).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.write(("--" + answerBoundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        GoogleStandIn.send(ex, 200, "multipart/mixed; boundary=" + answerBoundary, out.toByteArray());
    }

    /** Splits "headers CRLF CRLF rest" into its two halves (rest empty when there is none). */
    private static String[] splitHead(String s) {
        Matcher m = Pattern.compile("\r?\n\r?\n").matcher(s);
        if (m.find()) {
            return new String[]{s.substring(0, m.start()), s.substring(m.end())};
        }
        return new String[]{s, ""};
    }

    private static String headerValue(String head, String name) {
        for (String line : head.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String responseId(String contentId) {
        String id = contentId.replaceAll("^<|>$", "");
        return "<response-" + id + ">";
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 204 -> "No Content";
            case 206 -> "Partial Content";
            case 308 -> "Resume Incomplete";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 416 -> "Requested Range Not Satisfiable";
            default -> "Status";
        };
    }

    // ---------------------------------------------------------------- objects on disk

    /** The file of gs://bucket/name, or null when the name cannot be a file under the bucket folder. */
    private Path objectPath(String bucket, String name) {
        // Names that end in '/', hold an empty, '.' or '..' segment, or contain a backslash are
        // refused here, though Cloud Storage accepts many of them. Because a file cannot also be a
        // folder, objects "a" and "a/b" cannot both exist.
        if (!BUCKET.matcher(bucket).matches() || bucket.contains("..") || name == null || name.isEmpty()
                || name.startsWith("/") || name.endsWith("/") || name.indexOf('\0') >= 0 || name.contains("\\")) {
            return null;
        }
        for (String s : name.split("/")) {
            if (s.isEmpty() || s.equals(".") || s.equals("..")) {
                return null;
            }
        }
        Path dir = root.resolve(bucket);
        Path file = dir.resolve(name).normalize();
        return file.startsWith(dir) ? file : null;
    }

    /** Moves a finished temp file into place (tries again if a concurrent delete removed the emptied folder). */
    private void commit(Path tmp, Path file) throws IOException {
        for (int attempt = 0; ; attempt++) {
            Files.createDirectories(file.getParent());
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (NoSuchFileException e) {
                if (attempt >= 3 || !Files.exists(tmp)) {
                    throw e;
                }
            }
        }
    }

    private static void removeEmptyParents(Path dir, Path stop) {
        while (dir != null && dir.startsWith(stop) && !dir.equals(stop)) {
            try {
                Files.delete(dir);
            } catch (IOException e) {
                return; // not empty
            }
            dir = dir.getParent();
        }
    }

    /** The object resource of a file: size, hashes, and a generation taken from its modification time. */
    private static JsonObject objectJson(String bucket, String name, Path file) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
        // The generation is the file's modification time in microseconds, so touching the file
        // changes it. Cloud Storage instead assigns a generation once, at write.
        long generation = Math.max(1, attrs.lastModifiedTime().to(TimeUnit.MICROSECONDS));
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        CRC32C crc = new CRC32C();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int r; (r = in.read(buf)) > 0; ) {
                md5.update(buf, 0, r);
                crc.update(buf, 0, r);
            }
        }
        String encoded = encodePath(name);
        String modified = time(attrs.lastModifiedTime().toInstant());
        JsonObject o = new JsonObject();
        o.addProperty("kind", "storage#object");
        o.addProperty("id", bucket + "/" + name + "/" + generation);
        o.addProperty("selfLink", "https://www.googleapis.com/storage/v1/b/" + bucket + "/o/" + encoded);
        o.addProperty("mediaLink", "https://storage.googleapis.com/download/storage/v1/b/" + bucket + "/o/"
                + encoded + "?generation=" + generation + "&alt=media");
        o.addProperty("name", name);
        o.addProperty("bucket", bucket);
        o.addProperty("generation", Long.toString(generation));
        o.addProperty("metageneration", "1");
        // The type is derived from the name alone (.json, else the JDK guess, else
        // application/octet-stream), not kept from the upload as Cloud Storage does.
        o.addProperty("contentType", contentType(name));
        o.addProperty("storageClass", "STANDARD");
        o.addProperty("size", Long.toString(attrs.size()));
        o.addProperty("md5Hash", Base64.getEncoder().encodeToString(md5.digest()));
        o.addProperty("crc32c", Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
        o.addProperty("etag", Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(8).putLong(generation).array()).replace("=", ""));
        // timeCreated, updated and timeStorageClassUpdated all come from the modification time.
        // Cloud Storage keeps the creation time apart from later updates.
        o.addProperty("timeCreated", modified);
        o.addProperty("updated", modified);
        o.addProperty("timeStorageClassUpdated", modified);
        return o;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        String guess = URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    private static String time(Instant instant) {
        return instant.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** Percent-decodes a path segment ('+' stays '+'). */
    private static String decodePath(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String encodePath(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
