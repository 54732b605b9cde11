/*
 * Launches the app the way Android does: it asks the package manager for the manifest's
 * MAIN/LAUNCHER activity, builds that activity with the launch intent and runs it to the visible
 * state. It then draws the decor view into a bitmap, writes it as a PNG, and prints the text of
 * every visible TextView. The fixed 360x640dp xhdpi configuration and native graphics mode give
 * the drawing a real size and real pixels.
 */
package com.rennedor.casacomodo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * アプリの起動（READMEの起動コマンド）: マニフェストのランチャーをAndroidと同じく起動し、
 * 最初の画面をPNGに書き出して、見えている文字を表示する。通常のテストには含まれない。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first resolved activity is used, and if the manifest had no launcher entry, get(0)
        // would throw and end the run.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // A condition that is already true makes await idle the main looper exactly once, so
        // posted work such as the first layout runs before drawing.
        TestSupport.await(() -> true);
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the bitmap covers the whole window at the
        // configured density.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The startPng system property overrides the output path, and the default is relative to
        // the working directory.
        String png = System.getProperty("startPng", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + info.activityInfo.name + ", screen written to " + png);
        print(root);
    }

    /**
     * Walks the tree depth-first in child order and skips a hidden view together with its whole
     * subtree. Only non-empty TextView text is printed, and that includes buttons because they are
     * TextViews.
     */
    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
