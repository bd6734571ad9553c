/*
 * Robolectric tests that drive sign-up, profile editing, the settings screen and leaving the
 * service through the app's own screens, then check both the widgets and the member rows kept by
 * the harness server. Each test starts the main screen with AppHarness.start and reaches the More
 * tab through openMore. From there, AppHarness.follow picks up each screen the app starts. The
 * helpers message, ok and awaitAlert read and dismiss the latest AlertDialog, so a test can assert
 * each refusal text in turn. Tests read a member map once and read it again after later server
 * calls, expecting those calls' writes to appear in it.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivonor.chat.activity.ConfigActivity;
import com.brivonor.chat.activity.NationActivity;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.activity.ProfileGender;
import com.brivonor.chat.activity.TermsActivity;
import com.brivonor.chat.fragment.FragmentUser;
import com.brivonor.chat.util.ImagePicker;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Each test runs the app on Robolectric's simulated Android, with no device.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * A new device signs up through the whole path: legal links, sex toggles, consent, profile
     * form, nation, camera photo, and then checks what the server and the device stored.
     */
    @Test
    public void aNewDeviceSignsUpFromTheMoreTab() throws Exception {
        MainActivity main = AppHarness.start();
        // flagLogin is static and is set back to false here, so the await below passes only once
        // this sign-up sets it again.
        MainActivity.flagLogin = false;
        ProfileGender gender = openSignUp(main);
        // The links are expected to open the terms screen with index 0, 1 and 2 in this order, for
        // terms, privacy and location.
        int[] links = {R.id.txtTerms, R.id.txtPrivacy, R.id.txtGps};
        Intent terms = null;
        for (int i = 0; i < links.length; i++) {
            gender.findViewById(links[i]).performClick();
            terms = shadowOf(gender).getNextStartedActivity();
            assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
            // The intent of the last pass, from txtGps with index 2, stays in terms for the next
            // step.
            assertEquals(i, terms.getIntExtra("index", -1));
        }
        // A terms screen built from the index 2 intent must show its third tab, tab_2, as
        // selected.
        TermsActivity gps = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        assertTrue(gps.findViewById(R.id.tab_2).isSelected());
        gender.findViewById(R.id.togWoman).performClick();
        // Tapping man after woman must leave woman unchecked, so the two toggles act as one
        // choice.
        gender.findViewById(R.id.togMan).performClick();
        assertFalse(((ToggleButton) gender.findViewById(R.id.togWoman)).isChecked());
        // chkAll is the only consent tap before saving, and the save then goes through, so it must
        // satisfy all three agreements that the next test checks one by one.
        gender.findViewById(R.id.chkAll).performClick();
        gender.findViewById(R.id.btnSave).performClick();

        ProfileActivity profile = AppHarness.follow(ProfileActivity.class);
        // The sex chosen on the gender screen arrives already checked on the profile form.
        assertTrue(((RadioButton) profile.findViewById(R.id.radioSexM)).isChecked());
        ((EditText) profile.findViewById(R.id.edtName)).setText("Minsu");
        ((Spinner) profile.findViewById(R.id.spn_age)).setSelection(5);
        ((Spinner) profile.findViewById(R.id.spn_subject)).setSelection(2);
        // The chosen nation text is kept to compare with the server row later.
        String nation = pickNation(profile);
        // The harness Media provider is registered under the MediaStore authority before the
        // camera photo is taken.
        Robolectric.setupContentProvider(AppHarness.Media.class, MediaStore.AUTHORITY);
        // Item 1 is the camera; with no picked Uri, photo writes the temp file and returns a
        // result without data.
        photo(profile, 1, null);
        // On this form the sign-up is sent with btnRight.
        profile.findViewById(R.id.btnRight).performClick();
        // Blocks until the app sets flagLogin again after the server accepts the sign-up.
        AppHarness.await(() -> MainActivity.flagLogin);

        Map<String, Object> m = AppHarness.server.store().member(JBfunction.getMember(main, "user_sno"));
        assertEquals("Minsu", m.get("user_name"));
        // Age spinner position 5 is stored as "22"; the edit test stores position 10 as "27", so
        // position p gives age 17 + p.
        assertEquals("22", m.get("user_age"));
        assertEquals(nation, m.get("user_nation"));
        // The thumbnail URL points at the harness server's /files/ path, where the uploaded camera
        // picture was saved.
        assertTrue(String.valueOf(m.get("user_thum")).contains("/files/"));
        assertTrue(JBfunction.checkLogin(main) && JBfunction.getMember(main, "user_sex").equals("M"));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.join_ok)));
        // Both sign-up screens finish once the join succeeds.
        assertTrue(profile.isFinishing() && gender.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FragmentUser);
    }

    /**
     * The gender screen refuses in a fixed order, sex, terms, privacy, then location. The profile
     * form refuses name, length, age and subject in turn, and a rejected nickname leaves the
     * device a guest.
     */
    @Test
    public void signUpChecksRunInOrderAndNothingIsSavedUntilAllPass() {
        MainActivity main = AppHarness.start();
        ProfileGender gender = openSignUp(main);
        // expected[i] is the refusal the save shows while fix[i] is still untapped; tapping fix[i]
        // clears just that check, so the next save shows expected[i + 1].
        String[] expected = {main.getString(R.string.select_sex), main.getString(R.string.join_a_terms),
                main.getString(R.string.join_a_private), main.getString(R.string.join_a_gps)};
        int[] fix = {R.id.togWoman, R.id.chkTerms, R.id.chkPrivacy, R.id.chkGps};
        for (int i = 0; i < fix.length; i++) {
            gender.findViewById(R.id.btnSave).performClick();
            assertEquals(expected[i], message());
            ok();
            // While any check fails, no screen is started.
            assertNull(shadowOf(gender).peekNextStartedActivity());
            gender.findViewById(fix[i]).performClick();
        }
        gender.findViewById(R.id.btnSave).performClick();
        ProfileActivity profile = AppHarness.follow(ProfileActivity.class);
        // togWoman was the sex fix, so the form opens with female checked.
        assertTrue(((RadioButton) profile.findViewById(R.id.radioSexF)).isChecked());

        EditText name = (EditText) profile.findViewById(R.id.edtName);
        // A blank name gets join_nick. One character and 31 characters both get join_215. "Jina"
        // first fails on the missing age (join_age), then, with age set at i == 4, on the missing
        // subject (join_subject).
        String[] names = {" ", "A", "1234567890123456789012345678901", "Jina", "Jina"};
        int[] refusals = {R.string.join_nick, R.string.join_215, R.string.join_215, R.string.join_age, R.string.join_subject};
        for (int i = 0; i < names.length; i++) {
            name.setText(names[i]);
            if (i == 4) ((Spinner) profile.findViewById(R.id.spn_age)).setSelection(3);
            profile.findViewById(R.id.btnSave).performClick();
            assertEquals(main.getString(refusals[i]), message());
            ok();
        }
        // After every refusal the server row still has empty name and sex, so nothing was sent.
        Map<String, Object> m = AppHarness.server.store().member(JBfunction.getMember(main, "user_sno"));
        assertEquals("", m.get("user_name"));
        assertEquals("", m.get("user_sex"));

        // a nickname the server refuses: its message is shown and the device stays a guest
        Map<String, Object> other = new LinkedHashMap<>();
        // Another member already holds the name "Jina", so the server's own nickname check will
        // refuse it.
        other.put("user_sno", "taken");
        other.put("user_name", "Jina");
        AppHarness.server.store().insert("member", other);
        ((Spinner) profile.findViewById(R.id.spn_subject)).setSelection(1);
        profile.findViewById(R.id.btnSave).performClick();
        // The refusal comes from an asynchronous server reply, so the alert is awaited rather than
        // read at once.
        awaitAlert();
        assertEquals("This nickname is already in use.", message());
        assertFalse(JBfunction.checkLogin(main));
        // The member row is still unchanged after the server's refusal.
        assertEquals("", m.get("user_sex"));
    }

    /**
     * The profile check reply decides the outcome. Code 2 closes only the sign-up screen; code 3
     * closes the main screen too.
     */
    @Test
    public void profileCheckCodeTwoClosesTheSignUpAndCodeThreeTheApp() {
        MainActivity main = AppHarness.start();
        Map<String, Object> m = AppHarness.server.store().member(JBfunction.getMember(main, "user_sno"));
        m.put("user_sex", "F"); // signed up on the server already: code 2
        ProfileGender gender = openSignUp(main);
        // The check's alert shows on opening, before any input.
        awaitAlert();
        ok();
        assertTrue(gender.isFinishing());
        assertFalse(main.isFinishing());

        // A different uuid makes the member not this device's.
        m.put("user_uuid", "another-device"); // not this device's member: code 3
        gender = openSignUp(main);
        awaitAlert();
        ok();
        assertTrue(gender.isFinishing() && main.isFinishing());
    }

    /**
     * An existing member's saved values fill the form, and edits, a gallery photo and then a photo
     * delete reach the server.
     */
    @Test
    public void aMemberEditsTheProfile() throws Exception {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Jina", "F");
        Map<String, Object> m = AppHarness.server.store().member(JBfunction.getMember(main, "user_sno"));
        // These server values are set before opening, so the profile load shows them.
        m.put("user_nation", "Canada");
        m.put("user_subject", main.getString(R.string.join_3));

        final ProfileActivity profile = openProfile(main);
        assertEquals("Canada", ((Button) profile.findViewById(R.id.btnNation)).getText().toString());
        assertTrue(((RadioButton) profile.findViewById(R.id.radioSexF)).isChecked());
        // Spinner items are age strings; "30" comes from the sign-up made by AppHarness.signedUp.
        assertEquals("30", ((Spinner) profile.findViewById(R.id.spn_age)).getSelectedItem());
        assertEquals(main.getString(R.string.join_3), ((Spinner) profile.findViewById(R.id.spn_subject)).getSelectedItem());

        ((EditText) profile.findViewById(R.id.edtName)).setText("Jina Park");
        ((Spinner) profile.findViewById(R.id.spn_age)).setSelection(10);
        ((Spinner) profile.findViewById(R.id.spn_subject)).setSelection(4);
        String nation = pickNation(profile);
        // A gallery pick hands back a file Uri; the menu has only two items because no photo
        // exists yet.
        assertEquals(2, photo(profile, 0, Uri.fromFile(picture(profile)))); // gallery; no photo to delete yet
        profile.findViewById(R.id.btnSave).performClick();
        // The form finishes only after the save is done, so it is awaited.
        AppHarness.await(profile::isFinishing);
        // The new name is also kept on the device.
        assertEquals("Jina Park", JBfunction.getMember(main, "user_name"));
        assertEquals("27", m.get("user_age"));
        assertEquals(main.getString(R.string.join_4), m.get("user_subject"));
        assertEquals(nation, m.get("user_nation"));
        assertTrue(String.valueOf(m.get("user_image")).contains("/files/"));

        final ProfileActivity again = openProfile(main);
        // With a photo present the menu grows to three items, and item 2 deletes it.
        assertEquals(3, photo(again, 2, null)); // a photo is there: delete it
        again.findViewById(R.id.btnSave).performClick();
        AppHarness.await(again::isFinishing);
        // The delete empties the server's thumbnail field.
        assertEquals("", m.get("user_thum"));
    }

    /**
     * Alarm toggles are saved to both device and server, with push off turning bell and vibration
     * off. The enter toggle stays on the device only, and a block reset removes only this member's
     * own blocks.
     */
    @Test
    public void settingsSaveAlarmsKeepEnterOnTheDeviceAndResetBlocks() {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Jina", "F");
        String me = JBfunction.getMember(main, "user_sno");
        Map<String, Object> m = AppHarness.server.store().member(me);
        ConfigActivity config = openConfig(main);
        assertTrue(((TextView) config.findViewById(R.id.txtVer)).getText().toString().startsWith("Ver. : "));
        CheckBox push = (CheckBox) config.findViewById(R.id.tog_push);
        CheckBox bell = (CheckBox) config.findViewById(R.id.tog_bell);
        CheckBox vib = (CheckBox) config.findViewById(R.id.tog_vib);

        // Turning push off also unchecks bell and vibration and saves all three as N.
        push.performClick(); // off: bell and vibration go off too
        AppHarness.await(() -> JBfunction.getMember(main, "user_push").equals("N"));
        assertEquals("N|N|N", m.get("user_push") + "|" + m.get("user_bell") + "|" + m.get("user_vib"));
        assertFalse(bell.isChecked() || vib.isChecked());
        // Turning push back on restores bell and vibration to Y together.
        push.performClick();
        AppHarness.await(() -> JBfunction.getMember(main, "user_vib").equals("Y"));
        assertTrue(bell.isChecked() && vib.isChecked());
        // Bell alone can go off while push and vibration stay Y.
        bell.performClick();
        AppHarness.await(() -> JBfunction.getMember(main, "user_bell").equals("N"));
        assertEquals("Y|N|Y", m.get("user_push") + "|" + m.get("user_bell") + "|" + m.get("user_vib"));

        config.findViewById(R.id.togEnter).performClick();
        assertEquals("Y", JBfunction.getMember(main, "user_enter"));
        // user_enter is written only to the device; the server row never gets the key.
        assertFalse(m.containsKey("user_enter"));

        config.findViewById(R.id.btnApp).performClick();
        // The store link is built from the app's package name.
        assertEquals("market://details?id=com.brivonor.chat",
                shadowOf(config).getNextStartedActivity().getData().toString());

        // Two rows: this member blocking "7", and "7" blocking this member.
        block(me, "7");
        block("7", me);
        config.findViewById(R.id.btnReset).performClick();
        // The first ok confirms the reset; the result arrives as a second alert.
        ok();
        awaitAlert();
        assertEquals(0, AppHarness.server.store().findAll("block", "user_sno", me).size());
        // Only rows where this member is user_sno go; the row made by "7" stays.
        assertEquals(1, AppHarness.server.store().findAll("block", "user_sno", "7").size());
        // Dismissing the result alert closes the settings screen.
        ok();
        assertTrue(config.isFinishing());
    }

    /**
     * Leaving clears the device's member number, deletes the server member and closes both
     * screens.
     */
    @Test
    public void leavingTheServiceWipesTheMemberAndClosesTheApp() {
        MainActivity main = AppHarness.start();
        AppHarness.signedUp(main, "Jina", "F");
        String me = JBfunction.getMember(main, "user_sno");
        ConfigActivity config = openConfig(main);
        config.findViewById(R.id.btnOut).performClick();
        // The first ok confirms; the second alert reports the result.
        ok();
        awaitAlert();
        assertEquals("", JBfunction.getMember(main, "user_sno"));
        assertNull(AppHarness.server.store().member(me));
        ok();
        assertTrue(config.isFinishing() && main.isFinishing());
    }

    // --- the app's own ways in ---

    static void openMore(MainActivity main) {
        // the shown tab has loaded (no AsyncTask left) and the screens started so far (event popups) are closed
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no AsyncTask is running or queued and the main looper is idle, so the shown
        // tab has finished loading.
        AppHarness.await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        main.findViewById(R.id.tab_more).performClick();
        // The More tab's layout is inflated asynchronously, so its row is awaited.
        AppHarness.await(() -> main.findViewById(R.id.layProfile) != null);
    }

    private static ProfileGender openSignUp(MainActivity main) {
        openMore(main);
        main.findViewById(R.id.layProfile).performClick();
        // For a non-member the profile screen finishes at once and hands over to the gender
        // screen.
        assertTrue(AppHarness.follow(ProfileActivity.class).isFinishing()); // not a member yet
        ProfileGender gender = AppHarness.follow(ProfileGender.class);
        // Waits until the loading dialog closes, or until the latest dialog is the code 2 or 3
        // alert.
        AppHarness.await(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return gender;
    }

    static ProfileActivity openProfile(MainActivity main) {
        openMore(main);
        main.findViewById(R.id.layProfile).performClick();
        ProfileActivity profile = AppHarness.follow(ProfileActivity.class);
        // Fields are read after the load, so the dialog must be gone first.
        AppHarness.await(() -> !ShadowDialog.getLatestDialog().isShowing()); // profile_get.php answered
        return profile;
    }

    static ConfigActivity openConfig(MainActivity main) {
        openMore(main);
        main.findViewById(R.id.layConfig).performClick();
        return AppHarness.follow(ConfigActivity.class);
    }

    private static String pickNation(ProfileActivity profile) {
        profile.findViewById(R.id.btnNation).performClick();
        // The request is peeked, not taken, because follow needs it next.
        Intent asked = shadowOf(profile).peekNextStartedActivityForResult().intent;
        NationActivity nations = AppHarness.follow(NationActivity.class);
        shadowOf((ListView) nations.findViewById(R.id.list_nation)).performItemClick(3);
        // Robolectric does not carry results between screens, so the nation screen's code and
        // intent are handed to the profile by hand.
        shadowOf(profile).receiveResult(asked, shadowOf(nations).getResultCode(), shadowOf(nations).getResultIntent());
        String nation = ((Button) profile.findViewById(R.id.btnNation)).getText().toString();
        // Item 3 must put the fourth entry of R.array.nations on the button.
        assertEquals(nations.getResources().getStringArray(R.array.nations)[3], nation);
        return nation;
    }

    /** Taps the photo, picks item (0 gallery, 1 camera, 2 delete) and hands a picture back; the number of items. */
    private static int photo(Activity profile, int item, Uri picked) throws Exception {
        profile.findViewById(R.id.btnEdit).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item count is read before the click so the caller can tell the two-item and
        // three-item menus apart.
        int items = d.getListView().getCount();
        d.getListView().performItemClick(null, item, item);
        // Gallery and camera start a screen for result; delete does not.
        if (item < 2) {
            // A camera result has no data, so the picture must already be in the temp file.
            if (picked == null) picture(profile); // the camera writes the temp file
            Intent asked = shadowOf(profile).getNextStartedActivityForResult().intent;
            shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        }
        return items;
    }

    private static File picture(Context c) throws Exception {
        // The temp file is at ImagePicker's path, the same path the camera flow reads.
        File f = ImagePicker.getTempFile(c);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 60x40 PNG is enough for a decodable picture.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static void block(String user, String blocked) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("user_sno", user);
        row.put("block_sno", blocked);
        AppHarness.server.store().insert("block", row);
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    static void ok() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called with an always-true condition only to let the harness run whatever the click
        // queued.
        AppHarness.await(() -> true);
    }

    static void awaitAlert() {
        // Waits for an alert that is both the latest dialog and still showing, since a shown
        // loading dialog or a dismissed alert does not count.
        AppHarness.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
