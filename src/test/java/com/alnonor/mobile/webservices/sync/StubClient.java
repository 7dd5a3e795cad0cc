package com.alnonor.mobile.webservices.sync;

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

    private final String token;

    /** Signs in as the given user. */
    public StubClient(String username, String password) {
        String body = call("GET", "/rest/user/login", "Authorization", "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)), null, null);
        token = find(body, "\"auth_token\":\"([^\"]+)\"");
    }

    public String get(String path) {
        return call("GET", path, "x-auth", token, null, null);
    }

    /** Posts JSON; returns the body. */
    public String post(String path, String json) {
        return call("POST", path, "x-auth", token, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Uploads a small JPEG to the user's misc album; returns its server id. */
    public int uploadPhoto(String filename) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"\r\nContent-Type: application/json\r\n\r\n"
                + "{\"workorder\":\"0\",\"date_created\":" + System.currentTimeMillis() / 1000 + ",\"filename\":\"" + filename
                + "\",\"filetype\":\"image/jpeg\"}\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + filename + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        jpeg.writeTo(body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String answer = call("POST", "/rest/photo", "x-auth", token, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        return Integer.parseInt(find(answer, "/(\\d+)\\D*$"));
    }

    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError(regex + " not in " + text);
        }
        return m.group(1);
    }

    private static String call(String method, String path, String header, String value, String type, byte[] body) {
        try {
            URL url = new URL(System.getProperty("app.api.scheme") + "://" + System.getProperty("app.api.authority") + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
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
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
