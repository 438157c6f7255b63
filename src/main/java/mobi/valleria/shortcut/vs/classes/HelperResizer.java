package mobi.valleria.shortcut.vs.classes;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views from a design 1080 pixels wide to the screen.
 */
public class HelperResizer {
    /**
     * Both are 0 until getheightandwidth runs, so setSize called before then gives every view a
     * size of 0.
     */
    public static int width, height;

    public static void getheightandwidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    /**
     * Both sizes are scaled by the screen width, so a square design stays square.
     */
    public static void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Multiplying first keeps small sizes from truncating. On a 720-pixel-wide screen, 300
        // design pixels become 300 * 720 / 1080 = 200, and integer division rounds down.
        params.width = width * HelperResizer.width / 1080;
        params.height = height * HelperResizer.width / 1080;
        view.setLayoutParams(params);
    }
}
