/*
 * Starts the app through AppHarness and prints the server URL, then every visible view with
 * non-empty text in MainActivity's window, indented two spaces per level of depth.
 */
package com.brivonor.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test: surefire doesn't pick this name by default). Run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the server stand-in, launches SplashScreen and prints what MainActivity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity main = AppHarness.start();
        System.out.println("== " + main.getClass().getSimpleName() + " (server " + AppHarness.server.url() + ")");
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // A view that is not visible is skipped with its whole subtree, so text inside a GONE or
        // INVISIBLE group never prints.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
