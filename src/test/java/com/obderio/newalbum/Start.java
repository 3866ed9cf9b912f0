/*
 * opens the album screen in Robolectric and prints its title, list rows, current track and times,
 * then renders the whole window to a PNG file. main runs the test class through JUnit so that
 * Robolectric's runner sets up the Android environment first, and the exit status tells whether it
 * passed. Native graphics mode lets the Canvas draw real pixels into the bitmap. show lays the
 * window out at 1080 by 1920 pixels before drawing, and print lays out the list itself so that its
 * rows exist to be read.
 */
package com.obderio.newalbum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: opens the album screen in Robolectric, which stands in for the phone,
 * prints what it shows and saves a screenshot to target/screenshot.png.
 * Run with: mvn -q test-compile exec:exec@app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // running the class through JUnitCore applies the RunWith runner, which a plain main call
        // of show would skip.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // exit status 0 on success and 1 on any failure, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() throws Exception {
        Host host = new Host();
        Audio602499 activity = host.launch();
        print(activity);
        View decor = activity.getWindow().getDecorView();
        // EXACTLY fixes the size whatever the content asks for, and the window must be measured
        // and laid out before it can draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    static void print(Audio602499 activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("[" + toolbar.getTitle() + "]");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates child rows only after it is measured and laid out, and only as many
        // as fit in the 1600-pixel height, so rows below that are not printed.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1600);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // rows are numbered from 1 in the printed list.
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title));
        System.out.println("time: " + text(activity.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(activity.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        // the view is assumed to be a TextView; an id that is not found gives a
        // NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
