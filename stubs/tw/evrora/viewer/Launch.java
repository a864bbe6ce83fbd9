/*
 * Stand-in for the device's launcher, not a test: Robolectric starts MainActivity as a tap on its
 * icon would, waits for the first slide's render and saves the window to target/screen.png.
 * Run with: mvn -q test -Dtest=Launch
 */
package tw.evrora.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void launch() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("tw.evrora.viewer", MainActivity.class.getName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    ShadowLooper.idleMainLooper();
    View window = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    // The launcher only starts the app; this also writes the window to target/screen.png, relative
    // to the working directory.
    try (OutputStream out = new FileOutputStream("target/screen.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
