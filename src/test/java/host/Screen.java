/*
 * Test helpers on Robolectric's main looper. launch builds an activity through to a resumed,
 * visible state and drains the looper. await alternates short real sleeps with looper runs until a
 * condition holds. texts walks the visible views of the window and of the latest showing dialog,
 * and show prints those texts and can also render both into an 800×480 PNG.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Does the host's part as Android would: starts an activity, reads its screen, takes its picture. */
public class Screen {

    /** Starts the manifest's launcher activity (the application is created first) and takes it to resumed. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, Android returns null here and the next
        // line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws a ClassCastException when the launcher component is not an Activity.
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // Robolectric's native graphics look their NIO classes up once, on the first call that needs them, through
        // one shared JNIEnv: two image threads making that first call together abort the JVM. Make it here, alone.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // setup() takes the activity through create, start, resume and their post-callbacks, and
        // visible() attaches its window so the views get laid out.
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup().visible();
        // Runs the work the lifecycle posted, so the returned activity has handled its first
        // messages.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /** Runs the main looper until done answers true (30 s at most): for answers from other threads (servers, the GL thread). */
    public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The deadline uses wall time, because answers from other threads come in real time and
        // not on Robolectric's paused clock.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // One more drain after success, so work posted together with the answer has run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the activity's window and of the dialog on top, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's texts come after the window's, and only the most recent dialog counts, and
        // only while it is showing.
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not visible is skipped along with all its children, so text inside a
        // hidden container is never reported.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextViews with empty text are left out; buttons and other TextView subclasses are
        // included.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Prints the on-screen texts and, with -Dshot=FILE, writes the window (and the dialog on top) as a PNG (needs @GraphicsMode(NATIVE)). */
    public static void show(Activity activity) throws Exception {
        for (String t : texts(activity)) System.out.println("screen: " + t);
        String path = System.getProperty("shot");
        // Without -Dshot, or with an empty value, only the texts are printed.
        if (path == null || path.isEmpty()) return;
        View v = activity.getWindow().getDecorView().getRootView();
        int w = 800, h = 480;
        // The root is measured and laid out at exactly 800×480, whatever its own size, before it
        // is drawn.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            dv.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            dv.layout(0, 0, w, h);
            // The dialog is drawn on the same canvas after the window, so it covers it, and it is
            // also laid out to the full 800×480.
            dv.draw(c);
        }
        try (FileOutputStream o = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("screenshot: " + path);
    }
}
