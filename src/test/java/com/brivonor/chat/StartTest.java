package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.brivonor.chat.fragment.FragmentBangList;
import com.brivonor.chat.fragment.FragmentMore;
import com.brivonor.chat.fragment.FragmentTalk;
import com.brivonor.chat.fragment.FragmentUser;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBfunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashRegistersTheDeviceAndOpensTheFourTabs() {
        MainActivity main = AppHarness.start();

        String device = new DeviceUuidFactory(main).getDeviceUuid().toString();
        Map<String, Object> member = AppHarness.server.store().memberByDevice(device);
        assertNotNull(member);
        assertEquals(member.get("user_sno"), JBfunction.getMember(main, "user_sno"));

        Class<?>[] tabs = {FragmentUser.class, FragmentTalk.class, FragmentBangList.class, FragmentMore.class};
        int[] ids = {R.id.tab_user, R.id.tab_talk, R.id.tab_chat, R.id.tab_more};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(ids[i]).performClick();
            AppHarness.await(() -> true);
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
            assertTrue(tabs[i].isInstance(shown));
        }
    }
}
