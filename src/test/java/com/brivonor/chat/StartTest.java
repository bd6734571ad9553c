/*
 * Starts the app through SplashScreen and checks both the member values the app stores and the
 * test server's store. The first test expects a member row for this device with the same user_sno
 * and GCM id the app keeps, then opens each bottom tab in turn. The second starts the splash
 * without the harness's start and expects the Play services toast, an empty id on both sides and a
 * refused purchase.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

import com.brivonor.chat.fragment.FragmentBangList;
import com.brivonor.chat.fragment.FragmentMore;
import com.brivonor.chat.fragment.FragmentTalk;
import com.brivonor.chat.fragment.FragmentUser;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashRegistersTheDeviceAndOpensTheFourTabs() {
        MainActivity main = AppHarness.start();

        // The row is looked up by the UUID DeviceUuidFactory gives for this activity, so a null
        // member means the splash never registered this device.
        String device = new DeviceUuidFactory(main).getDeviceUuid().toString();
        Map<String, Object> member = AppHarness.server.store().memberByDevice(device);
        assertNotNull(member);
        assertEquals(member.get("user_sno"), JBfunction.getMember(main, "user_sno"));
        // registered for pushes: the server keeps the device's GCM id
        assertTrue(JBfunction.getMember(main, "registrationId").startsWith("reg-"));
        assertEquals(JBfunction.getMember(main, "registrationId"), member.get("gcm_id"));

        Class<?>[] tabs = {FragmentUser.class, FragmentTalk.class, FragmentBangList.class, FragmentMore.class};
        // Paired with tabs by index: clicking ids[i] must leave an instance of tabs[i] in
        // R.id.fragment_main, so both arrays must keep the same length and order.
        int[] ids = {R.id.tab_user, R.id.tab_talk, R.id.tab_chat, R.id.tab_more};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(ids[i]).performClick();
            AppHarness.await(() -> true);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            assertTrue(tabs[i].isInstance(shown));
        }

        // a splash the user leaves before the server answers opens nothing
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The intents already started were drained above, so the final check sees only what this
        // splash starts. Holding the store's monitor while the splash is set up and finished keeps
        // any server work that synchronizes on the store waiting until that splash is gone.
        synchronized (AppHarness.server.store()) {
            Robolectric.buildActivity(SplashScreen.class).setup().get().finish();
        }
        // Lets the held-back answer arrive. The finished splash must still start nothing.
        AppHarness.settle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutPlayServicesTheStartSaysSoGoesOnUnregisteredAndBuyingIsRefused() {
        // a device without Play services: the splash straight away, not the harness's start
        AppHarness.server();
        Robolectric.buildActivity(SplashScreen.class).setup();
        MainActivity main = AppHarness.follow(MainActivity.class);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.info_google_alarm)));
        assertEquals("", JBfunction.getMember(main, "registrationId"));
        assertEquals("", AppHarness.server.store().member(JBfunction.getMember(main, "user_sno")).get("gcm_id"));

        main.findViewById(R.id.tab_more).performClick();
        AppHarness.await(() -> true);
        main.findViewById(R.id.layFree).performClick();
        assertEquals(main.getString(R.string.info_google), MoreTabTest.dialogText());
    }
}
