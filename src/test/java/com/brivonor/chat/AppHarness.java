/*
 * Drives the app under Robolectric against a ChatServer running in the test process. server()
 * makes one server per Application and routes the app's requests to it through the "chat.server"
 * property that JBConn.serverUrl reads. start() then installs Play services, runs SplashScreen and
 * returns the MainActivity it opens. AsyncTasks run on real threads while their callbacks need the
 * paused main looper, so await polls a condition and idles the looper between polls, and settle,
 * follow and scrollPastAFailedPage all build on it.
 */
package com.brivonor.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.AbsListView;

import com.brivonor.chat.util.JBfunction;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import chatserver.ChatServer;

/** Test support: the server stand-in in-process, the app pointed at it, and waiting for AsyncTasks. */
public final class AppHarness {
    public static ChatServer server;

    private AppHarness() {}

    private static Object serverApp;

    /** Starts a fresh server stand-in for each test and points the app's URLs at it. */
    public static ChatServer server() {
        // Robolectric gives each test a new Application, so a changed Application means a new test
        // and a fresh server, while calls within one test reuse the same server.
        if (server == null || serverApp != RuntimeEnvironment.getApplication()) {
            server = ChatServer.start(0);
            serverApp = RuntimeEnvironment.getApplication();
        }
        // Set on every call, because scrollPastAFailedPage may have pointed the property
        // elsewhere.
        System.setProperty("chat.server", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    public static void await(Callable<Boolean> condition) {
        // The deadline is 15 s from now; each failed check idles the main looper and sleeps 20 ms
        // before checking the condition again.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One more idle after success runs callbacks that were posted while the condition
            // became true.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (AssertionError e) {
            // An AssertionError is rethrown as it is, so a timeout or a failed assertion inside
            // the condition keeps its message; other exceptions from the condition are wrapped.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the AsyncTasks started so far are done (execute() runs them one after another). */
    public static void settle() {
        boolean[] done = {false};
        // The default execute() runs tasks one at a time, so this empty task's onPostExecute comes
        // after every earlier task's, and only then does done flip.
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... none) { return null; }
            @Override protected void onPostExecute(Void none) { done[0] = true; }
        }.execute();
        await(() -> done[0]);
    }

    private static NetworkInfo network;

    /** Takes the device off the network (false), or puts it back on (true). */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is saved when going offline and restored when coming back
        // online, so calls must pair false then true; a second false in a row would save null.
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** Scrolls the list to its end twice: the first page request fails (no server), the second reaches the server. */
    static void scrollPastAFailedPage(AbsListView list, int last) {
        for (int i = 0; i < 2; i++) {
            // The first pass aims at a port where nothing listens, so its page request fails; the
            // second pass restores the real server, which stays set afterwards.
            System.setProperty("chat.server", i == 0 ? "http://127.0.0.1:1" : server.url());
            // Jumping to the top and then to the last row makes the list reach its end again; each
            // await(() -> true) only idles the looper once so layout and scroll callbacks can run.
            list.setSelection(0);
            await(() -> true);
            list.setSelection(last);
            await(() -> true);
            settle();
        }
    }

    /** Waits for the next activity the app starts and launches it. */
    public static <T extends Activity> T follow(Class<T> type) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so any activity of another class
        // started while waiting is dropped.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName()));
        // setup() takes the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Test setup only: makes the started device a signed-up member (in the stand-in and the member store). */
    public static void signedUp(Context context, String name, String sex) {
        // Needs start() to have run, so that the member store holds the user_sno the device
        // registered under; once user_sex is also set, checkLogin becomes true. The server's
        // record and the local store get the same three fields.
        java.util.Map<String, Object> m = server.store().member(JBfunction.getMember(context, "user_sno"));
        m.put("user_name", name);
        m.put("user_sex", sex);
        m.put("user_age", "30");
        JBfunction.setMember(context, "user_name", name);
        JBfunction.setMember(context, "user_sex", sex);
        JBfunction.setMember(context, "user_age", "30");
    }

    /** The start, on a phone with Play services: SplashScreen registers the device with the server and opens MainActivity. */
    public static MainActivity start() {
        // The property must point at the server before SplashScreen sends its requests, and the
        // packages must exist before it checks for Play services.
        server();
        playServices(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(SplashScreen.class).setup();
        return follow(MainActivity.class);
    }

    /** A device with Play services and the Play store: both installed with the certificate that
     *  play-services-basement 16.0.1 checks for. */
    static void playServices(Context context) {
        try {
            // The bytes of the first entry in that static array become the signature both packages
            // get; setAccessible lifts the access checks on these members.
            Field certs = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
            certs.setAccessible(true);
            bytes.setAccessible(true);
            Signature google = new Signature((byte[]) bytes.invoke(Array.get(certs.get(null), 0)));
            for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
                PackageInfo p = new PackageInfo();
                p.packageName = name;
                // Uses the same version code the library requires, so the availability check does
                // not report that an update is needed.
                p.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                p.signatures = new Signature[] {google};
                p.applicationInfo = new ApplicationInfo();
                p.applicationInfo.packageName = name;
                p.applicationInfo.enabled = true;
                shadowOf(context.getPackageManager()).installPackage(p);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test at once instead of leaving Play services
            // missing.
            throw new AssertionError(e);
        }
    }

    /** Test stand-in for the system's media provider: the camera intent's file Uri is scanned through it. */
    public static class Media extends ContentProvider {
        /**
         * Returns a Bundle whose EXTRA_STREAM is a file Uri for the path passed as arg; every
         * other operation does nothing and returns null or 0.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returning true lets the provider load.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
