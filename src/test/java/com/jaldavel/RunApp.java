/*
 * Walks the app's startup chain headlessly. It builds the launcher, then builds each activity that
 * screen starts from the intent it used, and stops when nothing further is started or after five
 * hops. The last screen reached is laid out at a fixed 480 by 800 pixels. Its texts are printed
 * depth-first, and its drawing is written as a PNG.
 */
package com.jaldavel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldavel.home.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start on this machine (README: "Start the program"): runs the launcher under
 * Robolectric, follows it to the screen it opens, prints that screen's visible texts and saves a
 * picture of it as target/screen.png. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void start() throws Exception {
        Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // At most five hops, so a chain of screens that keeps starting activities cannot loop
        // forever.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            // The intent names its target only by class name, so the class is loaded reflectively
            // before Robolectric can build it.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            current = Robolectric.buildActivity(screen, next).setup().get();
        }
        // Runs the main-looper work posted during setup, so the views hold their loaded content
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + current.getClass().getName());
        View root = current.getWindow().getDecorView();
        printTexts(root);
        // A decor view outside a real window has no size until it is measured and laid out, and it
        // would draw nothing into the bitmap without this step.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be overridden with the screen.png system property.
        File out = new File(System.getProperty("screen.png", "target/screen.png"));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, so texts inside an INVISIBLE or GONE container
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
