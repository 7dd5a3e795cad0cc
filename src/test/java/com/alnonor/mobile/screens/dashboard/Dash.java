package com.alnonor.mobile.screens.dashboard;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout;
import com.fohlder.mobile.R;

/**
 * What the dashboard, playback, comment and settings tests share: the seeded albums, a user's way
 * from the login form to the dashboard, the drawer, the options menu and the photos shown.
 */
public final class Dash {

    /** Server ids of the seeded albums (seed.json order). */
    public static final int WO_1001 = 3, WO_1002 = 4;

    private Dash() {
    }

    /**
     * A new user signs in (permissions granted) and, once the first sync is over, goes back from
     * the screens the login opens on top of the dashboard.
     */
    public static AppHost signIn() {
        AppHost host = new AppHost();
        host.signInToFirstScreen("testuser01", "secret01");
        host.run(2500);
        toDashboard(host);
        return host;
    }

    /** Back until the dashboard is in front. */
    public static void toDashboard(AppHost host) {
        while (!(host.front() instanceof LandingActivity)) {
            host.back();
        }
    }

    /** Opens the drawer with the toolbar's menu button; returns the drawer. */
    public static View openDrawer(AppHost host) {
        Toolbar bar = (Toolbar) host.front().findViewById(R.id.verified_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).getId() == View.NO_ID) {
                host.click(bar.getChildAt(i));
            }
        }
        frames(host, 800);
        return host.front().findViewById(R.id.navigation_drawer);
    }

    /** Taps the drawer's item, opening the drawer first. */
    public static void drawer(AppHost host, String item) {
        host.tapIn(openDrawer(host), item);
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
        host.tapText(set);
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

    /** The colour in the middle of the photo a LoadingImageView shows (0: none yet, or loading). */
    public static int shows(View loadingImageView) {
        View image = ((ViewGroup) loadingImageView).getChildAt(1);
        return image.getVisibility() == View.VISIBLE ? colour((ImageView) image) & 0xFFFFFF : 0;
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
}
