package com.alnonor.mobile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Another client of the stub server (a colleague on the web or another device): what it creates
 * on the server reaches the app only through the app's own sync. Uses the server setting that
 * AppHost.startServer made.
 */
public class StubClient {

    /** The date of the last solid-colour upload: each one is a new photo, not a resend. */
    private static int sDate = 1700000000;

    private final String token;

    /** Signs in as the given user. */
    public StubClient(String username, String password) {
        String body = new String(call("GET", "/rest/user/login", "Authorization", "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)), null, null), StandardCharsets.UTF_8);
        token = find(body, "\"auth_token\":\"([^\"]+)\"");
    }

    /** GETs the path, or an address the app built; returns the body. */
    public String get(String path) {
        return new String(getBytes(path), StandardCharsets.UTF_8);
    }

    /** GETs the path, or an address the app built; returns the bytes (a JPEG, …). */
    public byte[] getBytes(String path) {
        return call("GET", path, "x-auth", token, null, null);
    }

    /** Posts JSON; returns the body. */
    public String post(String path, String json) {
        return new String(call("POST", path, "x-auth", token, "application/json", json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /** Uploads a small JPEG to the user's misc album; returns its server id. */
    public int uploadPhoto(String filename) {
        return upload("{\"workorder\":\"0\",\"date_created\":" + System.currentTimeMillis() / 1000 + ",\"filename\":\"" + filename
                + "\",\"filetype\":\"image/jpeg\"}", jpeg(8, 8, 0));
    }

    /** Uploads a solid-colour photo to the album, assigned to the contacts (user ids); returns its server id. */
    public int uploadPhoto(int album, int rgb, int... contacts) {
        StringBuilder ids = new StringBuilder();
        for (int c : contacts) ids.append(ids.length() == 0 ? "" : ",").append(c);
        int date = ++sDate;
        return upload("{\"workorder\":\"" + album + "\",\"date_created\":" + date + ",\"filename\":\"" + date
                + ".jpg\",\"filetype\":\"image/jpeg\",\"photobatch\":0,\"contacts\":[" + ids + "]}", jpeg(320, 240, rgb));
    }

    /** Uploads an annotated version (solid colour) of the server's photo, as the app does. */
    public void annotate(int photoId, int rgb) {
        upload("{\"photo_id\":" + photoId + "}", jpeg(320, 240, rgb));
    }

    /** Posts a comment on the server's photo. */
    public void comment(int photoId, String text) {
        post("/rest/photo/" + photoId + "/comment", "{\"photo_comment\":{\"comment\":\"" + text + "\"}}");
    }

    /** A JPEG of one colour. */
    public static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return jpeg.toByteArray();
    }

    /** The status of a GET of this address (e.g. a help page), not signed in. */
    public static int status(String address) {
        try {
            return open("GET", address).getResponseCode();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError(regex + " not in " + text);
        }
        return m.group(1);
    }

    /** Posts the photo's JSON part and its file as the app's upload does; returns the photo's server id. */
    private int upload(String photo, byte[] jpeg) {
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"\r\nContent-Type: application/json\r\n\r\n"
                + photo + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(jpeg);
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        byte[] answer = call("POST", "/rest/photo", "x-auth", token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        return Integer.parseInt(find(new String(answer, StandardCharsets.UTF_8), "/(\\d+)\\D*$"));
    }

    /** A connection to the path on the stub server, or to an address the app built. */
    private static HttpURLConnection open(String method, String path) throws IOException {
        URL server = new URL(System.getProperty("app.api.scheme") + "://" + System.getProperty("app.api.authority") + "/");
        HttpURLConnection c = (HttpURLConnection) new URL(server, path).openConnection();
        c.setRequestMethod(method);
        return c;
    }

    private static byte[] call(String method, String path, String header, String value, String type, byte[] body) {
        try {
            HttpURLConnection c = open(method, path);
            c.setRequestProperty(header, value);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            if (c.getResponseCode() >= 300) {
                throw new AssertionError(method + " " + path + " -> " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
