/*
 * Startup screen that reads push values from the launching intent, checks Google Play services and
 * the installed version code, and, when the device is online, runs UpdateCheck. UpdateCheck
 * registers for GCM on a worker thread, sends device details to the server and stores the reply's
 * values in fields. Its onPostExecute then reads those fields on the UI thread. It shows the
 * server's error, or saves user values through JBfunction.setMember and collects event numbers.
 * Then it asks the user to update, or calls GoMain, which forwards everything to MainActivity and
 * closes the splash.
 */
package com.brivonor.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {
    /**
     * Server reply; null after a failed request, which onPostExecute reports as a bad connection
     * and then closes the screen.
     */
    private JSONObject json;
    /**
     * Static, set in onCreate to the newest SplashScreen; the task's dialogs and JBfunction
     * storage calls use it as their Context.
     */
    public static Context context;
    /**
     * Set once in onCreate before the task starts; doInBackground tries GCM registration only when
     * it is true.
     */
    private Boolean isGooglePlay;
    private Bundle bundle;
    /**
     * Filled from the reply's "event" array in onPostExecute and handed to MainActivity under the
     * "event" key.
     */
    private ArrayList<String> eventSno;

    /*GCM으로부터 받은 데이터*/
    private String gcmGubun;
    private String gcmMessage;
    private String gcmSno;

    /*정상, 로그인)*/
    private int success;
    /*실패 에러 메세지*/
    private String message;
    /**
     * These start as empty strings so the equals checks in onPostExecute still work when parsing
     * stops before reaching them.
     */
    private String openApp = "";
    private String storeUrl = "";
    private String updateMess = "";
    private String updateMode = "";
    /**
     * Compared with pi.versionCode; it stays 0 when the key is missing, so no version-based update
     * prompt follows.
     */
    private int recent_version_code;

    // PackageInfo 를 가져온다.
    private PackageInfo pi = null;

    /**
     * setStatusBarColor needs API 21, and the SDK check below guards that call.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Status bar color (API 21+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            Window window = this.getWindow();

            // The window must draw the system bar backgrounds, or the status bar colour set next
            // has no visible effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#292929"));
        }

        context = this;
        eventSno = new ArrayList<String>();

        // GCM에서 넘어왔는지 판단하기 위한 메소드
        Intent intentGcm = getIntent();
        bundle = intentGcm.getBundleExtra("INFO");

        // GCM 에서 메시지가 넘어왔을 경우 아래 메소드를 이용하여 데이터를 전달 받을 수 있다.
        gcmGubun   = intentGcm.getStringExtra("gcmGubun");
        gcmMessage = intentGcm.getStringExtra("gcmMessage");
        gcmSno = intentGcm.getStringExtra("gcmSno");

        // Missing extras become empty strings, so GoMain never puts null push values into the
        // MainActivity intent.
        if(gcmGubun == null) gcmGubun = "";
        if(gcmMessage == null) gcmMessage = "";
        if(gcmSno == null) gcmSno = "";

        // Google Play Service 여부 확인
        if (!checkPlayServices()) {
            // For an unrecoverable error checkPlayServices has already called finish(); the online
            // check below still runs, which is why onPostExecute tests isFinishing first.
            isGooglePlay = false;
            JBlog.d("jbseo", "Not found Google play service....");
        }else{
            isGooglePlay = true;
        }

        // PackageInfo 를 가져온다.
        try {
            // If the lookup fails, pi stays null: the version sent becomes 0 and the version
            // comparison in onPostExecute is skipped.
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The server check runs only when online; offline, the only way forward is the dialog
        // button, which closes the splash.
        if(JBfunction.jbIsOnline(this)) { // 네트워크 상태 확인
            new  UpdateCheck().execute();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * 메인 화면으로 이동
     */
    private void GoMain()
    {
        // Both the event list and the three push values travel on to MainActivity; finish() comes
        // after startActivity so that Back doesn't return to the splash, and the fade is applied
        // to that switch.
        Intent intent = new Intent(SplashScreen.this, MainActivity.class);
        intent.putStringArrayListExtra("event", eventSno);
        intent.putExtra("gcmSno", gcmSno);
        intent.putExtra("gcmGubun", gcmGubun);
        intent.putExtra("gcmMessage", gcmMessage);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Google Play Service 여부 확인
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A recoverable problem shows a notice and the app goes on
        // without push; any other problem shows a different notice and closes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.info_google_alarm, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.info_push, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * doInBackground runs on a worker thread and only writes fields; onPostExecute runs later on
     * the UI thread and acts on them, so the fields need no other locking.
     */
    private class UpdateCheck extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {

            GoogleCloudMessaging gcm;
            String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM 구글 프로젝트 번호
            String registrationId = "";

            // register blocks until it returns; on IOException registrationId stays empty, nothing
            // is saved, and the empty value is still sent as gcm_id.
            if(isGooglePlay){
                // PUSH 처리
                try {
                    gcm = GoogleCloudMessaging.getInstance(SplashScreen.this);
                    registrationId = gcm.register(SENDER_ID);
                    JBfunction.setMember(context, "registrationId", registrationId); // 저장
                } catch (IOException ex) {
                    JBlog.d("ERRor : " + ex.getMessage());
                }
            }

            // 기기 정보
            String dmodel = "";
            int dver = 0;
            try {
                // Six Build values joined with "|", in the order manufacturer, brand, product,
                // model, device, OS release.
                dmodel = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.PRODUCT + "|" + Build.MODEL + "|" + Build.DEVICE + "|" + Build.VERSION.RELEASE;

                // Version Check
                if(pi != null){
                    // The installed versionCode is reported as user_ver; it is 0 when package info
                    // could not be read.
                    dver = pi.versionCode;
                }else{
                    dver = 0;
                }

            }catch (Exception e) {
                e.printStackTrace();
            }

            // building the argument
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("gcm_id", registrationId);
            params.put("android_id", new DeviceUuidFactory(context).getDeviceUuid().toString());
            params.put("user_model", dmodel);
            params.put("user_ver", Integer.toString(dver));
            params.put("user_device", "A");
            // getting JSON Object
            json = JBConn.httpRequest("https://app.chatserver.example/chat/splash.php", params);

            // Parsing json
            if(json != null){
                try{
                    // Keys are read in this order, and a missing key throws and stops the rest. If
                    // "recent_version_code" is absent, for example, openApp, storeUrl, updateMess
                    // and updateMode keep their defaults. If "success" itself is absent it stays
                    // 0, which leads to the error dialog.
                    success = json.getInt("success");
                    message =  json.getString("message");
                    recent_version_code =  json.getInt("recent_version_code");
                    openApp =  json.getString("openApp");
                    storeUrl =  json.getString("storeUrl");
                    updateMess =  json.getString("updateMess");
                    updateMode =  json.getString("updateMode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * After completing background task
         * **/
        protected void onPostExecute(String file_url) {
            // An activity already closing, for instance by checkPlayServices, must not show
            // dialogs or start MainActivity.
            if(isFinishing()) { // the user left, or Play services closed the splash
                return;
            }
            if(json == null) {
                JBfunction.Toast(SplashScreen.this, getString(R.string.internet_nogood));
                finish();
            } else {
                // A success of 0 means the server refused; the dialog cannot be cancelled, so its
                // button is the only way out, and it closes the screen.
                if(success == 0){
                    // 문제 있음 !!!
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();

                } else {

                    JSONObject json_user;

                    try {
                        // Without a "user" object this whole block is skipped, stored values stay
                        // as they were, and the flow continues with the events.
                        json_user = json.getJSONObject("user");

                        // COOKIE Save
                        if(JBfunction.getMember(context, "user_sno").equals("")){ // 로그인 처리
                            JBlog.i("xxxxxxxxxxxxxxx Cookie Write");
                            JBfunction.setMember(context, "user_sno", json_user.getString("user_sno")); // 저장
                            JBfunction.setMember(context, "user_uuid", json_user.getString("user_uuid")); // 저장
                            JBfunction.setMember(context, "user_name", json_user.getString("user_name"));
                            JBfunction.setMember(context, "user_age", json_user.getString("user_age"));
                            JBfunction.setMember(context, "user_sex", json_user.getString("user_sex"));
                            JBfunction.setMember(context, "user_subject", json_user.getString("user_subject"));
                            JBfunction.setMember(context, "user_push", json_user.getString("user_push"));
                            JBfunction.setMember(context, "user_bell", json_user.getString("user_bell"));
                            JBfunction.setMember(context, "user_vib", json_user.getString("user_vib"));
                            JBfunction.setMember(context, "user_video", json_user.getString("user_video"));
                            JBfunction.setMemberInt(context, "user_point", json_user.getInt("user_point"));
                            JBfunction.setMember(context, "user_auth", json_user.getString("user_auth"));
                        } else {
                            JBlog.i("xxxxxxxxxxxxxxx Cookie No write");
                            JBfunction.setMember(context, "user_auth", json_user.getString("user_auth"));
                            JBfunction.setMember(context, "user_video", json_user.getString("user_video"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try{
                        // A bad entry ends the loop, and the numbers added before it are kept.
                        JSONArray response2 = json.getJSONArray("event"); // Getting JSON Array
                        for(int i = 0; i < response2.length(); i++){
                            JSONObject event = response2.getJSONObject(i);
                            eventSno.add(event.getString("sno"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Boolean falgUpdate = false;

                    // Mode "F" always prompts. Otherwise it prompts only when the server's version
                    // is newer, e.g. recent 12 against installed 11; with pi null there is no
                    // prompt.
                    if(updateMode.equals("F")) {
                        falgUpdate = true;
                    } else {
                        if(pi != null) {
                            if(recent_version_code > pi.versionCode) {
                                falgUpdate = true;
                            }
                        }
                    }

                    if (falgUpdate) {
                        final AlertDialog.Builder ab = new AlertDialog.Builder(context);
                        ab.setTitle(R.string.info_update_title);
                        ab.setMessage(Html.fromHtml(updateMess));
                        ab.setPositiveButton(R.string.confirm , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // storeUrl is used only when it contains a market, http or https
                                // scheme; anything else falls back to the store page for this
                                // package name.
                                if ( storeUrl.contains("market://") || storeUrl.contains("http://") || storeUrl.contains("https://") ) {
                                    intent.setData(Uri.parse(storeUrl));
                                } else {
                                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                }
                                startActivity(intent);
                                finish();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining the update continues to the main screen only when
                                // openApp is "Y"; any other value closes the splash.
                                if ( openApp.equals("Y") ) {
                                    GoMain();
                                } else {
                                    finish();
                                }
                            }
                        });

                        ab.show();
                    } else {
                        GoMain();
                    }
                }
            }
        }
    }
}
