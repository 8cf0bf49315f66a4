package jp.co.gallanix.mynicigas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, in Robolectric: MainActivity from the launcher intent, or with a
 * push's uri (-Duri=...) or a deep link (-Dlink=mynicigas://app/...) handed to the running app.
 * Prints the URL that the WebView loaded and writes a picture of the window to target/screenshot.png.
 * Run: mvn -q test -Dtest=Launch [-Duri=...] [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String uri = System.getProperty("uri");
        if (uri != null) {
            intent.putExtra("uri", uri);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String link = System.getProperty("link");
        if (link != null) {
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
