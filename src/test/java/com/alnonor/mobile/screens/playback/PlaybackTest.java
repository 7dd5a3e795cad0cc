/*
 * Playback screen tests against a stub server. Before each test, a colleague's client uploads a
 * red photo with a yellow annotation and a plain green photo to WO_1001, testuser01 uploads a blue
 * one to WO_1002, and then the user signs in. The tests open a photo from the dashboard and check
 * the full view, the tile grid, the annotation switch and the photo data screen by sampled colour,
 * compared through near. Two tests use ClippingImageView and PhotoSectionData directly, without
 * server data.
 */
package com.alnonor.mobile.screens.playback;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.StubClient;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.contextdata.ReadOnlyContextDataActivity;
import com.alnonor.mobile.screens.dashboard.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

/** A photo set of the account opened from the dashboard: its photos from the server, their data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {
    /**
     * RGB values without alpha, compared through near with the colours sampled from the full view
     * and the tiles.
     */
    private static final int RED = 0xCC3322, GREEN = 0x33CC22, BLUE = 0x2233CC, YELLOW = 0xDDDD11;
    private StubServer server;
    private AppHost host;
    /**
     * Server ids returned by uploadPhoto, used to open one specific photo from the dashboard.
     */
    private int annotated, plain;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        StubClient colleague = new StubClient("testuser02", "secret02");
        annotated = colleague.uploadPhoto(WO_1001, RED, 7);
        colleague.annotate(annotated, YELLOW);
        plain = colleague.uploadPhoto(WO_1001, GREEN);
        new StubClient("testuser01", "secret01").uploadPhoto(WO_1002, BLUE);
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The colours of the tiles in the grid, once loaded. */
    private List<Integer> tiles() {
        List<Integer> colours = new ArrayList<>();
        // The list is rebuilt on each poll, and polling stops once no shown tile samples as 0. The
        // result of runUntil is ignored, so after 5000 ms the last partial list is returned and
        // the caller's assertions decide.
        host.runUntil(() -> {
            colours.clear();
            ViewGroup grid = (ViewGroup) tagged(host, "photo_grid");
            for (int r = 0; r < grid.getChildCount(); r++) {
                View row = grid.getChildAt(r);
                // Rows that are not ViewGroups add no tiles, and hidden cells are left out.
                for (int c = 0; row instanceof ViewGroup && c < ((ViewGroup) row).getChildCount(); c++) {
                    GridCell cell = (GridCell) ((ViewGroup) row).getChildAt(c);
                    if (cell.isShown()) colours.add(shows(cell.getImageView()));
                }
            }
            return !colours.contains(0);
        }, 5000);
        return colours;
    }

    @Test
    public void aSetOpensWithItsPhotosAndTheAnnotatedOnesSwitch() {
        openPhoto(host, "WO-1001", annotated);
        assertTrue(host.front() instanceof PlaybackActivity);
        View full = tagged(host, "photo_full_image");
        assertTrue(full.isShown());
        // An annotated photo opens on its annotated version, hence yellow rather than red.
        assertTrue(host.runUntil(() -> near(shows(full), YELLOW), 5000));
        // Behind it, every set of the account as tiles loaded from the server.
        List<Integer> tiles = tiles();
        // Three tiles: the two WO-1001 photos, the annotated one showing yellow, and the WO-1002
        // photo. Only the presence of each colour is checked, not their order.
        assertEquals(3, tiles.size());
        for (int colour : new int[]{YELLOW, GREEN, BLUE}) {
            assertTrue(tiles.toString(), tiles.stream().anyMatch(c -> near(c, colour)));
        }

        // While annotations show, only the Hide label is present. Hide brings the red original,
        // and Show brings the yellow back.
        assertFalse(host.texts().contains("Show Annotations"));
        host.tapText("Hide Annotations");
        assertTrue(host.runUntil(() -> near(shows(full), RED), 5000));
        host.tapText("Show Annotations");
        // Asserted without waiting, so switching back must show the annotated image at once.
        assertTrue(near(shows(full), YELLOW));

        host.back();
        assertTrue(host.front() instanceof LandingActivity);
    }

    @Test
    public void thePhotoDataButtonShowsThatPhotosData() {
        openPhoto(host, "WO-1001", plain);
        // A photo without an annotated version has no switch.
        assertFalse(host.texts().contains("Annotations"));
        host.click(tagged(host, "footer_context_data"));
        assertTrue(host.front() instanceof ReadOnlyContextDataActivity);
        String shown = host.texts();
        // The read-only screen shows each field as "Label, Value" among the host's texts.
        assertTrue(shown, shown.contains("Photo Set, WO-1001") && shown.contains("Assigned To, Unspecified") && shown.contains("Taken By, Bo Ng"));
    }

    @Test
    public void theFullViewClipShowsTheWholeImageAgainAndAnimatesFromWhereItIs() {
        // The view is measured and laid out at exactly 100 by 80, so the full-image clip is
        // expected to be (0, 0, 100, 80).
        ClippingImageView image = new ClippingImageView(host.front());
        image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 100, 80);
        List<Rect> clips = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipRect(Rect rect) {
                // Stores a copy of each rectangle passed to clipRect, so later changes to the
                // argument do not alter what was recorded.
                clips.add(new Rect(rect));
                return super.clipRect(rect);
            }
        };
        image.removeClipping();
        image.draw(canvas);
        assertEquals(new Rect(0, 0, 100, 80), clips.get(0));

        // At fraction 0, an animation toward (0, 0, 0, 0) still clips to the current rectangle
        // (10, 20, 90, 60), so the animation starts from where the clip is.
        image.setClippedRect(new Rect(10, 20, 90, 60));
        ((ValueAnimator) image.animationForClippingRect(0, 0, 0, 0)).setCurrentFraction(0f);
        clips.clear();
        image.draw(canvas);
        assertEquals(new Rect(10, 20, 90, 60), clips.get(0));
    }

    @Test
    public void removingOnePhotoOfASectionKeepsTheOthersSelectionsWithThem() {
        List<Photo> photos = new ArrayList<>(List.of(new Photo(), new Photo(), new Photo()));
        Photo last = photos.get(2);
        PhotoSectionData section = new PhotoSectionData();
        section.setData(photos);
        // Whatever this call marks, once index 0 is removed the only selected photo returned is
        // the one first added at index 2.
        section.setIsDataItemSelected(true, 1, 2);
        section.removeDataAtIndex(0);
        assertEquals(List.of(last), section.removeSelectedIndices());
    }
}
