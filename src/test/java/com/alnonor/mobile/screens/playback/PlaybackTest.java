package com.alnonor.mobile.screens.playback;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import com.alnonor.mobile.AppHost;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.camera.JpegCamera;
import com.fohlder.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegCamera.class)
public class PlaybackTest {
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore() {
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        host.run(300);
        host.signIn("testuser01", "secret01");
        host.run(12000);
        click(host, host.front().findViewById(R.id.photo_set_row));
        tapText(host, "WO-1001");
        host.front().onBackPressed();
        host.run(1000);
        System.out.println("XX " + host.front() + texts(host));
        for (int i = 0; i < 3; i++) {
            JpegCamera.pointAt(0xFF110000 * (i + 1));
            click(host, host.front().findViewById(R.id.camera_btnCapture));
            final int n = i + 1;
            assertTrue(host.runUntil(() -> Photo.count(Photo.class) == n, 10000));
            host.run(500);
        }
        for (Photo p : Photo.listAll(Photo.class)) System.out.println("XX photo " + p.getId() + " " + p.photo_id + " " + p.photolifecycle + " wo " + p.workorder);
        click(host, host.front().findViewById(R.id.camera_btnThumbnail));
        host.run(1000);
        System.out.println("XX front " + host.front() + " " + texts(host));
        com.alnonor.mobile.screens.dashboard.DashboardTest.dump(host.front().getWindow().getDecorView(), "");
        click(host, host.front().getWindow().getDecorView().findViewWithTag("footer_show_tiles"));
        host.run(1000);
        System.out.println("XX tiles " + texts(host));
        com.alnonor.mobile.screens.dashboard.DashboardTest.dump(host.front().getWindow().getDecorView(), "");
        tapText(host, "Select");
        System.out.println("XX select " + texts(host));
        ViewGroup grid = (ViewGroup) host.front().getWindow().getDecorView().findViewWithTag("photo_grid");
        ViewGroup row = (ViewGroup) grid.getChildAt(1);
        click(host, row.getChildAt(0));
        click(host, row.getChildAt(1));
        com.alnonor.mobile.screens.dashboard.DashboardTest.dump(host.front().getWindow().getDecorView(), "");
        click(host, host.front().findViewById(R.id.trash_button));
        com.alnonor.mobile.screens.dashboard.DashboardTest.dump(dialog(host).getDialog().getWindow().getDecorView(), "D ");
        android.widget.ViewSwitcher vs = (android.widget.ViewSwitcher) dialog(host).getDialog().findViewById(R.id.custom_dialog_viewSwitcher);
        for (int i = 0; i < vs.getChildCount(); i++) System.out.println("XX vs " + i + " " + vs.getChildAt(i).getVisibility() + " " + vs.getChildAt(i).getHeight() + " anim " + vs.getChildAt(i).getAnimation());
        android.widget.TextView tt = (android.widget.TextView) dialog(host).getDialog().findViewById(R.id.custom_dialog_title);
        System.out.println("XX title '" + tt.getText() + "' " + tt.getVisibility() + " shown " + tt.isShown());
        System.out.println("XX dialog " + dialog(host) + " " + (dialog(host) == null ? "" : com.alnonor.mobile.AppHost.visibleTexts(dialog(host).getDialog().getWindow().getDecorView())));
        tapText2(dialog(host).getDialog().getWindow().getDecorView(), "Delete");
        host.run(1000);
        for (Photo p : Photo.listAll(Photo.class)) System.out.println("XX photo after " + p.getId() + " " + p.photo_id + " " + p.photolifecycle + " wo " + p.workorder);
        System.out.println("XX after " + host.front() + texts(host));
        com.alnonor.mobile.screens.dashboard.DashboardTest.dump(host.front().getWindow().getDecorView(), "");
    }

    static void tapText2(View root, String text) {
        View v = find(root, text);
        assertNotNull(v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}
