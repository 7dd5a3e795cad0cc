package com.alnonor.mobile.screens.dashboard;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout;
import com.fohlder.mobile.R;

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
import static org.robolectric.Shadows.shadowOf;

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
        StringBuilder ids = new StringBuilder();
        for (int c : contacts) ids.append(ids.length() == 0 ? "" : ",").append(c);
        int date = ++sDate;
        return post(server, user, password, rgb, "{\"workorder\":\"" + album + "\",\"date_created\":" + date + ",\"filename\":\""
                + date + ".jpg\",\"filetype\":\"image/jpeg\",\"photobatch\":0,\"contacts\":[" + ids + "]}");
    }

    /** Uploads an annotated version (solid colour) of the server's photo, as the app does. */
    public static void annotate(StubServer server, String user, String password, int photoId, int rgb) {
        post(server, user, password, rgb, "{\"photo_id\":" + photoId + "}");
    }

    /** Posts a comment on the server's photo as this user. */
    public static void comment(StubServer server, String user, String password, int photoId, String text) {
        send(server, user, password, "/photo/" + photoId + "/comment", "application/json",
                ("{\"photo_comment\":{\"comment\":\"" + text + "\"}}").getBytes(StandardCharsets.UTF_8));
    }

    private static int post(StubServer server, String user, String password, int rgb, String photo) {
        try {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"photo\"\r\n\r\n" + photo
                    + "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            ImageIO.write(image, "jpg", body);
            body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
            String location = send(server, user, password, "/photo", "multipart/form-data; boundary=XyZ", body.toByteArray());
            return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in to the server as this user and POSTs the body; returns the answer. */
    private static String send(StubServer server, String user, String password, String path, String type, byte[] body) {
        try {
            String base = "http://127.0.0.1:" + server.getPort() + "/rest";
            HttpURLConnection login = (HttpURLConnection) new URL(base + "/user/login").openConnection();
            login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
            Matcher token = Pattern.compile("\"auth_token\":\"([^\"]+)\"").matcher(read(login.getInputStream()));
            assertTrue(token.find());
            HttpURLConnection post = (HttpURLConnection) new URL(base + path).openConnection();
            post.setDoOutput(true);
            post.setRequestProperty("x-auth", token.group(1));
            post.setRequestProperty("Content-Type", type);
            try (OutputStream out = post.getOutputStream()) {
                out.write(body);
            }
            return read(post.getInputStream());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The status of a GET of this address (e.g. a help page) from the stub server. */
    public static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A new user signs in (permissions granted) and, once the first sync is over, goes back from
     * the screens the login opens on top of the dashboard.
     */
    public static AppHost signIn() {
        AppHost host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.run(300);
        host.signIn("testuser01", "secret01");
        assertTrue(host.runUntil(() -> host.front() instanceof ContextDataActivity, 30000));
        host.run(3000);
        toDashboard(host);
        return host;
    }

    /** Back until the dashboard is in front. */
    public static LandingActivity toDashboard(AppHost host) {
        while (!(host.front() instanceof LandingActivity)) {
            host.front().onBackPressed();
            host.run(500);
        }
        return (LandingActivity) host.front();
    }

    /** Opens the drawer with the toolbar's menu button; returns the drawer. */
    public static View openDrawer(AppHost host) {
        Toolbar bar = (Toolbar) host.front().findViewById(R.id.verified_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).getId() == View.NO_ID) {
                click(host, bar.getChildAt(i));
            }
        }
        frames(host, 800);
        return host.front().findViewById(R.id.navigation_drawer);
    }

    /** Taps the drawer's item, opening the drawer first. */
    public static void drawer(AppHost host, String item) {
        tapIn(host, openDrawer(host), item);
        frames(host, 800);
    }

    /** Chooses an item of the front screen's options menu (in the bar or its overflow). */
    public static void menu(AppHost host, int itemId) {
        Toolbar bar = (Toolbar) host.front().findViewById(R.id.verified_toolbar);
        bar.getMenu().performIdentifierAction(itemId, 0);
        host.run(300);
    }

    /** On the dashboard, expands the set and taps its photo with this server id. */
    public static void openPhoto(AppHost host, String set, int photoId) {
        tapText(host, set);
        ViewGroup list = (ViewGroup) host.front().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof HorizontalListViewLayout) {
                ListView cells = ((HorizontalListViewLayout) list.getChildAt(i)).mListView;
                for (int c = 0; c < cells.getChildCount(); c++) {
                    if (Integer.valueOf(photoId).equals(cells.getChildAt(c).getTag())) {
                        cells.performItemClick(cells.getChildAt(c), c, cells.getItemIdAtPosition(c));
                    }
                }
            }
        }
        host.run(1000);
    }

    /** The view with this tag in the front screen (the photo grid's views carry tags). */
    public static View tagged(AppHost host, String tag) {
        return host.front().getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The colour in the middle of the photo a LoadingImageView shows (0: none yet). */
    public static int shows(View loadingImageView) {
        return colour((ImageView) ((ViewGroup) loadingImageView).getChildAt(1)) & 0xFFFFFF;
    }

    /** True when the colours differ by little in every channel (JPEG keeps them close). */
    public static boolean near(int argb, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((argb >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** The colour in the middle of what the image view shows, or 0 when it shows no bitmap. */
    public static int colour(ImageView view) {
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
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
        tapIn(host, host.front().getWindow().getDecorView(), text);
    }

    /** Taps the view or list row that shows this text under root (a screen, a dialog, a list). */
    public static void tapIn(AppHost host, View root, String text) {
        View view = find(root, text);
        assertNotNull("\"" + text + "\" not shown in " + AppHost.visibleTexts(root), view);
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
    public static View dialog(AppHost host) {
        for (Fragment f : ((FragmentActivity) host.front()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog && ((CustomDialog) f).getDialog() != null && ((CustomDialog) f).getDialog().isShowing()) {
                return ((CustomDialog) f).getDialog().getWindow().getDecorView();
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
