/*
 * Finds the launcher activity through the package manager, takes it fully to resume, prints each
 * switch's text and checked state on one line, then draws the window into a bitmap and writes it
 * out as a PNG.
 */
package com.torritia.automaticwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone's launcher. Run with `mvn -B -q test -Dtest=Launch`.
 * Opens the manifest's launch activity, prints each switch and saves the screen to target/screen.png.
 * It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        for (int id : new int[]{R.id.switchEncendido, R.id.switchApagado, R.id.Gps}) {
            Switch s = activity.findViewById(id);
            System.out.println(s.getText().toString().replace('\n', ' ') + (s.isChecked() ? " [checked]" : " [unchecked]"));
        }
        View decor = activity.getWindow().getDecorView();
        // The decor view has its laid-out size only after setup(); a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored; the target folder must already
            // exist, or opening the stream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
