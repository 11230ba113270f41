package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start (README): run on demand with `mvn -q test -Dtest=StartApp`, `-Dtablet=true` for a
 * tablet. It starts the server stand-in, launches the app and prints the issue list it reaches;
 * the screen is written to target/start-phone.png or target/start-tablet.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        boolean tablet = Boolean.getBoolean("tablet");
        if (tablet)
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        AppHost host = new AppHost();
        host.startServer();
        try {
            IssueListActivity list = host.launchToList();
            System.out.print(host.describeList());
            View screen = list.getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            String path = "target/start-" + (tablet ? "tablet" : "phone") + ".png";
            try (OutputStream out = new FileOutputStream(path)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + path);
        } finally {
            host.close();
        }
    }
}
