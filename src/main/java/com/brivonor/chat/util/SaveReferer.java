/*
 * Background task that posts an install referrer, the stored user id and uuid, and device code "A"
 * to the install-save endpoint. The response is parsed into json but otherwise unused, and the
 * task returns null.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

public class SaveReferer extends AsyncTask<String, String, String> {

	private JSONObject json;
	private Context context;
	
    public SaveReferer(Context context) {
        this.context = context;
    }

    public SaveReferer(ManyInstallReceiver manyInstallReceiver) {
    }

    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String doInBackground(String... args) {
    	
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();
		// args[0] is the referrer, so execute needs at least one argument.
		nameValuePairs.put("refer", args[0]);
		nameValuePairs.put("user_sno", JBfunction.getMember(context, "user_sno"));
		nameValuePairs.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
		nameValuePairs.put("user_device", "A");
		json = JBConn.httpRequest("https://app.chatservice.example/chat/install_save.php", nameValuePairs);
		
		if (json != null) {
		}
		
        // onPostExecute therefore always receives null.
        return null;
    }

    protected void onPostExecute(String file_url) {

    }

}
