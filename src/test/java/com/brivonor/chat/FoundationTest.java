/*
 * Tests the app's base utilities: the member values JBfunction saves and its login rule, and
 * JBConn.httpRequest against the in-process server named by the chat.server setting.
 */
package com.brivonor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void memberStoreAndCheckLogin() {
        assertEquals("", JBfunction.getMember(context, "user_sno"));
        // With nothing saved, strings read empty and the member is not logged in.
        assertFalse(JBfunction.checkLogin(context));

        JBfunction.setMember(context, "user_sno", "7");
        JBfunction.setMemberInt(context, "user_point", 120);
        assertEquals(120, JBfunction.getMemberInt(context, "user_point"));
        // a device the server knows but that has not signed up is no member yet
        assertFalse(JBfunction.checkLogin(context));
        JBfunction.setMember(context, "user_sex", "F");
        // checkLogin needs user_sex as well as user_sno, so a known device that never signed up is
        // not a member.
        assertTrue(JBfunction.checkLogin(context));

        JBfunction.delMember(context);
        assertEquals("", JBfunction.getMember(context, "user_sex"));
        // delMember clears string values to empty and int values to 0.
        assertEquals(0, JBfunction.getMemberInt(context, "user_point"));
        assertFalse(JBfunction.checkLogin(context));
    }

    @Test
    public void httpRequestReachesTheServerNamedByTheSetting() throws Exception {
        AppHarness.server();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("android_id", "device-a");
        params.put("gcm_id", "reg-1");
        // The host in the URL isn't the one contacted; the request goes to the server the
        // chat.server setting names.
        JSONObject json = JBConn.httpRequest("http://app.chatserver.example/chat/splash.php", params);
        assertEquals(1, json.getInt("success"));
        assertEquals("device-a", json.getJSONObject("user").getString("user_uuid"));
        assertEquals("reg-1", AppHarness.server.store().memberByDevice("device-a").get("gcm_id"));

        // an endpoint the server doesn't answer, and no server at all, both give null
        assertNull(JBConn.httpRequest("http://app.chatserver.example/chat/nothing.php", params));
        // Nothing listens on port 1 of the loopback, so the request fails and returns null.
        System.setProperty("chat.server", "http://127.0.0.1:1");
        assertNull(JBConn.httpRequest("http://app.chatserver.example/chat/splash.php", params));
        // Calling AppHarness.server again after chat.server pointed elsewhere gives the following
        // tests a reachable server.
        AppHarness.server();
    }
}
