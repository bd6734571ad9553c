/*
 * Fetches the user's unread message count in the background and updates the shared badge
 * MainActivity.bag on the UI thread. onPreExecute resets the count, doInBackground overwrites it
 * from the JSON reply, and onPostExecute reads it, so a failed parse leaves 0 and hides the badge.
 */
package com.brivonor.chat.util;

import android.os.AsyncTask;

import com.brivonor.chat.MainActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBadge extends AsyncTask<String, String, String> {
    private JSONObject json;
    private int count_notread;
    protected void onPreExecute() {
        super.onPreExecute();
        count_notread = 0;
    }

    protected String doInBackground(String... args) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_sno", args[0]);
        params.put("user_device", "A");

        json = JBConn.httpRequest("https://app.messenger.example/chat/notread_count.php", params);
        if (json != null) {
            try {
                count_notread = json.getInt("count_notread");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

        // Nothing changes when the request returned null or the badge is not set up, so the
        // previous badge state stays.
        if (json != null && MainActivity.bag != null) {
            // Counts above 99 are capped in the label, so 150 shows "99+" and 7 shows "7"; zero or
            // less hides the badge.
            if (count_notread > 0) {
                if (count_notread > 99)
                    MainActivity.bag.setText("99+");
                else
                    MainActivity.bag.setText(Integer.toString(count_notread));

                MainActivity.bag.show();
            } else {
                MainActivity.bag.hide();
            }
        }
    }
}
