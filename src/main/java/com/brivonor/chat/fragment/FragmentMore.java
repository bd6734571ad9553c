/*
 * Builds the "more" menu screen, whose rows open other activities, dialogs or web pages and whose
 * banner area shows a rotating advertisement. onCreate reads the login state once into flagLogin,
 * which gates settings, attendance check and customer center, while the other rows open without
 * login. onCreateView inflates the layout, stores the context and wires each row either to this
 * fragment's onClick or to its own anonymous listener. While the fragment is resumed a Timer runs
 * ADloader periodically to refill layAD and imgAD, and onPause cancels it. The attendance row
 * posts through HttpAttend and shows the server's answer in a dialog.
 */
package com.brivonor.chat.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.Tracker;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.CashInfo;
import com.brivonor.chat.activity.ConfigActivity;
import com.brivonor.chat.activity.CustomerCenter;
import com.brivonor.chat.activity.GifticonAc;
import com.brivonor.chat.activity.MobileInfo;
import com.brivonor.chat.activity.NoticeActivity;
import com.brivonor.chat.activity.PointAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.activity.TermsActivity;
import com.brivonor.chat.activity.WebContents;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows registered with this as listener are dispatched by view id in onClick; the cash, mobile and
 * redeem rows use anonymous listeners instead.
 */
public class FragmentMore extends Fragment implements
        View.OnClickListener {

    /**
     * One shared field, so it always holds the dialog shown by the most recent HttpAttend;
     * onPostExecute dismisses whatever it points to at that time.
     */
    private JBProgressDialog progressDialog;

    /**
     * Set only in onCreate; onResume doesn't re-check it, so a login that happens while this
     * fragment lives is not seen until the fragment is created again.
     */
    private Boolean flagLogin = false;
    Tracker t;
    private TimerTask myTask;
    private Timer timer;
    /**
     * Written by ADloader.onPostExecute and read by the banner's click listener at click time, so
     * a click always follows the most recently loaded banner.
     */
    private String ad_url;


    @Override
    public void onResume() {
        super.onResume();

        //1초 후부터 5초마다 광고를 다시 불러온다.
        myTask = new TimerTask() {
            @Override
            public void run() {

                // Runs on the Timer thread; when offline that tick is skipped and the next try
                // comes five seconds later.
                if (JBfunction.jbIsOnline(getActivity())) {
                    new ADloader().execute();
                }
            }
        };

        timer = new Timer();
        // First run after 1000 ms, then every 5000 ms: loads start at 1 s, 6 s, 11 s and so on
        // after resume.
        timer.schedule(myTask, 1000, 5000);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops future runs but lets a tick already in progress finish; nulling the
        // field makes a repeated onPause a no-op.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Assigned in onCreateView from getActivity and used by both background tasks, the dialogs and
     * loginPop.
     */
    public Context context;
    private LinearLayout layAD;
    private ImageView imgAD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //로그인 여부 확인
        if (JBfunction.checkLogin(getActivity())) {
            flagLogin = true;
        } else {
            flagLogin = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        // Must be set before any listener or task can run; ADloader starts only from onResume,
        // which comes after onCreateView.
        context = getActivity();

        LinearLayout layProfile = (LinearLayout) v.findViewById(R.id.layProfile);
        layProfile.setOnClickListener(this);

        //공지사항
        LinearLayout layNotice = (LinearLayout) v.findViewById(R.id.lay_notice);
        layNotice.setOnClickListener(this);

        //앱사용가이드
        LinearLayout layGuide = (LinearLayout) v.findViewById(R.id.lay_guide);
        layGuide.setOnClickListener(this);

        LinearLayout layPoint = (LinearLayout) v.findViewById(R.id.layPoint);
        layPoint.setOnClickListener(this);

        LinearLayout lay_attend = (LinearLayout) v.findViewById(R.id.lay_attend);
        lay_attend.setOnClickListener(this);

        LinearLayout lay_youth = (LinearLayout) v.findViewById(R.id.lay_youth);
        lay_youth.setOnClickListener(this);

        LinearLayout lay_terms = (LinearLayout) v.findViewById(R.id.lay_terms);
        lay_terms.setOnClickListener(this);

        LinearLayout lay_center = (LinearLayout) v.findViewById(R.id.lay_center);
        lay_center.setOnClickListener(this);

        LinearLayout layConfig = (LinearLayout) v.findViewById(R.id.layConfig);
        layConfig.setOnClickListener(this);

        RelativeLayout layFree = (RelativeLayout) v.findViewById(R.id.layFree);
        layFree.setOnClickListener(this);

        RelativeLayout layGifticon = (RelativeLayout) v.findViewById(R.id.layGifticon);
        layGifticon.setOnClickListener(this);

        LinearLayout layUsePoint = (LinearLayout) v.findViewById(R.id.layUsePoint);
        // The points-usage row is made visible only when the stored user_sex is exactly "F";
        // otherwise it keeps the visibility given in the layout.
        if (JBfunction.getMember(context, "user_sex").equals("F")) {
            layUsePoint.setVisibility(View.VISIBLE);
        }

        //현금교환
        TextView txtCash = (TextView) v.findViewById(R.id.txtCash);
        LinearLayout lay_cash = (LinearLayout) v.findViewById(R.id.lay_cash);
        lay_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as the layFree case in onClick: without Play services only an
                // information dialog appears and PointBill is not opened.
                if (!JBfunction.checkPlayService(context)) {

                    //google
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    // The confirm button's listener is empty, so pressing it just closes the
                    // dialog.
                    alert.setMessage(getString(R.string.info_google))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                } else {

                    Intent pointBillIntent = new Intent(getActivity(), PointBill.class);
                    startActivity(pointBillIntent);
                }
            }
        });

        //모바일
        LinearLayout layMobile = (LinearLayout) v.findViewById(R.id.layMobile);
        layMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mobileIntent = new Intent(getActivity(), MobileInfo.class);
                startActivity(mobileIntent);
            }
        });

        LinearLayout layRedeem = (LinearLayout) v.findViewById(R.id.layRedeem);
        layRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cashIntent = new Intent(getActivity(), CashInfo.class);
                startActivity(cashIntent);
            }
        });

        //광고
        layAD = (LinearLayout) v.findViewById(R.id.layAD);
        imgAD = (ImageView) v.findViewById(R.id.imgAD);

        return v;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Only ids registered with this reach the switch; any other id falls to default and does
        // nothing.
        switch (v.getId()) {

            case R.id.layPoint:
                Intent pointIntent = new Intent(getActivity(), PointAc.class);
                startActivity(pointIntent);
                break;

            case R.id.layProfile:
                Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(profileIntent);
                break;

            //환경설정
            case R.id.layConfig:

                // Settings need a login; otherwise loginPop is shown instead.
                if (flagLogin) {
                    Intent configIntent = new Intent(getActivity(), ConfigActivity.class);
                    startActivity(configIntent);
                } else {
                    loginPop();
                }
                break;

            //출석체크
            case R.id.lay_attend:

                // Two gates in order: login first, then connectivity; when offline no request is
                // sent and only the internet dialog appears.
                if (flagLogin) {
                    if (JBfunction.jbIsOnline(getActivity())) {
                        new HttpAttend().execute();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }

                } else {
                    loginPop();
                }

                break;

            //고객센터
            case R.id.lay_center:

                if (flagLogin) {
                    // Offers two actions: the positive button composes a support email, the
                    // neutral one opens CustomerCenter with mode "A".
                    new AlertDialog.Builder(context)
                            .setMessage(getString(R.string.customer_info))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String[] TO = {"help@mail.example"};

                                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                    emailIntent.setData(Uri.parse("mailto:"));
                                    emailIntent.setType("text/plain");
                                    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.customer_reg));
                                    // The body is the email_content format string with the
                                    // member's user_sno filled in, so each message carries the
                                    // sender's member number.
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.email_content), JBfunction.getMember(context, "user_sno")));

                                    // A chooser titled with email_app lets the user pick which app
                                    // sends the mail.
                                    startActivity(Intent.createChooser(emailIntent, getString(R.string.email_app)));
                                }
                            })
                            .setNeutralButton(R.string.customer_write, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    startActivity(new Intent(context, CustomerCenter.class).putExtra("mode", "A"));
                                }
                            })
                            .show();
                } else {
                    loginPop();
                }
                break;

            case R.id.lay_notice:
                intent = new Intent(getActivity(), NoticeActivity.class);
                // NoticeActivity receives bo_table "notice" as an extra.
                intent.putExtra("bo_table", "notice");
                startActivity(intent);
                break;

            //약관정책
            case R.id.lay_terms:
                Intent termsIntent = new Intent(getActivity(), TermsActivity.class);
                startActivity(termsIntent);

                break;

            //앱사용가이드
            case R.id.lay_guide:
                intent = new Intent(getActivity(), WebContents.class);
                // WebContents gets its title and page URL through the goTitle and goUrl extras.
                intent.putExtra("goTitle", getString(R.string.guide2));
                intent.putExtra("goUrl", "https://app.server.example/chat/web_g5_one.php?bo_table=terms&wr_id=4");
                startActivity(intent);
                break;

            case R.id.lay_youth:
                intent = new Intent(getActivity(), WebContents.class);
                intent.putExtra("goTitle", "Alert");
                intent.putExtra("goUrl", "https://app.server.example/chat/web_g5_one.php?bo_table=terms&wr_id=5");
                startActivity(intent);
                break;

            case R.id.layFree:

                // Same Play services gate as the cash row in onCreateView.
                if (!JBfunction.checkPlayService(context)) {

                    //google
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setMessage(getString(R.string.info_google))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                } else {
                    Intent pointBillIntent = new Intent(getActivity(), PointBill.class);
                    startActivity(pointBillIntent);
                }

                break;
            //기프티콘
            case R.id.layGifticon:
                Intent gifticonIntent = new Intent(getActivity(), GifticonAc.class);
                startActivity(gifticonIntent);
                break;

            default:
                break;
        }
    }

    // 로그인
    private void loginPop() {
        // Only informs the user; the confirm button closes the dialog without opening any login
        // screen.
        new AlertDialog.Builder(context)
                .setTitle(R.string.infor)
                .setMessage(getString(R.string.info_join))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }


    //출석체크
    private class HttpAttend extends AsyncTask<String, String, JSONObject> {

        /**
         * Filled in doInBackground and read in onPostExecute; if "success" can't be parsed,
         * success1 keeps its default 0 and the error dialog is shown.
         */
        private int success1;
        private String message1;

        protected void onPreExecute() {

            super.onPreExecute();
            // Shown before the request starts and dismissed in onPostExecute, whatever the result.
            progressDialog = JBProgressDialog.show(context, true);
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            // Sends the stored member user_uuid, while ADloader sends the id from
            // DeviceUuidFactory.
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_device", "A");

            JSONObject json = JBConn.httpRequest("https://app.server.example/chat/attend_check.php", params);

            if (json != null) {
                try {
                    success1 = json.getInt("success");
                    message1 = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The raw JSON is returned so onPostExecute can tell a failed request (null) from an
            // answer the server rejected.
            return json;
        }

        protected void onPostExecute(final JSONObject json) {

            if (progressDialog != null) progressDialog.dismiss();
            // the member left the tab: no strings or dialogs of it any more
            if (!isAdded()) return;

            if (json == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {
                // Only success 1 shows the server's message, rendered as HTML; any other value
                // shows the generic str_error text and ignores the message.
                if (success1 == 1) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(Html.fromHtml(message1))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(R.string.str_error)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        }
    }


    //광고
    private class ADloader extends AsyncTask<String, String, JSONObject> {

        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<String, String>();
            // The device id comes from DeviceUuidFactory on every tick rather than from the stored
            // member data.
            params.put("user_uuid", new DeviceUuidFactory(context).getDeviceUuid().toString());
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_device", "A");

            // A null result leaves the banner as it was, so after a failure the last shown
            // advertisement stays.
            return JBConn.httpRequest("https://app.server.example/chat/ad_banner.php", params);
        }

        protected void onPostExecute(final JSONObject json) {

            if (json != null) {
                try {
                    String ad_image = json.getString("ad_image");

                    // An empty ad_image changes nothing, so the previous image, colour, URL and
                    // listener remain.
                    if (!ad_image.equals("")) {
                        // ad_url is updated before ad_backcolor is read; if that read throws, the
                        // new URL is kept while image and colour stay old.
                        ad_url = json.getString("ad_url");
                        String ad_backcolor = json.getString("ad_backcolor");
                        JBfunction.setBackgroundColor(layAD, ad_backcolor);

                        // Glide loads the image asynchronously into imgAD, tied to context.
                        Glide.with(context).load(ad_image).into(imgAD);
                        //광고를 클릭하면 이동한다.
                        layAD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // contains, not startsWith, is used, so a scheme anywhere in the
                                // string makes it be treated as a URL.
                                if (ad_url.contains("market://") ||
                                        ad_url.contains("http://") ||
                                        ad_url.contains("https://")) {

                                    // The member number is appended with "&", for example "x?a=1"
                                    // becomes "x?a=1&usno=42" when user_sno is 42.
                                    String url = ad_url + "&usno=" + JBfunction.getMember(context, "user_sno");

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(browserIntent);

                                } else {
                                    //URL이 아니면 액티비티 클래스 이름으로 보고 실행한다.
                                    try {
                                        // Any other value is taken as a class name, loaded and
                                        // started through an explicit Intent; any exception along
                                        // the way is only printed and nothing opens.
                                        Class testClass = Class.forName(ad_url);

                                        Intent intent = new Intent(context, testClass);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

}
