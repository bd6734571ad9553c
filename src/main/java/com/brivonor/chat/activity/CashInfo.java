/*
 * Screen listing the user's cash-out records with paged loading and pull-to-refresh. Each onResume
 * or swipe calls refresh, which starts from page 0 with a new empty list and adapter, then runs
 * HttpInfo. Reaching the bottom of the list runs further HttpInfo loads. Each load increments
 * page, posts it with the user values, and in onPostExecute appends the rows, shows the info text,
 * and stores the point total. On the last page it removes the scroll listener. loadingMore stops
 * another scroll load from starting while one is pending, and the agree checkbox must be ticked
 * before CashFormGlobal opens.
 */
package com.brivonor.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashInfo extends PinLockActivity implements SwipeRefreshLayout.OnRefreshListener {

    public Context context;
    // Json
    private JSONObject json;
    private int success;
    private String message;
    /**
     * init replaces this list on every refresh; the adapter and each HttpInfo keep the list that
     * was current when they were created.
     */
    private List<CashItem> CashList;
    private String cash_info;

    /**
     * Set from the reply; 1 means the last page, after which loading on scroll is switched off.
     */
    private int pageEnd;//변수선언
    /**
     * Number of the last page requested: 0 after init, raised before each request and lowered
     * again when a request returns nothing.
     */
    private int page; //변수선언
    private CashAdapter listAdapter; //어뎁터

    /**
     * Taken from the reply's point_all and saved as user_point.
     */
    private int allPoint = 0;
    Tracker t;

    private LinearLayout layList;
    private LinearLayout layInfo;
    private LinearLayout layLogin;
    private TextView txtInfo;
    private TextView txtPoint;
    private TextView txtPoint2;
    private CheckBox togNever;
    private Button btnSave;

    private ListView listView; //리스트뷰
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is true only while this screen is between onResume and onPause.
        MainActivity.another = true;
        // Reloads from the first page each time the screen returns, e.g. after coming back from
        // CashFormGlobal.
        refresh();
    }

    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_info);

        /**
         * all page Title
         */
        TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
        txt_page_title.setText(R.string.title_cash);


        /**
         * Back button
         */
        RelativeLayout layBack = (RelativeLayout)findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        context = this;

        layList = (LinearLayout)findViewById(R.id.lay_list);
        layInfo = (LinearLayout)findViewById(R.id.lay_info);
        layLogin = (LinearLayout)findViewById(R.id.lay_login);

        /* 안내영역 */
        txtInfo = (TextView)findViewById(R.id.txtInfo);

        /* 동의하기 */
        togNever = (CheckBox)findViewById(R.id.tog_never);
        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The form opens only with the box ticked; otherwise a notice is shown and its
                // button moves focus to the checkbox.
                if(!togNever.isChecked()){
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_agree_not)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    togNever.requestFocus();
                                }
                            }).show();
                }else{
                    Intent intent = new Intent(CashInfo.this, CashFormGlobal.class);
                    startActivity(intent);
                }
            }
        });

        listView = (ListView)findViewById(R.id.list);


        mSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void refresh(){
        // init must run first so that the request asks for page 1 and its rows go into an empty
        // list.
        init();

        if(JBfunction.jbIsOnline(this)) { // 네트워크 상태 확인
            new HttpInfo().execute();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.infor)
                    .setMessage(R.string.internet)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Set in onScroll before a load starts and cleared in every onPostExecute; scroll events are
     * ignored while it is true.
     */
    boolean loadingMore = false;

    /**
     * A new list and adapter replace the old ones rather than clearing them, and the scroll
     * listener is set again, undoing its removal on a last page.
     */
    private void init(){
        page = 0; // listView paging

        // List 생성
        CashList = new ArrayList<CashItem>();
        listAdapter = new CashAdapter(this, CashList);
        listView.setAdapter(listAdapter);

        // Listview scroll listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // E.g. first 8 and visible 12 give 20; if the list holds 20 rows, the bottom is
                // showing. firstVisibleItem > 0 means the list must have been scrolled, so a list
                // that fits on one screen never loads more.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is loadingMore not running
                if(firstVisibleItem > 0 && (lastInScreen == totalItemCount) && !loadingMore) {

                    loadingMore = true;
                    // 네트워크 상태 확인
                    if(JBfunction.jbIsOnline(CashInfo.this)) {
                        new HttpInfo().execute();
                    } else {
                        loadingMore = false; // nothing was asked for
                        new AlertDialog.Builder(CashInfo.this)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                    }
                }
            }
        });
    }


    @Override
    public void onRefresh() {
        refresh();
    }


    /**
     * Rows are recycled: a new row is inflated only when no convertView is given, and its views
     * are kept in a ViewHolder stored as the tag.
     */
    private class CashAdapter extends BaseAdapter {
        private Activity activity;
        private List<CashItem> pItems;
        private LayoutInflater inflater;

        public CashAdapter(Activity activity, List<CashItem> pItems){
            this.activity = activity;
            this.pItems = pItems;
        }

        @Override
        public int getCount() {
            return pItems.size();
        }

        @Override
        public Object getItem(int location) {
            return pItems.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_cash, null);

                holder = new ViewHolder();
                holder.txtOut = (TextView) convertView.findViewById(R.id.txtOut);
                holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CashItem item = CashList.get(position);

            //// user_cash

            // 차감일
            holder.txtWdate.setText(item.getCashWdate());

            // 차감금
            holder.txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(item.getCashPoint()) + " " + getResources().getString(R.string.str_won));

            // 이름
            if(item.getUserName().equals("null")) {
                // org.json's getString turns a JSON null into the text "null", so such a name is
                // shown as blank.
                holder.txtName.setText("");
            } else {
                holder.txtName.setText(item.getUserName());
            }

            // 사유
            holder.txtOut.setText(Html.fromHtml(item.getCashOut()));

            return convertView;
        }

        private class ViewHolder {
            TextView txtWdate, txtOut, txtName, txtPoint;
        }
    }


    // list item points
    private class CashItem {

        private int cash_point;    // 포인트
        private String cash_out;   // 환전사유
        private String cash_wdate; // 신청날짜
        private String cash_adate; // 승인날짜
        private String user_name;  // 회원이름


        public CashItem() {
        }

        public String getUserName() {
            return this.user_name;
        }

        public void setUserName(String user_name) {
            this.user_name = user_name;
        }

        public String getCashOut() {
            return this.cash_out;
        }

        public void setCashOut(String cash_out) {
            this.cash_out = cash_out;
        }

        public String getCashWdate() {
            return this.cash_wdate;
        }

        public void setCashWdate(String cash_wdate) {
            this.cash_wdate = cash_wdate;
        }

        public String getCashAdate() {
            return this.cash_adate;
        }

        public void setCashAdate(String cash_adate) {
            this.cash_adate = cash_adate;
        }

        public int getCashPoint() {
            return this.cash_point;
        }

        public void setCashPoint(int cash_point) {
            this.cash_point = cash_point;
        }
    }


    /**
     * One task per request: onPreExecute shows a progress dialog, doInBackground fetches a page,
     * and onPostExecute appends the rows on the UI thread.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        private JBProgressDialog progressDialog; // this task's own
        // each load adds to the list it was started for
        private List<CashItem> CashList = CashInfo.this.CashList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            progressDialog = JBProgressDialog.show(CashInfo.this, true);
        }

        protected String doInBackground(String... args) {
            // update Page
            page = page + 1;

            // building the argument
            HashMap<String, String> params = new HashMap<String, String>();
            // page has just been raised, so the first load after init sends 1 and the next scroll
            // load sends 2.
            params.put("page", Integer.toString(page));
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", new DeviceUuidFactory(context).getDeviceUuid().toString());
            params.put("user_device", "A");
            // getting JSON Object
            json = JBConn.httpRequest("https://app.chatserver.example/chat/cash_intro.php", params);

            // Parsing json
            if(json != null){
                // A missing key stops parsing; success then keeps its previous value, and pageEnd
                // can keep a value from an earlier page.
                try{
                    success = json.getInt("success");
                    message =  json.getString("message");
                    pageEnd =  json.getInt("pageEnd");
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
            // dismiss the dialog once done
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            loadingMore = false; // reset the value, whatever the reply
            // Stops the swipe spinner whether or not the load came from a pull.
            mSwipeLayout.setRefreshing(false);

            if(json == null) {
                JBfunction.Toast(CashInfo.this, getString(R.string.internet_nogood));
                page = page - 1; // asked again next time
            } else {
                // Only success 1 fills the screen; any other value shows the server message, and
                // its button closes the screen.
                if(success == 1){

                    //// Info

                    try {
                        // cash_info is HTML; if it is missing only the info text is skipped, and
                        // the rows below are still read.
                        cash_info = json.getString("cash_info");
                        txtInfo.setText(Html.fromHtml(cash_info));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //// user_cash

                    try {
                        // Rows are appended in reply order; a bad row throws, leaving the rows
                        // added before it in the list and showing layInfo instead of hiding it.
                        JSONArray feedArray = json.getJSONArray("data_list"); // Getting JSON Array
                        for(int i = 0; i < feedArray.length(); i++){
                            JSONObject feedObj = (JSONObject) feedArray.get(i);

                            CashItem pt = new CashItem();

                            // 포인트
                            pt.setCashPoint(feedObj.getInt("cash_point"));

                            // 사유
                            pt.setCashOut(feedObj.getString("cash_out"));

                            // 차감일
                            pt.setCashWdate(feedObj.getString("cash_wdate"));

                            // 승인일
                            pt.setCashAdate(feedObj.getString("cash_adate"));

                            // 이름
                            pt.setUserName(feedObj.getString("user_name"));

                            CashList.add(pt);
                        }


                        // layInfo is hidden only when every row and point_all parse.
                        layInfo.setVisibility(View.GONE);
                        listAdapter.notifyDataSetChanged();
                        // Removing the listener stops further page loads until refresh runs init
                        // and installs it again.
                        if(pageEnd == 1) listView.setOnScrollListener(null); // LOAD Last Page OFF
                        // 보유금액
                        allPoint = json.getInt("point_all");
                        // The total is saved for other screens to read as user_point.
                        JBfunction.setMemberInt(context, "user_point", allPoint);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        layInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    new AlertDialog.Builder(CashInfo.this)
                            .setTitle(R.string.infor)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
                }
            }
        }
    }
}
