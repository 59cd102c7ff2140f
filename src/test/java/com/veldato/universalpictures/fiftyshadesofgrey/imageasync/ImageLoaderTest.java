/*
 * Writes a 3×2 red PNG into the app's files directory and asks ImageLoader to display its file:
 * Uri in an ImageView. The test polls the main looper until the loader's background work sets a
 * drawable, then expects a BitmapDrawable of the same width with red pixels.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.imageasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.veldato.universalpictures.fiftyshadesofgrey.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes compress and decode produce real pixels, which getPixel then reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest extends AppTestCase {

    @Test
    public void fileImageIsShownAsBitmapDrawable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageView view = new ImageView(app);

        // The last argument is passed as true.
        ImageLoader.getInstance(app).DisplayImage(Uri.fromFile(file).toString(), view, true);
        // At most 500 polls of 10 ms, about 5 s, idling so the loader's posted result can reach
        // the view.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }

        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(3, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }
}
