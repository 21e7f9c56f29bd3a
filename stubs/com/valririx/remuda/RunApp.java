package com.valririx.remuda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Start runner: a stand-in for the Android host, which these machines lack. Under Robolectric it
 * grants the permissions a user grants at first start, attaches the amp stand-in when the
 * property remuda.amp names a model (4 or 5), launches MainActivity, lets the main looper run,
 * prints the visible screen as text and writes a picture of the window to
 * target/remuda-start.png. Not a test: README's start command runs only it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        String model = System.getProperty("remuda.amp", "none");
        if (!model.equals("none"))
            AmpRig.attach(Integer.parseInt(model));
        MainActivity activity = AmpRig.start();
        shadowOf(Looper.getMainLooper()).idle();
        if (!model.equals("none"))
            AmpRig.waitUntil(() -> MainActivity.amp.isReady());
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== " + activity.getTitle() + "\n");
        print(decor, out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("== dialog\n");
                print(dialog.getWindow().getDecorView(), out);
            }
        }
        System.out.println(out);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/remuda-start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    // Visible texts, buttons and what is checked, in layout order
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.getClass().getSimpleName().replace("AppCompat", "");
            out.append(kind.equals("TextView") ? "" : "[" + kind + "] ")
                    .append(((TextView) view).getText())
                    .append(view instanceof Checkable && ((Checkable) view).isChecked() ? "  (checked)" : "")
                    .append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i), out);
        }
    }
}
