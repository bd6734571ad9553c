/*
 * Runs the member-browsing screen. Three tabs choose which members to show (all, women or men), a
 * spinner chooses the sort order, and an image button switches between a grid child fragment and a
 * list child fragment. Every change updates umode, uorder, view_grid or mCurrentFragmentIndex,
 * saves them to the "chat_order" preferences and calls fragmentReplace. fragmentReplace builds a
 * fresh child fragment that carries the mode and the order as arguments. When the view is created,
 * the screen restores those preferences, picks a starting tab, reports the location through
 * HttpGPS and asks for a top notice through HttpNotice. While the screen is resumed, a timer polls
 * for an ad banner through ADloader.
 */
package com.brivonor.chat.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.WebContents;
import com.brivonor.chat.util.GpsInfo;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUser extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private LinearLayout layNotice;
    private TextView txtNotice;
    private Button bt_fragment_0, bt_fragment_1, bt_fragment_2;
    private ImageButton imgView;

    private Timer timer;
    private TimerTask myTask;

    /**
     * HttpNotice writes these notice fields in the background and reads them back in its
     * onPostExecute. json stays null until a notice request returns an object, and onPostExecute
     * treats a null json as a failed connection.
     */
    private int success;
    private String message;
    private String backColor;
    private String linkUrl;
    private String title;
    private JSONObject json = null;
    private Boolean viewOk = false;

    private GpsInfo gps;
    private double latitude;
    private double longitude;

    /**
     * These hold the coordinates as text. They are filled once in onCreateView and become "0.0"
     * when GpsInfo has no location. HttpGPS sends them exactly as stored.
     */
    private String user_lat = "", user_lng="";
    /**
     * umode is "A", "F" or "M" and pairs with tab FRAGMENT_0, FRAGMENT_1 or FRAGMENT_2. It is
     * saved as "user_view", and uorder is saved as "user_order".
     */
    private String umode = "";
    private String uorder = "";
    /**
     * The spinner handler and the grid toggle use this index to rebuild the same tab with a new
     * order or a new layout.
     */
    public int mCurrentFragmentIndex;
    /**
     * "Y" selects the grid child, FragmentUserThum. Any other value, including the empty default,
     * selects FragmentUserList.
     */
    public String view_grid = "";

    public final int FRAGMENT_0 = 0;
    public final int FRAGMENT_1 = 1;
    public final int FRAGMENT_2 = 2;

    public FragmentActivity activity;
    public Context context;

    private LinearLayout layAD;
    private ImageView imgAD;
    /**
     * The latest ADloader response overwrites this field. The banner's click listener reads it
     * only at click time, so a newer banner changes where an earlier listener goes.
     */
    private String ad_url;

    @Override
    public void onResume() {
        super.onResume();
        // A new task and a new timer are made on every resume because onPause cancels and drops
        // the old timer, and a cancelled Timer cannot be scheduled again. The first run comes
        // after one second and then one every eight seconds. A run loads an ad only when
        // jbIsOnline returns true.
        myTask = new TimerTask() {
            @Override
            public void run() {
                if(JBfunction.jbIsOnline(getActivity())) {
                    new ADloader().execute();
                }
            }
        };
        timer = new Timer();
        timer.schedule(myTask, 1000, 8000);
    }

    @Override
    public void onPause() {
        // Cancelling here stops the ad polling while the screen is not in front. Setting the field
        // to null lets a second pause pass without a second cancel.
        if(timer!=null){
            timer.cancel();
            timer=null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView sets context again, together with activity, each time the view is rebuilt.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user, container, false);

        activity = getActivity();
        context = getActivity();

        layNotice = (LinearLayout) v.findViewById(R.id.layNotice);
        txtNotice = (TextView) v.findViewById(R.id.txtNotice);

        layAD = (LinearLayout) v.findViewById(R.id.layAD);
        imgAD = (ImageView) v.findViewById(R.id.imgAD);

        imgView = (ImageButton) v.findViewById(R.id.imgView);
        // Each press flips view_grid and updates the icon. It then saves the value and rebuilds
        // the current tab, so the same members appear in the other layout.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // 보기모드 체크
                if (view_grid.equals("Y")) {
                    view_grid = "";
                } else {
                    view_grid = "Y";
                }
                UIupdate();
                SharedPreferences firstPref = getActivity().getSharedPreferences("chat_order", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = firstPref.edit();
                editor.putString("view_grid", view_grid);
                editor.commit();

                fragmentReplace(mCurrentFragmentIndex);
            }
        });

        // The stored order is the spinner's display text itself, because the spinner items are the
        // same localized strings. An empty stored order is replaced just below.
        SharedPreferences firstPref = getActivity().getSharedPreferences("chat_order", android.content.Context.MODE_PRIVATE);
        view_grid = firstPref.getString("view_grid", "");
        umode = firstPref.getString("user_view", "");
        uorder = firstPref.getString("user_order", getString(R.string.order_distance));

        UIupdate();

        Spinner spinner = (Spinner) v.findViewById(R.id.spinner);
        // The listener is attached before the adapter, so Android's usual first selection after
        // layout reaches onItemSelected. That call saves the order again and builds the child
        // fragment once more.
        spinner.setOnItemSelectedListener(this);

        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        categories.add(getString(R.string.order_distance));
        categories.add(getString(R.string.order_time));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.jb_simple_spinner_item, categories);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.jb_simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);
        JBfunction.selectValue(spinner, uorder);

        bt_fragment_0 = (Button) v.findViewById(R.id.tab0);
        bt_fragment_0.setOnClickListener(this);

        bt_fragment_1 = (Button) v.findViewById(R.id.tab1);
        bt_fragment_1.setOnClickListener(this);

        bt_fragment_2 = (Button) v.findViewById(R.id.tab2);
        bt_fragment_2.setOnClickListener(this);

        // 보기 모드 (남자 or 여자)
        if(umode.equals("")) {
            if(JBfunction.getMember(context, "user_sex").equals("M")) {
                umode = "F";
                mCurrentFragmentIndex = FRAGMENT_1;
            } else if(JBfunction.getMember(context, "user_sex").equals("F")) {
                umode = "M";
                mCurrentFragmentIndex = FRAGMENT_2;
            } else {
                umode = "A";
                mCurrentFragmentIndex = FRAGMENT_0;
            }
        } else {
            if (umode.equals("M")) {
                mCurrentFragmentIndex = FRAGMENT_2;
            } else if (umode.equals("F")) {
                mCurrentFragmentIndex = FRAGMENT_1;
            } else {
                mCurrentFragmentIndex = FRAGMENT_0;
            }
        }
        // uorder was read with order_distance as its default, so this branch only runs when an
        // empty string was stored.
        if(uorder.equals("")) uorder = getString(R.string.order_distance); // 보기기 순서

        // 회원 GPS 체크
        gps = new GpsInfo(getActivity());

        // Without a location, 0.0 is kept for both values, and HttpGPS still sends them as "0.0".
        if(gps.isGetLocation()) {
            latitude = gps.getLatitude(); // 위도
            longitude = gps.getLongitude(); // 경도
        } else {
            latitude = 0.0; // 위도
            longitude = 0.0; // 경도
        }
        user_lat = String.valueOf(latitude);
        user_lng = String.valueOf(longitude);

        // HttpGPS reads user_lat and user_lng in the background, so it starts only after those
        // fields are set.
        if(JBfunction.jbIsOnline(getActivity())) {
            new HttpGPS().execute();
        }

        // The tab buttons must already be found at this point, because getFragment marks one of
        // them as selected.
        fragmentReplace(mCurrentFragmentIndex);

        // 상단공지사항만 체크하기 OK
        if(JBfunction.jbIsOnline(getActivity())) {
            new HttpNotice().execute();
        }

        return v;
    }
    /**
     * Builds a brand-new child every time and puts it in place of whatever ll_fragment333 holds.
     * The tag joins "tName888" and the index, so tab 1 gets "tName8881". commitAllowingStateLoss
     * lets a late callback commit even after the state is saved, but that change is then lost if
     * the state is restored.
     */
    public void fragmentReplace(int reqNewFragmentIndex) {
        Fragment newFragment = null;
        newFragment = getFragment(reqNewFragmentIndex);

        // replace fragment
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        String tname = "tName888" + Integer.toString(reqNewFragmentIndex);
        transaction.replace(R.id.ll_fragment333, newFragment, tname);

        // Commit the transaction
        transaction.commitAllowingStateLoss();

    }

    /**
     * Marks the tab button for the index as selected. An index outside 0 to 2 only logs and leaves
     * the buttons as they are. The child type still follows view_grid, and the arguments still
     * carry the current umode and uorder.
     */
    private Fragment getFragment(int idx) {
        Fragment newFragment = null;
        switch (idx) {
            case FRAGMENT_0:
                bt_fragment_0.setSelected(true);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(false);
                break;
            case FRAGMENT_1:
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(true);
                bt_fragment_2.setSelected(false);
                break;
            case FRAGMENT_2:
                bt_fragment_0.setSelected(false);
                bt_fragment_1.setSelected(false);
                bt_fragment_2.setSelected(true);
                break;
            default:
                JBlog.d("Unhandle case");
                break;
        }
        if(view_grid.equals("Y")) {
            newFragment = new FragmentUserThum();
        } else {
            newFragment = new FragmentUserList();
        }
        Bundle args = new Bundle();

        args.putString("view_mode", umode);
        args.putString("view_order", uorder);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Each tab sets its mode and index before rebuilding. The save below runs for every click,
     * even an unmatched id, and then writes the unchanged values back.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab0:
                umode = "A";
                mCurrentFragmentIndex = FRAGMENT_0;
                fragmentReplace(mCurrentFragmentIndex);
                break;
            case R.id.tab1:
                umode = "F";
                mCurrentFragmentIndex = FRAGMENT_1;
                fragmentReplace(mCurrentFragmentIndex);
                break;
            case R.id.tab2:
                umode = "M";
                mCurrentFragmentIndex = FRAGMENT_2;
                fragmentReplace(mCurrentFragmentIndex);
                break;
            default:
                break;
        }
        // 저장하기
        SharedPreferences firstPref = getActivity().getSharedPreferences("chat_order", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = firstPref.edit();
        editor.putString("user_view", umode);
        editor.putString("user_order", uorder);
        editor.commit();
    }

    /**
     * Keeps the toggle icon in step with view_grid. It runs before the first child is built and
     * again after each toggle.
     */
    private void UIupdate() {
        if (view_grid.equals("Y")) {
            imgView.setImageResource(R.drawable.ic_view_module_white_24dp);
        } else {
            imgView.setImageResource(R.drawable.ic_view_list_white_24dp);
        }
    }

    //-- 스피너 모드 --
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        JBlog.e("onItemSelected");

        // The display text becomes uorder, and it is passed to the child as "view_order" when the
        // current tab is rebuilt.
        String item = parent.getItemAtPosition(position).toString();
        uorder = item;

        SharedPreferences firstPref = getActivity().getSharedPreferences("chat_order", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = firstPref.edit();
        editor.putString("user_order", item);
        editor.commit();

        fragmentReplace(mCurrentFragmentIndex);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * 광고 게시판 가져오기 처리
     */
    private class ADloader extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends the member number, the member uuid and the device code "A". Whatever httpRequest
         * returns goes on to onPostExecute, where a null result is ignored.
         */
        protected JSONObject doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_device", "A");

            return JBConn.httpRequest("https://app.chatservice.example/chat/ad_banner.php" , params);
        }

        // 광고 정보를 받아 배너에 표시
        @Override
        protected void onPostExecute(JSONObject json) {
            // A null result or an empty ad_image keeps the previous banner and its listener. A
            // missing key throws JSONException, which is swallowed and has the same effect.
            if(json != null) {
                try{
                    String ad_image = json.getString("ad_image");
                    if(!ad_image.equals("")) {
                        ad_url = json.getString("ad_url");
                        String ad_backcolor = json.getString("ad_backcolor");

                        JBfunction.setBackgroundColor(layAD, ad_backcolor);

                        Glide.with(context).load(ad_image).into(imgAD);

                        layAD.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // A link with a market or web scheme opens through ACTION_VIEW
                                // with the member number added. For example, a link ending in
                                // "?id=7" becomes "?id=7&usno=" followed by the member's user_sno.
                                if(ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {

                                    // 광고 클릭시 처리
                                    String url = ad_url + "&usno=" + JBfunction.getMember(context, "user_sno");

                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    context.startActivity(browserIntent);
                                } else {
                                    try {
                                        Class<?> testClass = Class.forName(ad_url);
                                        Intent intent = new Intent(context, testClass);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    }
                } catch (JSONException e) { }
            }
        }
    };

    /**
     * HttpNotice 라는 이름의 AsyncTask 를 상속받는 클래스 생성
     */
    private class HttpNotice extends AsyncTask<String, String, String> {

        // doInBackground 실행전 설정
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 실행부분
        protected String doInBackground(String... args) {
            // Sends the same member fields as the ad request, plus user_sex.
            HashMap<String, String> params = new HashMap<String, String>();
            //check notice
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_sex", JBfunction.getMember(context, "user_sex"));
            params.put("user_device", "A");

            // The result goes into the shared json field, not a local, so that onPostExecute can
            // tell a failed request from a successful one.
            json = JBConn.httpRequest("https://app.chatservice.example/chat/user_notice.php" , params);
            if(json != null) {
                try {
                    // The fields are read in order, and a missing key stops the reading. For
                    // example, if "viewOk" is missing, success, message, backColor and linkUrl are
                    // updated, but viewOk stays false and no notice is shown.
                    success = json.getInt("success");
                    message = json.getString("message");
                    backColor = json.getString("backColor");
                    linkUrl = json.getString("linkUrl");
                    viewOk = json.getBoolean("viewOk");
                    title = json.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        // doInBackground 로직이 수행되면 받은 값을 설정하거나 다른 작업을 계속 진행
        @Override
        protected void onPostExecute(String result) {
            // the member left the tab: no strings or views of it any more
            if (!isAdded()) return;
            // Only a null response produces the connection toast. A response that failed to parse
            // falls through to the viewOk check.
            if (json == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
            } else {
                // 상단 공지사항보기
                if (viewOk) {
                    //노티 처리
                    layNotice.setVisibility(View.VISIBLE);

                    JBfunction.setBackgroundColor(layNotice, backColor);
                    // message is read as HTML markup, not plain text.
                    txtNotice.setText(Html.fromHtml(message));
                    // An empty linkUrl leaves the notice with no click action. Web links are
                    // tested before market links, so a web link opens in WebContents with the
                    // notice title.
                    if (!linkUrl.equals("")) {
                        layNotice.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
                                    Intent intent = new Intent(getActivity(), WebContents.class);
                                    intent.putExtra("goTitle", title);
                                    intent.putExtra("goUrl", linkUrl);
                                    startActivity(intent);
                                } else if (linkUrl.contains("market://")) {
                                    // 플레이스토어 연결
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(linkUrl));
                                    startActivity(intent);
                                } else {
                                    try {
                                        Class<?> testClass = Class.forName(linkUrl);
                                        Intent intent = new Intent(context, testClass);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * HttpGPS 라는 이름의 AsyncTask 를 상속받는 클래스 생성
     */
    private class HttpGPS extends AsyncTask<String, String, String> {

        // doInBackground 실행전 설정
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 실행부분
        protected String doInBackground(String... args) {
            // The coordinates sent here are the text values fixed in onCreateView, which are "0.0"
            // when no location was available.
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("user_lat", user_lat);
            params.put("user_lng", user_lng);

            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_device", "A");

            JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/gps_update.php" , params);

            if(json != null) {
                try {
                    int o_success = json.getInt("success");
                    // The outcome is only logged. Neither a success nor a failure changes the
                    // screen, and onPostExecute does nothing.
                    if(o_success == 1) {
                        //gps update
                        JBlog.i("GPS DB update ------------ " + user_lat + " / " + user_lng);
                    } else {
                        //gps update fail
                        JBlog.i("GPS DB update 실패!!!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(String result) {
        }
    }
}
