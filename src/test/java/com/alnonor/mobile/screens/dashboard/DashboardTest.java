package com.alnonor.mobile.screens.dashboard;

import com.alnonor.mobile.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

import static com.alnonor.mobile.screens.dashboard.Dash.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {
    private StubServer server;
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.newProcess();
        server = AppHost.startServer();
        upload(server, "testuser02", "secret02", WO_1001, 0xCC3322, 7);
        upload(server, "testuser02", "secret02", WO_1001, 0x33CC22);
        upload(server, "testuser01", "secret01", WO_1002, 0x2233CC);
        host = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void explore2() {
        host.front().onBackPressed();
        host.run(1000);
        host.front().onBackPressed();
        host.run(1000);
        LandingActivity landing = host.front(LandingActivity.class);
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) landing.findViewById(com.fohlder.mobile.R.id.listView);
        tapText(host, "WO-1001");
        host.run(1000);
        HorizontalStrip: {
            com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout strip = (com.alnonor.mobile.screens.expandablelistview.HorizontalListViewLayout) list.getChildAt(3);
            android.widget.ListView lv = strip.mListView;
            System.out.println("XX strip " + lv.getCount() + " children " + lv.getChildCount());
            for (int i = 0; i < lv.getChildCount(); i++) { android.view.View c = lv.getChildAt(i); System.out.println("XX cell " + c + " tag " + c.getTag()); }
            lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
        }
        host.run(2000);
        System.out.println("XX front " + host.front() + " " + texts(host));
        dump(host.front().getWindow().getDecorView(), "");
        click(host, host.front().getWindow().getDecorView().findViewWithTag("footer_comment"));
        host.run(2000);
        System.out.println("XX comments " + texts(host));
        ((android.widget.EditText) host.front().findViewById(com.fohlder.mobile.R.id.add_comment_editText)).setText("nice roof");
        click(host, host.front().findViewById(com.fohlder.mobile.R.id.add_comment_button));
        host.run(2000);
        System.out.println("XX comments2 " + texts(host));
        host.front().onBackPressed();
        host.run(1000);
        System.out.println("XX back " + host.front() + texts(host));
        click(host, host.front().getWindow().getDecorView().findViewWithTag("footer_context_data"));
        host.run(2000);
        System.out.println("XX cdata " + host.front() + texts(host));
    }

    public static void dump(android.view.View v, String indent) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        String extra = "";
        if (v instanceof android.widget.ImageView) { android.graphics.drawable.Drawable d = ((android.widget.ImageView) v).getDrawable(); if (d instanceof android.graphics.drawable.BitmapDrawable) { android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap(); extra = " bmp " + b.getWidth() + "x" + b.getHeight() + " " + b.getConfig() + " " + Integer.toHexString(b.getPixel(b.getWidth()/2, b.getHeight()/2)); } else extra = " d=" + d; }
        if (v instanceof android.widget.TextView) extra = " '" + ((android.widget.TextView) v).getText() + "'";
        System.out.println("XX " + indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " tag=" + v.getTag() + extra);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void explore() {
        host.front().onBackPressed();
        host.run(1000);
        host.front().onBackPressed();
        host.run(1000);
        LandingActivity landing = host.front(LandingActivity.class);
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) landing.findViewById(com.fohlder.mobile.R.id.verified_toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) System.out.println("XX bar " + bar.getChildAt(i));
        android.widget.ExpandableListView list = (android.widget.ExpandableListView) landing.findViewById(com.fohlder.mobile.R.id.listView);
        System.out.println("XX groups " + list.getExpandableListAdapter().getGroupCount());
        tapText(host, "WO-1001");
        host.run(1000);
        System.out.println("XX after expand " + list.isGroupExpanded(2) + " " + list.getChildCount() + " " + texts(host));
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("XX child " + list.getChildAt(i) + " h=" + list.getChildAt(i).getHeight());
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) landing.findViewById(com.fohlder.mobile.R.id.drawer_layout);
        click(host, bar.getChildAt(3));
        frames(host, 1000);
        System.out.println("XX drawer " + texts(host));
        android.widget.ImageView avatar = (android.widget.ImageView) landing.findViewById(com.fohlder.mobile.R.id.photoset_cell_thumbnail);
        System.out.println("XX avatar " + avatar.getDrawable());
        if (avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) { android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap(); System.out.println("XX avatar bmp " + b.getWidth() + " " + b.getConfig() + " " + Integer.toHexString(b.getPixel(5,5))); }
        tapText(host, "Assigned Photos");
        host.run(2000);
        System.out.println("XX assigned " + texts(host));
        click(host, bar.getChildAt(3));
        frames(host, 600);
        tapText(host, "Settings");
        host.run(1000);
        System.out.println("XX settings " + texts(host));
        click(host, bar.getChildAt(3));
        frames(host, 600);
        tapText(host, "Help");
        host.run(1000);
        System.out.println("XX help " + org.robolectric.Shadows.shadowOf(host.app).peekNextStartedActivity());
        click(host, bar.getChildAt(3));
        frames(host, 600);
        tapText(host, "Logout");
        host.run(1000);
        System.out.println("XX logout " + dialog(host) + texts(host));
    }
}
