/*
 * Drives the app lock under Robolectric. The first test walks ConfigActivity's passcode toggle and
 * change row through setting, changing, removing and abandoning a passcode. The second checks when
 * a return to the foreground starts AppLockActivity. The passcode screen is never started by the
 * framework: lockScreen takes the intent ConfigActivity started for a result and builds
 * AppLockActivity from it, and back hands that screen's result code to ConfigActivity through the
 * shadow. The field asked carries the intent between the two, so each back must follow the
 * lockScreen of the same round.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivonor.chat.activity.ConfigActivity;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.lock.AppLockActivity;
import com.brivonor.chat.lock.LockManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Intent of the latest passcode request from ConfigActivity. lockScreen sets it, and back and
     * the abandon case reuse it so the result returns under the same request.
     */
    private Intent asked;

    @Test
    public void setChangeAndRemoveThePasscodeFromSettings() {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Jina", "F");
        ConfigActivity config = ProfileJobsTest.openConfig(main);
        CheckBox pin = (CheckBox) config.findViewById(R.id.togPin);
        View change = config.findViewById(R.id.layChange);
        assertFalse(pin.isChecked());
        assertEquals(View.GONE, change.getVisibility());

        // After a mismatch the screen starts over: the third entry counts as a new first code and
        // only the fourth confirms it.
        pin.performClick(); // set: the new code twice
        AppLockActivity lock = lockScreen(config, R.string.app_lock_pass);
        type(lock, "1234", R.string.reenter_passcode);
        type(lock, "9999", R.string.passcode_mismatch);
        type(lock, "1234", R.string.reenter_passcode);
        // The matching second entry finishes the screen, so type does not compare its prompt here.
        type(lock, "1234", R.string.reenter_passcode);
        back(config, lock, R.string.lock_set);
        assertTrue(pin.isChecked());
        assertEquals(View.VISIBLE, change.getVisibility());

        config.findViewById(R.id.txtChange).performClick(); // change: the old code first
        lock = lockScreen(config, R.string.enter_old_passcode);
        // A wrong old code keeps the screen open. Only the stored code moves on to asking for the
        // new one.
        type(lock, "9999", R.string.wrong_passcode);
        assertFalse(lock.isFinishing());
        type(lock, "1234", R.string.enter_new_passcode);
        type(lock, "5678", R.string.reenter_passcode);
        type(lock, "5678", R.string.reenter_passcode);
        back(config, lock, R.string.lock_change);

        pin.performClick(); // remove: the current code
        lock = lockScreen(config, R.string.app_lock_free);
        // After the change the old code 1234 is refused, and only 5678 removes the lock and closes
        // the screen.
        type(lock, "1234", R.string.wrong_passcode);
        type(lock, "5678", R.string.wrong_passcode);
        back(config, lock, R.string.lock_free);
        assertFalse(pin.isChecked());
        assertEquals(View.GONE, change.getVisibility());
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());

        pin.performClick(); // left without a code: nothing changes
        lock = lockScreen(config, R.string.app_lock_pass);
        // Backing out gives ConfigActivity whatever result code the lock screen holds, and that
        // must leave the toggle off with no passcode stored.
        lock.onBackPressed();
        // back is not used here because no toast is expected. The result is delivered directly
        // under the same request intent.
        shadowOf(config).receiveResult(asked, shadowOf(lock).getResultCode(), null);
        assertFalse(pin.isChecked());
        assertFalse(LockManager.getInstance().getAppLock().isPasscodeSet());
    }

    @Test
    public void theAppAsksBackFromTheBackgroundButNotBackFromTheGallery() {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Jina", "F");
        // Stores the passcode on the lock directly, without the settings screen, so any return
        // from the background has a code to ask for.
        LockManager.getInstance().getAppLock().setPasscode("1234");
        ProfileJobsTest.openMore(main);
        main.findViewById(R.id.layProfile).performClick();
        ActivityController<ProfileActivity> profile = next(ProfileActivity.class);
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // Covering main with another of the app's own screens pauses and stops it, and that must
        // not count as leaving the app.
        inst.callActivityOnPause(main); // the main screen is covered
        inst.callActivityOnStop(main);
        AppHarness.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(lockAsked()); // moving between the app's screens does not ask

        // A full pause, stop, restart and resume of the top screen counts as a trip to the
        // background and back.
        profile.pause().stop().restart().resume(); // to the background and back
        Intent ask = lockAsked();
        // The -1 default makes a missing type extra fail this check as well as a wrong one.
        assertEquals(AppLockActivity.UNLOCK, ask.getIntExtra("type", -1));
        ActivityController<AppLockActivity> unlock = Robolectric.buildActivity(AppLockActivity.class, ask).setup();
        type(unlock.get(), "0000", R.string.wrong_passcode);
        // Back on the unlock screen moves the task to the back instead of finishing, so the screen
        // cannot be left without the code.
        unlock.get().onBackPressed();
        assertTrue(shadowOf(unlock.get()).isTaskMovedToBack());
        assertFalse(unlock.get().isFinishing());
        // The right code finishes the screen, so type skips its prompt check.
        type(unlock.get(), "1234", R.string.wrong_passcode);
        assertTrue(unlock.get().isFinishing());
        unlock.pause().stop().destroy();

        // Edit opens a dialog whose first item starts a chooser for a result. Leaving for it and
        // returning with its result must not ask for the code.
        profile.get().findViewById(R.id.btnEdit).performClick(); // the gallery (JBfunction.pinStop)
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent gallery = shadowOf(profile.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        profile.pause().stop();
        // The chooser's result arrives while the profile screen is stopped, before it restarts, as
        // on a real return.
        shadowOf(profile.get()).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        profile.restart().resume();
        assertNull(lockAsked());

        // The chooser exemption covers only that one return. The next round through the background
        // asks again.
        profile.pause().stop().restart().resume(); // the next trip to the background asks again
        assertNotNull(lockAsked());
    }

    /** The passcode screen ConfigActivity started for a result, with its first prompt. */
    private AppLockActivity lockScreen(ConfigActivity config, int prompt) {
        // Takes the next intent ConfigActivity started for a result. The caller must have just
        // clicked the control that starts it, or this fails or picks up an older request.
        asked = shadowOf(config).getNextStartedActivityForResult().intent;
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, asked).setup().get();
        assertEquals(config.getString(prompt), ((TextView) lock.findViewById(R.id.txtLockMessage)).getText().toString());
        return lock;
    }

    /** Types a code and confirms; unless the screen closed, it shows the prompt. */
    private static void type(AppLockActivity lock, String code, int prompt) {
        ((EditText) lock.findViewById(R.id.editPasscode)).setText(code);
        lock.findViewById(R.id.btnLockOk).performClick();
        // A finishing screen keeps its last prompt, so the prompt is only compared while the
        // screen is still open. Callers check the closing themselves.
        if (!lock.isFinishing()) {
            assertEquals(lock.getString(prompt), ((TextView) lock.findViewById(R.id.txtLockMessage)).getText().toString());
        }
    }

    /** The passcode screen closed with a result; ConfigActivity shows it. */
    private void back(ConfigActivity config, AppLockActivity lock, int toast) {
        assertTrue(lock.isFinishing());
        // Delivers the lock screen's result code to ConfigActivity under the stored request
        // intent, the way a return from it would.
        shadowOf(config).receiveResult(asked, shadowOf(lock).getResultCode(), null);
        assertEquals(config.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls the application's started-activity queue until an intent for type appears, discarding
     * every other intent it passes, then builds and sets up that activity.
     */
    private static <T extends Activity> ActivityController<T> next(Class<T> type) {
        // A one-slot array lets the lambda keep the intent it matched.
        Intent[] started = new Intent[1];
        AppHarness.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** The app lock's request to show AppLockActivity among the started screens, null when there is none. */
    private static Intent lockAsked() {
        Intent i;
        // Consumes the queue up to the first match. Intents before it are lost, and a second call
        // does not see the same request.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AppLockActivity.class.getName())) return i;
        }
        return null;
    }
}
