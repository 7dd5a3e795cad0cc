package com.alnonor.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: the application from the manifest, then the
 * launcher activity and whatever it starts. Prints the front activity and its texts and writes a
 * screenshot to target/screen.png. The server setting (-Dapp.api.scheme, -Dapp.api.authority)
 * passes through to the app. Run: mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        AppHost host = new AppHost();
        host.launch();
        host.run(Long.getLong("app.run.millis", 3000));

        Activity front = host.front();
        View root = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Front activity: " + front.getClass().getName());
        System.out.println("Visible texts: " + AppHost.visibleTexts(root));
        System.out.println("Screenshot: " + screen.getAbsolutePath());
    }
}
