/*
 * Stand-in for the app's REST backend, which cannot be reached here. A small working server on
 * loopback, written from the app's own callers: it keeps what is posted and serves it back. The
 * paths are the ones UrlHelper builds; the headers, JSON bodies, status codes and pagination are
 * what NetworkManager, SyncManagerService, PhotoUploadService and the webservices models send and
 * read. Data lives in memory, seeded from stubs/server/seed.json.
 *
 * Start: stubs/server/run.sh [port] [seed.json]   (see stubs/server/README.md)
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static {
        System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    /** The seed used by {@link #start(int)} and by main without a second argument. */
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private interface Handler {
        void handle(Http.Call call) throws IOException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String regex, boolean needsToken, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private StubServer() {
        String id = "(-?\\d+)";
        routes.add(new Route("GET", "/rest/user/login", false, this::login));
        routes.add(new Route("POST", "/rest/user/request_password", false, this::requestPassword));
        routes.add(new Route("GET", "/rest/sync", true, this::syncLog));
        routes.add(new Route("GET", "/rest/sync/workorders", true, c -> typeListing(c, Store.CLASS_WORKORDER)));
        routes.add(new Route("GET", "/rest/sync/photo/categories", true, c -> typeListing(c, Store.CLASS_CATEGORY)));
        routes.add(new Route("GET", "/rest/sync/photo/tags", true, c -> typeListing(c, Store.CLASS_TAG)));
        routes.add(new Route("GET", "/rest/sync/users", true, c -> typeListing(c, Store.CLASS_USER)));
        routes.add(new Route("GET", "/rest/resource/([^/]+)", true, this::resources));
        routes.add(new Route("GET", "/rest/photos", true, this::photos));
        routes.add(new Route("POST", "/rest/photo", true, this::upload));
        routes.add(new Route("GET", "/rest/photo/batch/create", true, this::batchCreate));
        routes.add(new Route("GET", "/rest/photo/batch/close/" + id, true, this::batchClose));
        routes.add(new Route("GET", "/rest/photo/" + id + "/width/" + id, true, this::image));
        routes.add(new Route("GET", "/rest/photo/delete/" + id, true, c -> delete(c, false)));
        routes.add(new Route("GET", "/rest/photo/delete-annotation/" + id, true, c -> delete(c, true)));
        routes.add(new Route("GET", "/rest/photo/" + id + "/comments", true, this::comments));
        routes.add(new Route("POST", "/rest/photo/" + id + "/comment", true, this::postComment));
        routes.add(new Route("POST", "/rest/photo/tag", true, this::postTag));
        routes.add(new Route("POST", "/rest/photo/category", true, this::postCategory));
        routes.add(new Route("POST", "/rest/workorder", true, this::postWorkOrder));
        routes.add(new Route("POST", "/rest/pushnotification/(register|deregister)", true, this::push));
        routes.add(new Route("GET", "/rest/user/profile/picture/height/" + id + "/width/" + id + "/" + id, true,
                c -> profilePicture(c, c.pathInt(3), c.pathInt(2), c.pathInt(1))));
        routes.add(new Route("GET", "/rest/user/profile/picture/" + id, true, c -> profilePicture(c, c.pathInt(1), 0, 0)));
        routes.add(new Route("GET", "/support/help", false, c -> html(c, "Help",
                "Help for the field photo app. This page is served by the stand-in server.")));
        routes.add(new Route("GET", "/signup", false, c -> html(c, "Sign up",
                "Accounts are created from the seed file of the stand-in server.")));
    }

    // ------------------------------------------------------------------------------------------
    // Public API

    /** Starts a server on 127.0.0.1:port (0 = a free port) seeded from {@link #DEFAULT_SEED}. */
    public static StubServer start(int port) throws IOException {
        return start(port, new File(DEFAULT_SEED));
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) seeded from seedFile. */
    public static StubServer start(int port, File seedFile) throws IOException {
        StubServer stub = new StubServer();
        stub.store.seed(seedFile);
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub::dispatch);
        stub.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** args[0] = port (default 8080, 0 = a free one), args[1] = seed file. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File seed = new File(args.length > 1 ? args[1] : DEFAULT_SEED);
        StubServer stub = start(port, seed);
        System.out.println("stubserver: listening on http://127.0.0.1:" + stub.getPort() + " (seed " + seed.getPath() + ")");
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        Http.Call call = new Http.Call(exchange);
        try {
            Route found = null;
            boolean otherMethod = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(call.path);
                if (!m.matches()) continue;
                if (!route.method.equals(call.method)) {
                    otherMethod = true;
                    continue;
                }
                found = route;
                call.match = m;
                break;
            }
            synchronized (store) {
                if (found == null) {
                    throw otherMethod ? new Http.Failure(405, "method_not_allowed") : new Http.Failure(404, "not_found");
                }
                if (found.needsToken) {
                    // Only x-auth counts; Authorization may carry "null:null" after a cached login.
                    call.user = store.userByToken(call.header("x-auth"));
                    if (call.user == null) throw new Http.Failure(401, "invalid_token");
                }
                found.handler.handle(call);
            }
        } catch (Http.Failure f) {
            call.error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            call.error(500, "server_error");
        } finally {
            System.out.println("stubserver: " + call.method + " " + exchange.getRequestURI() + " -> " + call.status
                    + " [" + call.header("User-Agent") + "]");
            exchange.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Login and password reset

    private void login(Http.Call call) throws IOException {
        String auth = call.header("Authorization");
        String username = null, password = null;
        if (auth != null && auth.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    username = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException e) {
                // bad Base64: bad credentials
            }
        }
        Store.User user = username == null ? null : store.userByName(username);
        if (user == null || !user.password.equals(password)) throw new Http.Failure(401, "bad_credentials");
        if (user.locked) throw new Http.Failure(401, "locked");
        if (!user.enabled) throw new Http.Failure(401, "disabled");
        if (user.credentialsExpired) throw new Http.Failure(401, "credentials_expired");
        if (user.accountExpired) throw new Http.Failure(401, "account_expired");

        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        store.tokens.put(token.toString(), user.id);

        JsonObject result = new JsonObject();
        result.add("User", store.loginUserJson(user, token.toString()));
        call.result(200, result);
    }

    private void requestPassword(Http.Call call) throws IOException {
        JsonObject body = call.jsonBody();
        if (!body.has("user") || !body.get("user").isJsonPrimitive()) throw new Http.Failure(400, "malformed_body");
        String email = body.get("user").getAsString();
        Store.User user = store.userByEmail(email);
        if (user == null) throw new Http.Failure(404, "unknown_user");
        Store.ResetRequest request = new Store.ResetRequest();
        request.id = Store.nextId(store.resetRequests);
        request.userId = user.id;
        request.email = email;
        request.at = Store.now();
        store.resetRequests.put(request.id, request);
        JsonObject result = new JsonObject();
        result.addProperty("request_id", request.id);
        result.addProperty("user", email);
        call.result(200, result);
    }

    // ------------------------------------------------------------------------------------------
    // Change log and listings

    /** Rows of the user's account (or global rows) logged at or after filters[loggedAfter]. */
    private List<Store.LogRow> visibleLog(Http.Call call, String objectClass) {
        int loggedAfter = call.intParam("filters[loggedAfter]", 0);
        List<Store.LogRow> rows = new ArrayList<>();
        for (Store.LogRow row : store.log.values()) {
            if ((row.accountId == 0 || row.accountId == call.user.accountId)
                    && row.loggedAt >= loggedAfter
                    && (objectClass == null || objectClass.equals(row.objectClass))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private void syncLog(Http.Call call) throws IOException {
        call.result(200, Http.cursorPage(call, 20, "Loggable", visibleLog(call, null), r -> r.id, row -> {
            if ("remove".equals(row.action)) return Store.logRowJson(row, null);
            JsonObject object = new JsonObject();
            object.addProperty("id", row.objectId);
            if (Store.CLASS_TAG.equals(row.objectClass) && store.tags.containsKey(row.objectId)) {
                object.addProperty("tag_name", store.tags.get(row.objectId).name);
            }
            return Store.logRowJson(row, object);
        }));
    }

    /** The class's log rows, each with the object's current state. */
    private void typeListing(Http.Call call, String objectClass) throws IOException {
        call.result(200, Http.cursorPage(call, 20, "Loggable", visibleLog(call, objectClass), r -> r.id, row -> {
            JsonElement object;
            if (Store.CLASS_WORKORDER.equals(objectClass)) object = store.workOrderJson(row.objectId);
            else if (Store.CLASS_CATEGORY.equals(objectClass)) object = store.categoryJson(row.objectId);
            else if (Store.CLASS_TAG.equals(objectClass)) object = store.tagJson(row.objectId);
            else object = store.contactJson(row.objectId);
            return Store.logRowJson(row, "remove".equals(row.action) ? null : object);
        }));
    }

    /** The strings of the matched (or default) language for the user's account type. */
    private void resources(Http.Call call) throws IOException {
        Store.Language language = store.findLanguage(call.match.group(1));
        int lastSync = call.intParam("lastSync", 0);
        int accountTypeId = store.accounts.containsKey(call.user.accountId)
                ? store.accounts.get(call.user.accountId).accountTypeId : 0;
        List<Store.Resource> rows = new ArrayList<>();
        for (Store.Resource resource : store.resources.values()) {
            if (language != null && resource.languageId == language.id
                    && (resource.accountTypeId == 0 || resource.accountTypeId == accountTypeId)
                    && resource.dateUpdated >= lastSync) {
                rows.add(resource);
            }
        }
        call.result(200, Http.cursorPage(call, 30, "Resource", rows, r -> r.id, store::resourceJson));
    }

    /** The account's photos by page; deleted ones only with lastSync and includeDeleted. */
    private void photos(Http.Call call) throws IOException {
        int lastSync = call.intParam("lastSync", 0);
        boolean includeDeleted = lastSync > 0 && "true".equalsIgnoreCase(call.query.get("includeDeleted"));
        List<Store.Photo> rows = new ArrayList<>();
        for (Store.Photo photo : store.photos.values()) {
            if (photo.accountId != call.user.accountId) continue;
            if (photo.dateDeleted > 0 && !includeDeleted) continue;
            if (lastSync > 0 && photo.dateUpdated < lastSync && photo.dateDeleted < lastSync) continue;
            rows.add(photo);
        }
        call.result(200, Http.numberedPage(call, 30, "Photo", rows, store::photoJson));
    }

    // ------------------------------------------------------------------------------------------
    // Photos: batches, upload, image, delete

    private void batchCreate(Http.Call call) throws IOException {
        Store.Batch batch = new Store.Batch();
        batch.id = Store.nextId(store.batches);
        batch.userId = call.user.id;
        batch.created = Store.now();
        store.batches.put(batch.id, batch);
        store.log(Store.CLASS_BATCH, batch.id, call.user.accountId, call.user.id, "create");
        JsonObject photoBatch = new JsonObject();
        photoBatch.addProperty("id", batch.id);
        JsonObject result = new JsonObject();
        result.add("PhotoBatch", photoBatch);
        call.result(200, result);
    }

    private void batchClose(Http.Call call) throws IOException {
        Store.Batch batch = store.batches.get(call.pathInt(1));
        Store.User owner = batch == null ? null : store.users.get(batch.userId);
        if (owner == null || owner.accountId != call.user.accountId) throw new Http.Failure(404, "unknown_batch");
        if (batch.closed == 0) {
            batch.closed = Store.now();
            store.log(Store.CLASS_BATCH, batch.id, call.user.accountId, call.user.id, "update");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", batch.id);
        call.json(200, o);
    }

    /**
     * A "photo_id" of an existing photo makes the file that photo's annotation; otherwise a new
     * photo is created, unless one with the same creator, batch, file name and date already exists
     * (a resend), whose id is answered again. A file that is not a readable image is refused (500).
     */
    private void upload(Http.Call call) throws IOException {
        String boundary = Multipart.boundary(call.header("Content-Type"));
        if (boundary == null) throw new Http.Failure(400, "multipart_expected");
        Map<String, Multipart.Part> parts = Multipart.parse(call.body(), boundary);
        Multipart.Part photoPart = parts.get("photo");
        Multipart.Part filePart = parts.get("file");
        if (photoPart == null || filePart == null || filePart.data.length == 0) throw new Http.Failure(400, "missing_part");
        if (ImageIO.read(new ByteArrayInputStream(filePart.data)) == null) throw new Http.Failure(500, "unreadable_image");
        JsonObject json;
        try {
            json = JsonParser.parseString(photoPart.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Http.Failure(400, "malformed_photo");
        }
        Store.User user = call.user;
        int accountId = user.accountId;
        Store.Photo photo = null;

        Store.Photo original = store.livePhoto(idOf(json, "photo_id"), accountId);
        if (original != null) {
            if (!Arrays.equals(original.annotated, filePart.data)) {
                original.annotated = filePart.data;
                original.dateUpdated = Store.now();
                store.log(Store.CLASS_PHOTO, original.id, accountId, user.id, "update");
            }
            photo = original;
        } else {
            int batchId = idOf(json, "photobatch");
            int dateCreated = idOf(json, "date_created");
            String filename = stringOf(json, "filename");
            for (Store.Photo p : store.photos.values()) {
                if (p.createdByUserId == user.id && p.photobatchId == batchId && p.dateCreated == dateCreated
                        && Objects.equals(p.filename, filename)) {
                    photo = p;
                    break;
                }
            }
            if (photo == null) {
                photo = new Store.Photo();
                photo.id = Store.nextId(store.photos);
                photo.accountId = accountId;
                photo.createdByUserId = user.id;
                photo.photobatchId = batchId;
                photo.dateCreated = dateCreated;
                photo.dateUpdated = Store.now();
                photo.filename = filename;
                String filetype = stringOf(json, "filetype");
                photo.filetype = filetype == null || filetype.isEmpty() ? "image/jpeg" : filetype;
                photo.comments = stringOf(json, "comments");
                // Album "0" (none, or the misc album) and unknown albums go to the account's misc album.
                Store.WorkOrder workOrder = store.workorders.get(idOf(json, "workorder"));
                photo.workorderId = workOrder != null && workOrder.accountId == accountId && workOrder.dateDeleted == 0
                        ? workOrder.id : store.accounts.get(accountId).miscPhotosetId;
                photo.categoryId = categoryOf(idOf(json, "category"), accountId);
                photo.subcategoryId = categoryOf(idOf(json, "subcategory"), accountId);
                for (int tagId : idsOf(json, "tags")) {
                    Store.Tag tag = store.tags.get(tagId);
                    if (tag != null && tag.accountId == accountId) photo.tagIds.add(tagId);
                }
                for (int userId : idsOf(json, "contacts")) {
                    if (store.users.containsKey(userId)) photo.contactIds.add(userId);
                }
                // Assigning shares the photo; the app lists and sorts assigned photos by this date.
                if (!photo.contactIds.isEmpty()) photo.dateShared = photo.dateUpdated;
                for (int userId : idsOf(json, "relationship_users")) {
                    if (store.users.containsKey(userId)) photo.relationshipIds.add(userId);
                }
                photo.original = filePart.data;
                store.photos.put(photo.id, photo);
                Store.Batch batch = store.batches.get(batchId);
                if (batch != null) batch.photoIds.add(photo.id);
                store.log(Store.CLASS_PHOTO, photo.id, accountId, user.id, "create");
            }
        }
        // The app reads the id after the last '/', so the body is plain text without a newline.
        String location = "/rest/photo/" + photo.id;
        call.location(location);
        call.send(201, "text/plain; charset=UTF-8", location.getBytes(StandardCharsets.UTF_8));
    }

    private int categoryOf(int id, int accountId) {
        Store.Category category = store.categories.get(id);
        return category != null && category.accountId == accountId ? id : 0;
    }

    /** An id sent as a number or a string ("" and null give 0). */
    private static int idOf(JsonObject json, String name) {
        return idOf(json.get(name));
    }

    private static int idOf(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return 0;
        try {
            return (int) Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static List<Integer> idsOf(JsonObject json, String name) {
        List<Integer> ids = new ArrayList<>();
        if (json.has(name) && json.get(name).isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray(name)) {
                int id = idOf(e);
                if (id > 0 && !ids.contains(id)) ids.add(id);
            }
        }
        return ids;
    }

    private static String stringOf(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** JPEG at the asked width; annotated bytes when asked for and present. 415 = not on server. */
    private void image(Http.Call call) throws IOException {
        int id = call.pathInt(1);
        int width = call.pathInt(2);
        if (id <= 0) throw new Http.Failure(404, "not_found");
        Store.Photo photo = store.livePhoto(id, call.user.accountId);
        if (photo == null) throw new Http.Failure(415, "unknown_photo");
        byte[] bytes = "annotated".equals(call.query.get("photo_type")) && photo.annotated != null
                ? photo.annotated : photo.original;
        call.send(200, "image/jpeg", scaledJpeg(bytes, width));
    }

    private void delete(Http.Call call, boolean annotationOnly) throws IOException {
        Store.Photo photo = store.photos.get(call.pathInt(1));
        if (photo == null || photo.accountId != call.user.accountId) throw new Http.Failure(404, "unknown_photo");
        JsonObject result = new JsonObject();
        if (annotationOnly) {
            if (photo.dateDeleted > 0) throw new Http.Failure(404, "unknown_photo");
            if (photo.annotated != null) {
                photo.annotated = null;
                photo.dateUpdated = Store.now();
                store.log(Store.CLASS_PHOTO, photo.id, photo.accountId, call.user.id, "update");
            }
            result.addProperty("annotation_deleted", photo.id);
        } else {
            // A repeated delete answers the same without logging again.
            if (photo.dateDeleted == 0) {
                photo.dateDeleted = photo.dateUpdated = Store.now();
                store.log(Store.CLASS_PHOTO, photo.id, photo.accountId, call.user.id, "remove");
            }
            result.addProperty("deleted", photo.id);
        }
        call.result(200, result);
    }

    // ------------------------------------------------------------------------------------------
    // Comments

    private void comments(Http.Call call) throws IOException {
        int photoId = call.pathInt(1);
        Store.Photo photo = store.photos.get(photoId);
        List<Store.Comment> rows = new ArrayList<>();
        if (photo != null && photo.accountId == call.user.accountId) {
            for (Store.Comment comment : store.comments.values()) {
                if (comment.photoId == photoId) rows.add(comment);
            }
        }
        call.result(200, Http.cursorPage(call, 20, "PhotoComment", rows, c -> c.id, store::commentJson));
    }

    private void postComment(Http.Call call) throws IOException {
        Store.Photo photo = store.livePhoto(call.pathInt(1), call.user.accountId);
        if (photo == null) throw new Http.Failure(404, "unknown_photo");
        JsonObject body = call.jsonBody();
        if (!body.has("photo_comment") || !body.get("photo_comment").isJsonObject()) throw new Http.Failure(400, "malformed_body");
        JsonObject o = body.getAsJsonObject("photo_comment");
        Store.Comment comment = new Store.Comment();
        comment.id = Store.nextId(store.comments);
        comment.photoId = photo.id;
        comment.userId = call.user.id;
        String text = stringOf(o, "comment");
        comment.text = text == null ? "" : text;
        int dateCreated = idOf(o, "date_created");
        comment.dateCreated = dateCreated > 0 ? dateCreated : Store.now();
        store.comments.put(comment.id, comment);
        store.log(Store.CLASS_COMMENT, comment.id, photo.accountId, call.user.id, "create");
        call.location("/rest/photo/" + photo.id + "/comment/" + comment.id);
        call.json(201, store.commentJson(comment));
    }

    // ------------------------------------------------------------------------------------------
    // Creates: tag, category, album, push device

    private static String requiredName(JsonObject body, String wrapper, String field) {
        if (!body.has(wrapper) || !body.get(wrapper).isJsonObject()) throw new Http.Failure(400, "malformed_body");
        String name = stringOf(body.getAsJsonObject(wrapper), field);
        if (name == null || name.trim().isEmpty()) throw new Http.Failure(400, "missing_" + field);
        return name.trim();
    }

    private static void requireRole(Store.User user, String role) {
        if (!Store.hasRole(user, role)) throw new Http.Failure(403, "forbidden");
    }

    private void postTag(Http.Call call) throws IOException {
        requireRole(call.user, "PERM_TAG_ACCOUNT_CREATE");
        String name = requiredName(call.jsonBody(), "photo_tag", "tag_name");
        for (Store.Tag tag : store.tags.values()) {
            if (tag.accountId == call.user.accountId && tag.name.equals(name)) throw new Http.Failure(409, "duplicate");
        }
        Store.Tag tag = store.addTag(call.user.accountId, name, call.user.id);
        call.location("/rest/photo/tag/" + tag.id);
        call.json(201, store.tagJson(tag.id));
    }

    private void postCategory(Http.Call call) throws IOException {
        requireRole(call.user, "PERM_CATEGORY_ACCOUNT_CREATE");
        JsonObject body = call.jsonBody();
        String name = requiredName(body, "photocategory", "category_name");
        int parentId = idOf(body.getAsJsonObject("photocategory"), "parent_category");
        if (parentId > 0) {
            Store.Category parent = store.categories.get(parentId);
            if (parent == null || parent.accountId != call.user.accountId) throw new Http.Failure(404, "unknown_parent_category");
        }
        for (Store.Category category : store.categories.values()) {
            if (category.accountId == call.user.accountId && category.parentId == parentId && category.name.equals(name)) {
                throw new Http.Failure(409, "duplicate");
            }
        }
        Store.Category category = store.addCategory(call.user.accountId, parentId, name, call.user.id);
        call.location("/rest/photo/category/" + category.id);
        call.json(201, store.categoryJson(category.id));
    }

    private void postWorkOrder(Http.Call call) throws IOException {
        requireRole(call.user, "PERM_PHOTOSET_ACCOUNT_CREATE");
        String number = requiredName(call.jsonBody(), "workorder", "workorder_number");
        for (Store.WorkOrder workOrder : store.workorders.values()) {
            if (workOrder.accountId == call.user.accountId && workOrder.dateDeleted == 0 && workOrder.number.equals(number)) {
                throw new Http.Failure(409, "duplicate");
            }
        }
        Store.WorkOrder workOrder = store.addWorkOrder(call.user.accountId, number, call.user.id, Store.now());
        call.location("/rest/workorder/" + workOrder.id);
        call.json(201, store.workOrderJson(workOrder.id));
    }

    /** register marks the user's device active, deregister inactive; 201 either way. */
    private void push(Http.Call call) throws IOException {
        boolean register = "register".equals(call.match.group(1));
        JsonObject body = call.jsonBody();
        String identifier = requiredName(body, "push_notification_device", "device_identifier");
        String type = stringOf(body.getAsJsonObject("push_notification_device"), "device_type");
        Store.PushDevice device = null;
        for (Store.PushDevice d : store.pushDevices.values()) {
            if (d.userId == call.user.id && d.identifier.equals(identifier)) device = d;
        }
        String action = "update";
        if (device == null) {
            device = new Store.PushDevice();
            device.id = Store.nextId(store.pushDevices);
            device.userId = call.user.id;
            device.identifier = identifier;
            store.pushDevices.put(device.id, device);
            action = "create";
        }
        device.type = type == null ? "android" : type;
        device.active = register;
        store.log(Store.CLASS_PUSH_DEVICE, device.id, call.user.accountId, call.user.id, action);
        call.location("/rest/pushnotification/" + device.id);
        call.json(201, store.pushDeviceJson(device));
    }

    // ------------------------------------------------------------------------------------------
    // Profile picture and the plain pages

    /** {"result":{"User":{"profile_picture":base64}}}: the stored picture, else a solid colour per user. */
    private void profilePicture(Http.Call call, int userId, int width, int height) throws IOException {
        Store.User user = store.users.get(userId);
        if (user == null) throw new Http.Failure(404, "unknown_user");
        byte[] jpeg;
        if (user.profilePicture != null) {
            jpeg = scaledJpeg(user.profilePicture, width);
        } else {
            jpeg = solidJpeg(width > 0 ? width : 200, height > 0 ? height : 200, avatarColour(user.id));
        }
        JsonObject u = new JsonObject();
        u.addProperty("profile_picture", Base64.getEncoder().encodeToString(jpeg));
        JsonObject result = new JsonObject();
        result.add("User", u);
        call.result(200, result);
    }

    /** The solid colour of a user's picture when none is stored. */
    public static Color avatarColour(int userId) {
        return Color.getHSBColor((userId * 0.618034f) % 1f, 0.45f, 0.85f);
    }

    private static void html(Http.Call call, String title, String text) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>";
        call.send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------------
    // Images

    /**
     * The image as a JPEG scaled to width (aspect kept; width &lt;= 0 keeps the size). Bytes that do
     * not decode are returned as they are.
     */
    static byte[] scaledJpeg(byte[] bytes, int width) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) return bytes;
        boolean isJpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        if ((width <= 0 || width == source.getWidth()) && isJpeg) return bytes;
        if (width <= 0) width = source.getWidth();
        int height = Math.max(1, Math.round(source.getHeight() * (float) width / source.getWidth()));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return jpeg(scaled);
    }

    static byte[] solidJpeg(int width, int height, Color colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
