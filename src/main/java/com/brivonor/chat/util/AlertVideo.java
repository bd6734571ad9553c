/*
 * Runs one background request for a video chat alert and, if the reply parses, shows it through
 * MainActivity.alertVideo on the UI thread. doInBackground fills the fields from the JSON reply
 * and onPostExecute reads them, so the fields carry state between the two phases of one execution.
 */
package com.brivonor.chat.util;

import android.os.AsyncTask;

import com.brivonor.chat.MainActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertVideo extends AsyncTask<String, String, String> {
    private JSONObject json;
    private String name;
    private String message;
    private String ch_id;
    private String user_thum;
    private String invite;
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * args[0] is sent as user_sno and args[1] as ch_id; args[2] is never sent and is kept as
     * invite only when every JSON field was read.
     */
    protected String doInBackground(String... args) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_sno", args[0]);
        params.put("ch_id", args[1]);
        params.put("user_device", "A");

        json = JBConn.httpRequest("https://app.messenger.example/vchat/vtalk_alert.php", params);
        if (json != null) {
            try {
                name = this.json.getString("name");
                message = this.json.getString("message");
                // ch_id is replaced by the server's value, not the one passed in.
                ch_id = this.json.getString("ch_id");
                user_thum = this.json.getString("user_thum");
                invite = args[2];
            } catch (JSONException e) {
                e.printStackTrace();
                name = "";
            }
        }
        return null;
    }

    protected void onPostExecute(String file_url) {

        // Skips the alert when the request returned null or when MainActivity.bag is not set.
        if (this.json != null && MainActivity.bag != null) {
            if(!name.equals("")) {
                MainActivity.alertVideo(name, message, ch_id, user_thum, invite);
            }
        }
    }
}
