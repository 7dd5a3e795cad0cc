package com.alnonor.mobile.screens.dashboard;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.screens.customview.CustomDialog;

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

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What the dashboard, playback, comment and settings tests share: photos put on the stub server
 * through its REST API (as another device of the account would), a user's way from the login form
 * to the dashboard, and taps on what the screen shows.
 */
public final class Dash {

    /** Server ids of the seeded albums (seed.json order). */
    public static final int WO_1001 = 3, WO_1002 = 4;

    private static int sDate = 1700000000;

    private Dash() {
    }

    /**
     * Uploads a solid-colour photo to the album as this user, assigned to the contacts (user ids).
     * Returns the server's photo id.
     */
    public static int upload(StubServer server, String user, String password, int album, int rgb, int... contacts) {
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/rest";
            HttpURLConnection login = (HttpURLConnection) new URL(base + "/user/login").openConnection();
            login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            Matcher token = Pattern.compile("\"auth_token\":\"([^\"]+)\"").matcher(read(login.getInputStream()));
            assertTrue(token.find());

            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            StringBuilder ids = new StringBuilder();
            for (int c : contacts) ids.append(ids.length() == 0 ? "" : ",").append(c);
            int date = ++sDate;
            String photo = "{\"workorder\":\"" + album + "\",\"date_created\":" + date + ",\"filename\":\"" + date
                    + ".jpg\",\"filetype\":\"image/jpeg\",\"photobatch\":0,\"contacts\":[" + ids + "]}";

            HttpURLConnection post = (HttpURLConnection) new URL(base + "/photo").openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("x-auth", token.group(1));
            post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
            try (OutputStream out = post.getOutputStream()) {
                out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"\r\n\r\n" + photo
                        + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.write(jpeg.toByteArray());
                out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            }
            String location = read(post.getInputStream());
            return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new user signs in as testuser01 and waits until the first sync is over. */
    public static AppHost signIn() {
        AppHost host = new AppHost();
        host.launch();
        host.run(300);
        host.signIn("testuser01", "secret01");
        host.run(15000);
        System.out.println("XX " + host.activities + " " + texts(host));
        return host;
    }

    /**
     * Lets the screen draw frames for a while, as Android does while something animates (the
     * drawer slides only as it is drawn).
     */
    public static void frames(AppHost host, long millis) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            host.front().getWindow().getDecorView().draw(canvas);
            host.run(16);
        }
    }

    public static void click(AppHost host, View view) {
        assertNotNull(view);
        assertTrue(view.performClick());
        host.run(300);
    }

    /** Taps the view or list row that shows this text in the front activity. */
    public static void tapText(AppHost host, String text) {
        View view = find(host.front().getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" not shown in " + texts(host), view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            assertTrue(view.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        host.run(300);
    }

    /** The dialog showing in front, or null. */
    public static CustomDialog dialog(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.front()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
                return (CustomDialog) f;
            }
        }
        return null;
    }

    public static String texts(AppHost host) {
        Activity front = host.front();
        return front == null ? "[]" : AppHost.visibleTexts(front.getWindow().getDecorView()).toString();
    }

    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
