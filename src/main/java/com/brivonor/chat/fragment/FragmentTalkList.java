/*
 * Shows a paged, pull-to-refresh list of talk posts loaded from a server, mixed with ad rows, and
 * lets the user delete their own posts or send a message to other posters. refresh() calls init()
 * to reset the page counter, token and list, then starts an HttpProcess load. The scroll listener
 * starts more HttpProcess loads when the last row comes into view, guarded by loadingMore, until
 * the server reports pageEnd as 1. Each load increments page, adds parsed TalkItems to the list
 * the adapter shares, and may show a forced-update prompt. A touch listener slides the banner
 * layBan in or out by drag direction, and all three tasks share one progressDialog field.
 */
package com.brivonor.chat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.PhotoTalk;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.activity.TalkWrite;
import com.brivonor.chat.item.TalkItem;
import com.brivonor.chat.util.BitmapBorderTrans;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTalkList extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Backing list for the adapter. init() replaces it with a new list on every refresh rather
     * than clearing it, so each HttpProcess captures the list that was current when it was
     * created.
     */
    private List<TalkItem> talks;
    public Context context;
    private SaleListAdapter listAdapter;
    private ListView listView;
    /**
     * Last page number requested. init() sets it to 0 and HttpProcess increments it before
     * sending, so the first request after a refresh asks for page 1. A failed load decrements it
     * so the same page is requested again.
     */
    private int page;
    /**
     * Copied from each list reply. When it is 1, HttpProcess removes the scroll listener so no
     * further pages are requested until init() attaches a new one.
     */
    private int pageEnd;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Installed package info, read once in onCreate. It stays null if the lookup fails, and then
     * the update check in HttpProcess never fires.
     */
    private PackageInfo pi = null;
    /**
     * openApp, storeUrl, updateMess and updateMode are overwritten by every list reply and drive
     * the update dialog. message holds the server text from the last send and is shown when that
     * send does not succeed.
     */
    private String openApp="", storeUrl="", updateMess="", updateMode = "", message="";
    /**
     * Newest version code reported by the server, compared against pi.versionCode.
     */
    private int recent_version_code;

    /**
     * Balance returned by a send; written to the member store only when the send succeeds.
     */
    private int user_point = 0;
    /**
     * The send dialog most recently opened by callTalkSendBox. Its cancel button and a successful
     * send dismiss it.
     */
    private Dialog mSupportInfoDialog;
    private LinearLayout layList, layInfo;
    /**
     * Token sent with every page request and replaced from every reply; emptied by init() so a
     * refresh starts without one.
     */
    private String firstValue = "";

    /**
     * True while a scroll-triggered load is in flight. It is cleared on a parsed reply, a failed
     * reply, a parse error, or when the device is offline, so reaching the bottom again can start
     * a new load.
     */
    boolean loadingMore = false;
    /**
     * Success code from the send reply: 1 saves the text and balance, 2 offers the point purchase
     * screen, and any other value shows the server message.
     */
    private int suPay;
    /**
     * Reply of the last HttpMessage only. HttpProcess declares its own json field, which shadows
     * this one inside that task.
     */
    private JSONObject json = null;
    /**
     * Taken from the "distance" argument and sent to the server as view_mode with every page
     * request.
     */
    private String view_mode = "";
    /**
     * Shared by all three tasks. Each onPreExecute overwrites it, so when tasks overlap, a
     * finishing task dismisses whichever dialog was shown last.
     */
    private JBProgressDialog progressDialog;

    public ViewGroup layBan;
    /**
     * isBanshow is static and is true while the banner is visible. adShowTalk and adHideTalk check
     * it so each animation runs only on a real state change.
     */
    public static Boolean isBanshow, isBanuse ;

    /**
     * Static login state, recomputed each time the view is created. The write button relies on it.
     */
    public static Boolean flagLogin = false;

    @Override
    public void onResume(){

        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();

    }
    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle, otherwise getArguments() returns
        // null and this line throws.
        view_mode = getArguments().getString("distance");

        // The installed versionCode is needed later for the update check. If the lookup fails, the
        // exception is only printed and pi stays null.
        try {
            pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_talklist, container, false);

        // The activity is cached here because listeners and tasks use context after this method
        // returns.
        context = getActivity();
        // Login is checked once per view creation, so flagLogin keeps this value until the view is
        // recreated.
        if (JBfunction.checkLogin(getActivity())) {
            flagLogin = true;
        } else {
            flagLogin = false;
        }

        layBan = (ViewGroup) v.findViewById(R.id.layBan);
        // The banner starts out visible, so the first upward drag hides it.
        isBanshow = true;
        layList = (LinearLayout) v.findViewById(R.id.lay_list);
        layInfo = (LinearLayout) v.findViewById(R.id.lay_info);

        // ListView의 속성들 설정하기
        listView = (ListView)v.findViewById(R.id.list);

        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // A pull-to-refresh gesture calls onRefresh, which runs the same refresh() used for the
        // first load.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });


        ImageView btnWrite = (ImageView)v.findViewById(R.id.btnWrite);
        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A logged-in user opens TalkWrite with an empty "bbs" extra. Anyone else gets an
                // information dialog whose button does nothing.
                if (flagLogin) {

                    Intent intent = new Intent(context, TalkWrite.class);
                    intent.putExtra("bbs", "");
                    context.startActivity(intent);
                 } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.info_join)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();

                }
            }
        });

        // The first page is requested as soon as the view exists.
        refresh();

        return v;
    }
    /**
     * init() runs before the online check, so the list is emptied and page reset even when the
     * device is offline; in that case only an alert is shown.
     */
    private void refresh(){
        init();
        if (JBfunction.jbIsOnline(getActivity())) {
            new HttpProcess().execute();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }


    /**
     * Builds a new list and adapter and attaches a fresh scroll listener. The listener is
     * reattached because HttpProcess removes it when pageEnd is 1.
     */
    private void init() {


        page = 0; // 초기화
        firstValue = "";
        talks = new ArrayList<TalkItem>();
        listAdapter = new SaleListAdapter(getActivity(), talks);
        listView.setAdapter(listAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                //这里防止重复加载数据
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // firstVisibleItem > 0 stops a list that is scrolled to the top, or that fits on
                // one screen, from loading. lastInScreen == totalItemCount means the last row is
                // showing. For example, with 20 rows and rows 12 to 19 visible, 12 + 8 = 20, which
                // starts a load.
                if ( (firstVisibleItem > 0) && (lastInScreen == totalItemCount)) {

                    // onScroll fires many times during one fling, and this flag lets only one load
                    // start until the reply arrives.
                    if (loadingMore) {

                    } else {
                        // Do Fetch Stuff Here.
                        loadingMore = true;
                        if (JBfunction.jbIsOnline(getActivity())) {
                            new HttpProcess().execute();
                        } else {
                            // The flag is reset so that a later scroll can retry once the device
                            // is back online.
                            loadingMore = false;
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.infor)
                                    .setMessage(R.string.internet)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });

        // Hides the banner on an upward drag and shows it again on a downward drag
        listView.setOnTouchListener(new View.OnTouchListener() {

            // These fields live in the anonymous listener and carry state between touch events
            // within one drag.
            boolean dragFlag = false;
            boolean firstDragFlag = true;
            float startYPosition = 0;
            boolean motionFlag;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                float endYPosition;

                // The start Y is taken from the first MOVE event rather than from DOWN, and UP
                // compares against it. For example, a start of 300 and an end of 250 is an upward
                // drag of 50, which is more than 10, so the banner is hidden.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP :
                        endYPosition = event.getY();
                        firstDragFlag = true;
                        // Direction is decided only after a move has been seen: a lower end Y
                        // hides the banner and a higher end Y shows it, each needing a gap of more
                        // than 10.
                        if(dragFlag)
                        {
                            if (startYPosition > endYPosition)
                            {
                                if(startYPosition - endYPosition > 10){
                                    adHideTalk(layBan, context);
                                }
                            }
                            else if (startYPosition < endYPosition){
                                if(endYPosition - startYPosition > 10){
                                    adShowTalk(layBan, context);
                                }
                            }
                        }
                        // The start position is reset here and firstDragFlag above, so the next
                        // drag records a new start.
                        startYPosition = 0;
                        motionFlag = false;
                        break;
                    case MotionEvent.ACTION_MOVE :
                        dragFlag = true;
                        if(firstDragFlag)
                        {
                            startYPosition = event.getY();
                            firstDragFlag = false;
                        }
                        break;
                    default :
                        break;
                }
                // Returning false leaves the event to ListView, so scrolling and row clicks still
                // work.
                return false;
            }
        });
    }
    @Override
    public void onRefresh() {

        refresh();

    }
    /**
     * Opens the send dialog. mContent is an HTML header shown at the top, and uso is the
     * recipient's user sno, which is passed to HttpMessage.
     */
    private void callTalkSendBox(String mContent, String uso){
        LinearLayout lin;
        lin = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);

        final EditText edtMessage = (EditText) lin.findViewById(R.id.edtMessage);
        TextView mContentView = (TextView) lin.findViewById(R.id.tv_content);
        TextView txtPoint = (TextView) lin.findViewById(R.id.txtPoint);

        Button mLeftButton = (Button) lin.findViewById(R.id.bt_left);
        Button mRightButton = (Button) lin.findViewById(R.id.bt_right);

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSupportInfoDialog != null) {
                    mSupportInfoDialog.dismiss();
                }
            }
        });
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mess = edtMessage.getText().toString().trim();
                // The trimmed text is checked first. Empty text shows an alert and refocuses the
                // field. More than 400 characters shows an alert with the current length, for
                // example 401. Only otherwise, and only when online, is HttpMessage started.
                if (mess.length() == 0){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.infor)
                            .setMessage(R.string.info_no_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    edtMessage.requestFocus();
                                }
                            })
                            .show();
                } else if (mess.length() > 400){
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(getString(R.string.info_200)+" "+String.format(getString(R.string.now_length), Integer.toString(mess.length())))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                 	edtMessage.requestFocus();
                                }
                            })
                            .show();
                } else {
                    if(JBfunction.jbIsOnline(getActivity())) {
                        // Argument order is recipient first and text second, matching args[0] and
                        // args[1] in HttpMessage.
                        new HttpMessage().execute(uso, mess);
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                 })
                                .show();
                    }
                }
            }
        });

        mContentView.setText(Html.fromHtml(mContent));

        // The pattern groups digits by thousands, so a balance of 1234567 is shown as "1,234,567",
        // using the default locale's separator.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String yourFormattedString = formatter.format(JBfunction.getMemberInt(context, "user_point"));
        txtPoint.setText(getString(R.string.point_in)+" : "+yourFormattedString);

        // The field is prefilled with the last successfully sent text, which HttpMessage saves
        // under "last_talk" in the "chat_talk" preferences.
        SharedPreferences firstPref =  context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
        String edmess = firstPref.getString("last_talk", "");
        edtMessage.setText(edmess);

        // A new Dialog is created on each call and stored in the field, so the cancel button and a
        // successful send both dismiss the one opened most recently.
        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        // Android requires requestWindowFeature to be called before setContentView.
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mSupportInfoDialog.setContentView(lin);
        mSupportInfoDialog.show();

        // The dim amount is set after show(); 0.8 darkens most of the screen behind the dialog.
        WindowManager.LayoutParams lp = mSupportInfoDialog.getWindow().getAttributes();
        lp.dimAmount=0.8f;
        mSupportInfoDialog.getWindow().setAttributes(lp);
    }

    /**
     * Acts only when the banner is hidden, so repeated downward drags do not replay the slide-up
     * animation. It always animates the layBan field.
     */
    private void adShowTalk(View view, Context context){

        if(!isBanshow) {
            Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.move_up);
            layBan.startAnimation(bottomUp);
            layBan.setVisibility(View.VISIBLE);
            isBanshow = true;
        }
    }

    /**
     * INVISIBLE hides the banner but keeps its layout space, unlike GONE.
     */
    private void adHideTalk(View view, Context context){

        if(isBanshow) {
            Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.move_down);
            layBan.startAnimation(bottomDown);
            layBan.setVisibility(View.INVISIBLE);
            isBanshow = false;
        }
    }

    /**
     * Sends the user's sno, uuid and device to the delete endpoint. On a success of 1 it shows a
     * toast and calls refresh(), so the list reloads from page 1.
     */
    private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {

        private int success1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = JBProgressDialog.show(getActivity(), true);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<>();
            params.put("user_sno", JBfunction.getMember(getContext(), "user_sno"));
            params.put("user_uuid", JBfunction.getMember(getContext(), "user_uuid"));
            params.put("user_device", "A");

            JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_delete.php", params);

            if (json != null) {
                try {
                    // If "success" is missing, the exception is printed and success1 stays 0,
                    // which leads to the error dialog.
                    success1 = json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // A null result means JBConn.httpRequest returned no JSON; only a toast is shown and
            // nothing is reloaded.
            if (result == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {
                if (success1 == 1){
                    JBfunction.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));

                    refresh();

                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_error)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        }
    }


    /**
     * Sends one message. args[0] is the recipient's sno and args[1] is the text. The text is
     * returned so onPostExecute can save it.
     */
    private class HttpMessage extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = JBProgressDialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<>();
            params.put("from_user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(getContext(), "user_uuid"));
            params.put("to_user_sno", args[0]);
            params.put("to_message", args[1]);
            params.put("user_device", "A");

            // Stored in the outer json field; onPostExecute tests that field for null rather than
            // using its own parameter.
            json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_2send.php", params);
            if (json != null) {
                try {
                    suPay = json.getInt("success");
                    message = json.getString("message");
                    // Keys are read in order. If one is missing, the ones after it are skipped and
                    // keep their values from an earlier send.
                    user_point = json.getInt("user_point");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return args[1]; // the text sent, kept as the last message
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if (json == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {

                // A code of 2 shows the server message as HTML. Confirming opens PointBill when
                // JBfunction.checkPlayService passes, and shows the info_google notice otherwise.
                if (suPay == 2) {
                    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                    ab.setTitle(R.string.infor);
                    // setMessage()에 파라미터로 message 담은 문자열을 전달합니다.
                    ab.setMessage(Html.fromHtml(message));
                    ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (JBfunction.checkPlayService(context)) {
                                                if (JBfunction.checkPlayService(context)) {
                                                    Intent pointIntent = new Intent(getActivity(), PointBill.class);
                                                    startActivity(pointIntent);
                                                } else {
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle(R.string.infor)
                                                            .setMessage(R.string.info_google)
                                                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                                }
                                                            })
                                                            .show();
                                                }

                                            } else {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(R.string.infor)
                                                        .setMessage(R.string.info_google)
                                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }
                                    }

                    ).setNegativeButton(R.string.cancel,

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });
                    ab.show();

                } else if (suPay == 1) {

                    // On success the sent text is saved as last_talk, so the next send dialog
                    // opens with it prefilled; commit() writes it synchronously.
                    SharedPreferences firstPref = getActivity().getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = firstPref.edit();
                    editor.putString("last_talk", result);
                    editor.commit();

                    // 캐쉬 샤낸 잔액 셋팅
                    JBfunction.setMemberInt(context, "user_point", user_point);

                    // The stored balance has already been updated above, so the next dialog's
                    // point line shows the new amount.
                    if(mSupportInfoDialog != null) {
                        mSupportInfoDialog.dismiss();
                    }

                    JBfunction.JBToast(getActivity(), getResources().getString(R.string.info_mess_ok));

                } else {
                    // Any other code shows the server's message as plain text.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        }
    }


    // 토크 목록 수신 처리 비동기 호출
    private class HttpProcess extends AsyncTask<String, String, String> {
        // each load keeps its own reply and the list it was started for
        private JSONObject json;
        /**
         * Captured when the task is created. If a refresh happens while this load is pending, the
         * late reply is added to the discarded list, not to the new one.
         */
        private List<TalkItem> talks = FragmentTalkList.this.talks;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = JBProgressDialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {

            // page is incremented on the background thread before the request is built, so the
            // first load after init() sends "1".
            page = page + 1;
            HashMap<String, String> params = new HashMap<>();

            params.put("page", Integer.toString(page));
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("view_mode", view_mode);
            // A fixed "Y" value sent with every page request.
            params.put("dev_0126", "Y");
            params.put("first_value", firstValue);
            params.put("user_device", "A");

            json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_list.php", params);

            if (json != null) {
                try {
                    // If success or pageEnd is missing, the exception is printed and pageEnd keeps
                    // its previous value.
                    json.getInt("success");
                    pageEnd = json.getInt("pageEnd");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // 종료시 프로그레스 바 없애기
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The refresh spinner is stopped before the isAdded check, so it stops even when the
            // fragment has been detached.
            mSwipeLayout.setRefreshing(false);
            // After the fragment is detached, getString and getActivity cannot be used, so the
            // reply is dropped.
            if (!isAdded()) return;
            if (json == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
                // page is rolled back and loadingMore cleared, so the next scroll to the bottom
                // requests the same page again.
                page = page - 1;
                loadingMore = false;
            } else {
                try {

                    // 토크 정보 배열 가져오기
                    JSONArray feedArray = json.getJSONArray("data_list");
                    // firstValue is replaced from each reply and sent with the next page request.
                    firstValue = json.getString("first_value");
                    recent_version_code = json.getInt("recent_version_code");
                    openApp = json.getString("openApp");
                    storeUrl = json.getString("storeUrl");
                    updateMess = json.getString("updateMess");
                    updateMode = json.getString("updateMode");


                    // A missing key in any row throws and jumps to the catch block. Rows already
                    // added stay in the list, but notifyDataSetChanged is not called for them.
                    for (int i = 0; i < feedArray.length(); i++) {
                        JSONObject feedObj = (JSONObject) feedArray.get(i);
                        TalkItem item = new TalkItem();

                        item.setTalkSno(feedObj.getString("talk_sno"));
                        item.setTalkMemo(feedObj.getString("talk_memo"));
                        item.setTalkUdate(feedObj.getString("talk_udate"));
                        item.setTalkImage(feedObj.getString("talk_image"));
                        item.setTalkThum(feedObj.getString("talk_thum"));
                        item.setTalkDistance(feedObj.getString("talk_distance"));
                        item.setUserSno(feedObj.getString("user_sno"));
                        item.setUserName(feedObj.getString("user_name"));
                        item.setUserSex(feedObj.getString("user_sex"));
                        item.setUserAge(feedObj.getString("user_age"));
                        item.setUserImage(feedObj.getString("user_image"));
                        item.setUserThum(feedObj.getString("user_thum"));

                        item.setUserAdmin(feedObj.getString("user_admin"));
                        item.setAdImg(feedObj.getString("ad_img"));
                        item.setAdTitle(feedObj.getString("ad_title"));
                        item.setAdMemo(feedObj.getString("ad_memo"));
                        item.setAdUrl(feedObj.getString("ad_url"));
                        item.setUserAuth(feedObj.getString("user_auth"));
                        item.setUserNation(feedObj.getString("user_nation"));

                        talks.add(item);
                    }

                    // The empty-result panel is hidden once a reply parses without error.
                    layInfo.setVisibility(View.GONE);

                    // notify data changes to list adapater
                    listAdapter.notifyDataSetChanged();

                    loadingMore = false;
                    // On the last page the scroll listener is removed; init() attaches a new one
                    // on the next refresh.
                    if (pageEnd == 1) {
                        listView.setOnScrollListener(null);
                    }

                    Boolean falgUpdate = false;

                    // The update prompt appears only when the mode is "F", pi is known and the
                    // server's version is higher. For example, a server version of 42 against an
                    // installed 40 shows the prompt.
                    if (updateMode.equals("F") && pi != null && recent_version_code > pi.versionCode) {
                        falgUpdate =true;
                    }

                    if (falgUpdate) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(context);
                        ab.setTitle(R.string.info_update_title);
                        // setMessage()에 파라미터로 message 담은 문자열을 전달합니다.
                        ab.setMessage(Html.fromHtml(updateMess));
                        ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // storeUrl is used when it contains a market, http or https
                                // scheme; otherwise the store details page for this package is
                                // opened. The activity is finished after the intent starts.
                                if (storeUrl.contains("market://") || storeUrl.contains("http://") || storeUrl.contains("https://")) {
                                    intent.setData(Uri.parse(storeUrl));
                                } else {
                                    intent.setData(Uri.parse("market://details?id="+getActivity().getPackageName()));
                                }

                                startActivity(intent);
                                getActivity().finish();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancelling also finishes the activity, unless the server
                                        // sent openApp as "Y".
                                        if(!openApp.equals("Y")) {
                                            getActivity().finish();
                                        }
                                    }
                                });
                        ab.show();
                    }

                } catch (JSONException e) {
                    // Any JSON error, including a missing data_list, is treated as no results: the
                    // info panel is shown and loadingMore is cleared.
                    JBlog.i("검색 결과 없음.");
                    e.printStackTrace();

                    layInfo.setVisibility(View.VISIBLE);
                    loadingMore = false;
                }
            }
        }
    }
    /**
     * The adapter holds the same list reference that HttpProcess fills, so new rows show after
     * notifyDataSetChanged.
     */
    private class SaleListAdapter extends BaseAdapter {
        private Activity activity;
        private List<TalkItem> talks;

        public SaleListAdapter(Activity activity, List<TalkItem> talks) {
            this.activity = activity;
            this.talks = talks;
        }

        @Override
        public int getCount() {
            return talks.size();
        }

        @Override
        public Object getItem(int location) {
            return talks.get(location);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder ;

            // Row views are recycled through a ViewHolder tag. Every branch below therefore sets
            // visibility and images explicitly, so a recycled view does not show the previous
            // row's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_talk, null);

                holder = new ViewHolder();
                holder.txtMemo = (TextView) convertView
                        .findViewById(R.id.txtMemo);
                holder.txtName = (TextView) convertView
                        .findViewById(R.id.txtName);

                holder.txtNation = (TextView) convertView
                        .findViewById(R.id.txtNation);
                holder.txtWdate = (TextView) convertView
                        .findViewById(R.id.txtWdate);


                holder.imgFile = (ImageView) convertView
                        .findViewById(R.id.imgFile);
                holder.imgProfile = (ImageView) convertView
                        .findViewById(R.id.imgProfile);

                holder.btnChat = (ImageView) convertView
                        .findViewById(R.id.btnChat);

                holder.btnDel = (ImageView) convertView
                        .findViewById(R.id.btnDel);
                holder.layAD = (LinearLayout) convertView
                        .findViewById(R.id.layAD);
                holder.layTalk = (LinearLayout) convertView
                        .findViewById(R.id.layTalk);

                holder.imgAD = (ImageView) convertView
                        .findViewById(R.id.imgAD);
                holder.txtAdTitle = (TextView) convertView
                        .findViewById(R.id.txtAdTitle);
                holder.txtAdMemo = (TextView) convertView
                        .findViewById(R.id.txtAdMemo);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TalkItem item = talks.get(position);

            // A row is treated as an ad when either the ad image or the ad title is non-empty; it
            // then shows the ad layout instead of the talk layout.
            if (item.getAdImg().equals("") && item.getAdTitle().equals("")) {
                holder.layAD.setVisibility(View.GONE);
                holder.layTalk.setVisibility(View.VISIBLE);
            } else {
                holder.layAD.setVisibility(View.VISIBLE);
                holder.layTalk.setVisibility(View.GONE);

                holder.txtAdTitle.setText(Html.fromHtml(item.getAdTitle()));
                holder.txtAdMemo.setText(Html.fromHtml(item.getAdMemo()));

                // A recycled view is reset to blank_dot before being hidden, so it does not keep
                // an old ad image.
                if (!item.getAdImg().equals("")) {
                    holder.imgAD.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).load(item.getAdImg()).resize(200, 200)
                            .centerCrop().into(holder.imgAD);
                } else {
                    holder.imgAD.setImageResource(R.drawable.blank_dot);
                    holder.imgAD.setVisibility(View.GONE);
                }

                holder.imgAD.setTag(item);

                holder.layAD.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // An ad URL with a market, http or https scheme opens with ACTION_VIEW.
                        // Any other value is loaded as a class name and started as an activity,
                        // and a failure is only printed.
                        if(item.getAdUrl().contains("market://") || item.getAdUrl().contains("http://") || item.getAdUrl().contains("https://")) {

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAdUrl()));
                            context.startActivity(browserIntent);
                        } else {
                            try {
                                Class<?> testClass = Class.forName(item.getAdUrl());

                                Intent intent = new Intent(context, testClass);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }


            holder.txtMemo.setText(item.getTalkMemo());

            // Admin rows clear the date and nation. Other rows show the date, two spaces and the
            // distance with "Km", for example "… 3.2Km".
            if (item.getUserAdmin().equals("Y")) {
                holder.txtWdate.setText("");
                holder.txtNation.setText("");
            } else {
                holder.txtWdate.setText(item.getTalkUdate()+"  "+item.getTalkDistance()+"Km");
                holder.txtNation.setText(item.getUserNation());
            }

            if (item.getUserAdmin().equals("Y")) {
                // Admin rows show a colored admin label and their own background color. Other rows
                // show the name with a sex label and age, colored for "F" or otherwise.
                holder.txtName.setText(Html.fromHtml("<font color='"+getResources().getColor(R.color.color_admin)+"'>"+getResources().getString(R.string.str_admin_notice)+"</font> "));
                holder.layTalk.setBackgroundColor(Color.parseColor("#FDFFF8"));
            } else {
                if (item.getUserSex().equals("F")) {
                    holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'>" + item.getUserName()+" ("+ getResources().getString(R.string.str_woman)+"/" +item.getUserAge()+")</font> "));
                } else {
                    holder.txtName.setText(Html.fromHtml("<font color='"+getResources().getColor(R.color.color_man)+"'>"+item.getUserName()+" ("+getResources().getString(R.string.str_man)+"/"+item.getUserAge()+")</font> "));
                }
                holder.layTalk.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }

            // The talk thumbnail is loaded at 200x200, center-cropped, with a BitmapBorderTrans
            // whose color depends on the poster's sex; with no thumbnail the view is blanked and
            // hidden.
            if (!item.getTalkThum().equals("")) {
                holder.imgFile.setVisibility(View.VISIBLE);

                if (item.getUserSex().equals("F")) {
                    Picasso.with(getActivity()).load(item.getTalkThum()).resize(200, 200)
                            .centerCrop().transform(new BitmapBorderTrans(4, 15, getResources().getColor(R.color.color_woman_border))).into(holder.imgFile);
                } else {
                    Picasso.with(getActivity()).load(item.getTalkThum()).resize(200, 200)
                            .centerCrop().transform(new BitmapBorderTrans(4, 15, getResources().getColor(R.color.color_man_border))).into(holder.imgFile);
                }
            } else {
                holder.imgFile.setImageResource(R.drawable.blank_dot);
                holder.imgFile.setVisibility(View.GONE);
            }

            // 이미지 클릭시 다른 화면으로 넘어가는 이벤트 추가
            if(!item.getTalkImage().equals("")) {
                // Tapping the image opens PhotoTalk with the full image URL and the poster's name,
                // sex, age, memo and sno.
                holder.imgFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pview = new Intent (context, PhotoTalk.class);
                        pview.putExtra("image_url", item.getTalkImage());
                        pview.putExtra("view_name", item.getUserName());
                        pview.putExtra("view_sex", item.getUserSex());
                        pview.putExtra("view_age", item.getUserAge());
                        pview.putExtra("view_memo", item.getTalkMemo());
                        pview.putExtra("view_usersno", item.getUserSno());

                        context.startActivity(pview);
                    }
                });
            }
            holder.imgFile.setTag(item);

            // Buttons depend on ownership: the user's own posts get a delete button, admin posts
            // get neither button, and everyone else's posts get the chat button.
            if (item.getUserSno().equals(JBfunction.getMember(context, "user_sno"))) {
                holder.btnDel.setVisibility(View.VISIBLE);
                holder.btnChat.setVisibility(View.GONE);

                holder.btnDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                        ab.setTitle(R.string.confirm_del);
                        ab.setMessage(R.string.talk_del);
                        ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (JBfunction.jbIsOnline(getActivity())) {
                                            // Runs HttpDeleteTalk only after the user confirms and
                                            // the device is online; otherwise an alert is shown.
                                            new HttpDeleteTalk().execute();
                                        } else {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.infor)
                                                    .setMessage(R.string.internet)
                                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                        }
                                                    })
                                                    .show();
                                        }

                                    }
                                }

                        ).setNegativeButton(R.string.cancel,

                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                });
                        ab.show();

                    }
                });

            } else if (item.getUserAdmin().equals("Y")) {
                holder.btnDel.setVisibility(View.GONE);
                holder.btnChat.setVisibility(View.GONE);

            } else {
                holder.btnDel.setVisibility(View.GONE);
                holder.btnChat.setVisibility(View.VISIBLE);

                if (item.getUserSex().equals("F")) {
                    holder.btnChat.setImageResource(R.drawable.talk_bal_woman);
                } else {
                    holder.btnChat.setImageResource(R.drawable.talk_bal_man);
                }

                // 대화 버튼 클릭시 메시지 보내기 창 표시
                holder.btnChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Login is rechecked on each tap instead of reading flagLogin. A user who
                        // is not logged in is offered ProfileActivity.
                        if (JBfunction.checkLogin(context)) {

                            String sendName = "";
                            if (item.getUserSex().equals("F")) {
                                // The HTML header passed to callTalkSendBox shows the name, sex
                                // label and age colored by sex, followed by the distance in Km.
                                sendName = "<font color='" + getResources().getColor(R.color.color_woman) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_woman) + "/" + item.getUserAge() + ")</font> "+item.getTalkDistance()+"Km";

                            } else {
                                sendName = "<font color='" + getResources().getColor(R.color.color_man) + "'>" + item.getUserName() + " (" + getResources().getString(R.string.str_man) + "/" + item.getUserAge() + ")</font> "+item.getTalkDistance()+"Km";
                            }

                            callTalkSendBox(sendName, item.getUserSno());

                        } else {
                            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
                            ab.setMessage(R.string.info_join_go);
                            ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // 프로필 설정 페이지로 넘어감.
                                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                          startActivity(intent);

                                        }
                                    }

                            ).setNegativeButton(R.string.cancel,

                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                            ab.show();

                        }
                    }
                });
            }

            holder.btnChat.setTag(item);
            holder.btnDel.setTag(item);

            // The profile thumbnail is loaded at 100x100, center-cropped, with a gray
            // BitmapBorderTrans; with no thumbnail the view is blanked and hidden.
            if (!item.getUserThum().equals("")) {
                Picasso.with(getActivity()).load(item.getUserThum()).resize(100, 100)
                        .centerCrop().transform(new BitmapBorderTrans(1, 16, Color.parseColor("#999999"))).into(holder.imgProfile);
                holder.imgProfile.setVisibility(View.VISIBLE);
            } else {
                holder.imgProfile.setImageResource(R.drawable.blank_dot);
                holder.imgProfile.setVisibility(View.GONE);
            }
            // When there is no full image, the listener is cleared so a recycled row does not open
            // the previous user's photo.
            if(!item.getUserImage().equals("")) {
                holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent pview = new Intent (context, PhotoViewAc.class);
                        pview.putExtra("image_url", item.getUserImage());
                        context.startActivity(pview);
                    }
                });
            } else {
                holder.imgProfile.setOnClickListener(null);
            }
            holder.imgProfile.setTag(item);

            return convertView;
        }

        /**
         * Holds view references found once per inflated row and reused through the row's tag.
         */
        private class ViewHolder {
            TextView txtName, txtWdate, txtMemo, txtNation, txtDistance, txtAge, txtAdTitle, txtAdMemo;
            ImageView imgFile, imgProfile, btnChat, btnDel, imgAD;
            LinearLayout  layTalk, layAD;
        }
    }
}
