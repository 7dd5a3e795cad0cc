/*
 * Part of the stand-in for the app's REST backend (see StubServer): request and response helpers
 * (query parameters, bodies, the JSON/no-cache response rules) and the two pagination schemes.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;

final class Http {

    static final String JSON_TYPE = "application/json; charset=UTF-8";

    /** Nulls are written, so models see "null" rather than a missing member. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** An error answer: the status and a compact {"code":…,"message":…} body. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: its decoded path and query, the body, and the reply methods. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        Matcher match;
        Store.User user;
        int status;
        private byte[] body;

        Call(HttpExchange exchange) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            String p = exchange.getRequestURI().getPath();
            this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                // Names arrive percent-encoded too, e.g. filters%5BloggedAfter%5D.
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        int pathInt(int group) {
            try {
                return Integer.parseInt(match.group(group));
            } catch (NumberFormatException e) {
                throw new Failure(404, "not_found");
            }
        }

        /** An integer query parameter; absent or unparsable gives the default. */
        int intParam(String name, int def) {
            String value = query.get(name);
            if (value == null) return def;
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                try {
                    return (int) Long.parseLong(value.trim());
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        byte[] body() throws IOException {
            if (body == null) body = exchange.getRequestBody().readAllBytes();
            return body;
        }

        /** The body as a JSON object, or 400. */
        JsonObject jsonBody() throws IOException {
            try {
                JsonElement e = JsonParser.parseString(new String(body(), StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException e) {
                // falls through to 400
            }
            throw new Failure(400, "malformed_body");
        }

        void json(int status, JsonElement json) throws IOException {
            send(status, JSON_TYPE, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        /** {"result": result} */
        void result(int status, JsonElement result) throws IOException {
            JsonObject o = new JsonObject();
            o.add("result", result);
            json(status, o);
        }

        void error(int status, String message) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("code", status);
            o.addProperty("message", message);
            json(status, o);
        }

        /** Every answer has a body and Cache-Control: no-cache; no ETag or Last-Modified. */
        void send(int status, String contentType, byte[] bytes) throws IOException {
            this.status = status;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        void location(String path) {
            exchange.getResponseHeaders().set("Location", path);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Pagination

    static JsonObject pagination(int perPage, int total, int next, int previousCursor, int nextCursor) {
        int pageCount = perPage > 0 ? (total + perPage - 1) / perPage : 0;
        JsonObject p = new JsonObject();
        p.addProperty("numItemsPerPage", perPage);
        p.addProperty("startPage", 1);
        p.addProperty("endPage", pageCount);
        p.addProperty("totalCount", total);
        p.addProperty("pageCount", pageCount);
        p.addProperty("next", next);
        p.addProperty("previousCursor", previousCursor);
        p.addProperty("nextCursor", nextCursor);
        return p;
    }

    /** count=0 or absent gives the default; at most 100. */
    static int pageSize(Call call, int def) {
        int count = call.intParam("count", def);
        return count <= 0 ? def : Math.min(count, 100);
    }

    /**
     * Cursor paging over rows sorted by id: the rows with id &gt; cursor, up to count.
     * nextCursor is the last id returned when more rows follow, else 0.
     */
    static <T> JsonObject cursorPage(Call call, int defaultCount, String listName, List<T> rows,
                                     ToIntFunction<T> id, Function<T, JsonElement> render) {
        int cursor = Math.max(0, call.intParam("cursor", 0));
        int count = pageSize(call, defaultCount);
        List<T> after = new ArrayList<>();
        for (T row : rows) {
            if (id.applyAsInt(row) > cursor) after.add(row);
        }
        JsonArray list = new JsonArray();
        for (T row : after.subList(0, Math.min(count, after.size()))) {
            list.add(render.apply(row));
        }
        int nextCursor = after.size() > count ? id.applyAsInt(after.get(count - 1)) : 0;
        JsonObject result = new JsonObject();
        result.add(listName, list);
        result.add("pagination", pagination(count, rows.size(), 0, cursor, nextCursor));
        return result;
    }

    /** Page paging (rest/photos): 1-based pages, page &lt;= 0 is page 1; next is the next page or 0. */
    static <T> JsonObject numberedPage(Call call, int defaultCount, String listName, List<T> rows,
                                       Function<T, JsonElement> render) {
        int page = Math.max(1, call.intParam("page", 1));
        int count = pageSize(call, defaultCount);
        int from = (int) Math.min((long) (page - 1) * count, rows.size());
        int to = Math.min(from + count, rows.size());
        JsonArray list = new JsonArray();
        for (T row : rows.subList(from, to)) {
            list.add(render.apply(row));
        }
        JsonObject result = new JsonObject();
        result.add(listName, list);
        result.add("pagination", pagination(count, rows.size(), to < rows.size() ? page + 1 : 0, 0, 0));
        return result;
    }
}
