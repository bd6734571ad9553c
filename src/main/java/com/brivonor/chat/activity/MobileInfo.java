/*
 * Shows a paged list of cash entries with a point total and an HTML info text fetched from the
 * server, and opens MobileForm once the agree box is checked. Every onResume and every swipe
 * refresh calls refresh, which runs init to reset the page counter, list and adapter and then
 * starts an HttpInfo task. Scrolling to the end of the list starts further HttpInfo tasks for
 * later pages. HttpInfo increments page on its worker thread and stores the reply in the shared
 * json, success, message and pageEnd fields. Its onPostExecute then appends CashItem rows to the
 * list and notifies the adapter, and CashAdapter binds each CashItem to a row_cash view.
 */
package com.brivonor.chat.activity;

import android.annotation.SuppressLint;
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

/**
 * Implements OnRefreshListener so a swipe-down on swipe_container calls onRefresh, which reloads
 * from page one.
 */
public class MobileInfo extends PinLockActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate, before the first onResume refresh. HttpInfo reads it on its worker thread
     * for the member setting and the device id.
     */
    public Context context;

    private LinearLayout layLogin;

    /**
     * Holds the point_all value from the last successful reply, which is also saved as the member
     * setting user_point.
     */
    private int allPoint = 0;

    /**
     * Written by HttpInfo's doInBackground and read in its onPostExecute; all tasks share these
     * fields, so they hold the values of the latest reply.
     */
    private int success;
    private JSONObject json;
    private String message;

    /**
     * page counts the pages requested so far and init resets it to 0; pageEnd is 1 when the server
     * reports the last page, which removes the scroll listener.
     */
    private int page, pageEnd;

    private TextView txtInfo, txtPoint;
    private String cash_info;

    private Button btnSave;

    /**
     * Set when scrolling starts a page load and cleared when that load ends or can't start, so
     * scrolling can't start overlapping loads.
     */
    boolean loadingMore = false;

    /**
     * init replaces this with a new empty list; each HttpInfo keeps the list that was current when
     * the task was created.
     */
    private List<CashItem> CashList;
    private CashAdapter listAdapter;

    private ListView listView;
    private SwipeRefreshLayout mSwipeLayout;

    private LinearLayout layList, layInfo;

    /**
     * btnSave opens MobileForm only while this box is checked.
     */
    private CheckBox togNever;

    Tracker t;

    private TextView txtPoint2;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the flag held in MainActivity while this screen is in front; onPause clears it.
        MainActivity.another = true;
        // Reloads from page one on every resume, including the first one after onCreate, so
        // returning from MobileForm shows fresh data.
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mobile_info);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_mobile);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;

        layList = (LinearLayout) findViewById(R.id.lay_list);
        layInfo = (LinearLayout) findViewById(R.id.lay_info);
        layLogin = (LinearLayout) findViewById(R.id.lay_login);

        txtInfo = (TextView) findViewById(R.id.txtInfo);
        togNever = (CheckBox) findViewById(R.id.tog_never);//agree check box
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the agree box unchecked, a dialog explains why, and its confirm button
                // moves focus to the box instead of opening MobileForm.
                if(!togNever.isChecked()) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.str_agree_not)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            togNever.requestFocus();
                                        }
                                    }).show();

                }else {
                    Intent intent = new Intent(MobileInfo.this, MobileForm.class);
                    startActivity(intent);
                }
            }
        });
        listView = (ListView) findViewById(R.id.list);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {}
        });
    }

    /**
     * init runs before the online check, so the list is emptied even when offline. Offline, the
     * dialog can't be cancelled and its confirm button closes the screen.
     */
    private void refresh() {
        init();
        if (JBfunction.jbIsOnline(MobileInfo.this)) {
            new HttpInfo().execute();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.infor)
                    .setMessage(R.string.internet).setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
        }
    }

    /**
     * Gives each refresh a new list, adapter and scroll listener, so rows from earlier pages are
     * dropped and a listener removed at pageEnd is installed again.
     */
    private void init() {
        page = 0;

        CashList = new ArrayList<>();
        listAdapter = new CashAdapter(this, CashList);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: with 15 rows and rows 5 to 14 on screen, 5 plus 10 gives 15, which
                // equals totalItemCount, so the next page loads. The firstVisibleItem > 0 test
                // keeps a list still showing its first row, such as a short first page, from
                // loading on its own.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // load the next page once the end of the list is visible
                if ((firstVisibleItem > 0) && (lastInScreen == totalItemCount)) {
                    if (!(loadingMore)) {
                        loadingMore = true;
                        if (JBfunction.jbIsOnline(MobileInfo.this)) {
                            new HttpInfo().execute();
                        } else {
                            // Cleared here because no task will run to clear it; unlike the dialog
                            // in refresh, this one only closes.
                            loadingMore = false;
                            new AlertDialog.Builder(MobileInfo.this)
                                    .setTitle(R.string.infor)
                                    .setMessage(R.string.internet)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                            }
                                    ).show();
                        }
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
     * One page load: shows a progress dialog, requests the page on a worker thread, then builds
     * rows on the UI thread.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        // this task's own dialog, so a later load can't take the one this one dismisses
        private JBProgressDialog progressDialog;
        // each load adds to the list it was started for
        private List<CashItem> CashList = MobileInfo.this.CashList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = JBProgressDialog.show(MobileInfo.this, true);
        }

        protected String doInBackground(String... args) {
            // Incremented on the worker thread before the request; a failed request steps it back.
            page = page + 1;
            HashMap<String, String> params = new HashMap<>();

            params.put("page", Integer.toString(page));
            // The server receives the page number, the member's user_sno setting, the device UUID
            // and the fixed device code A.
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            DeviceUuidFactory uf = new DeviceUuidFactory(context);
            params.put("user_uuid", uf.getDeviceUuid().toString());
            params.put("user_device", "A");

            json = JBConn.httpRequest("https://app.messenger.example/chat/mobile_intro.php", params);
            // Reply fields are read here on the worker thread. A missing key prints the stack
            // trace and leaves that field and the ones after it at their earlier values. The task
            // result is null in both branches, so onPostExecute works from the shared fields.
            if (json != null) {
                try {
                    success = json.getInt("success");
                    message = json.getString("message");
                    pageEnd = json.getInt("pageEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return null;

            }
        }

        @SuppressLint("InflateParams")
        protected void onPostExecute(String file_url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Whatever the reply, the load has ended: scrolling may load again and the swipe
            // indicator stops.
            loadingMore = false;
            mSwipeLayout.setRefreshing(false);

            if (json == null) {
                // no response from the server
                JBfunction.Toast(MobileInfo.this,getString(R.string.internet_nogood));
                // Example: a failed request for page 3 leaves page at 2, so the next scroll asks
                // for page 3 again.
                page = page - 1;
            } else {
                if (success == 1) { // request succeeded
                    try {
                        // cash_info is HTML shown in txtInfo; its own try lets the list still load
                        // when the key is missing.
                        cash_info = json.getString("cash_info");
                        txtInfo.setText(Html.fromHtml(cash_info));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Rows go into the list this task captured. Any missing key, including
                        // point_all, which is read after the loop, lands in the catch; rows added
                        // before it stay in the list and layInfo is shown.
                        JSONArray feedArray = json.getJSONArray("data_list");
                        for (int i = 0; i < feedArray.length(); i++) {
                            JSONObject feedObj = (JSONObject) feedArray.get(i);

                            CashItem pt = new CashItem();
                            pt.setCashPoint(feedObj.getInt("cash_point"));
                            pt.setCashOut(feedObj.getString("cash_out"));
                            pt.setCashWdate(feedObj.getString("cash_wdate"));
                            pt.setCashAdate(feedObj.getString("cash_adate"));
                            pt.setUserName(feedObj.getString("user_name"));

                            CashList.add(pt);
                        }
                        // layInfo is hidden once the page parses, even when data_list is empty.
                        layInfo.setVisibility(View.GONE);
                        listAdapter.notifyDataSetChanged();
                        // After the last page the scroll listener is removed, so no later page is
                        // requested until init installs it again.
                        if (pageEnd == 1) {
                            listView.setOnScrollListener(null);
                        }
                        allPoint = json.getInt("point_all");
                        JBfunction.setMemberInt(context, "user_point",
                                allPoint);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        layInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    // When success is not 1, the server's message is shown and confirming closes
                    // the screen.
                    new AlertDialog.Builder(MobileInfo.this)
                            .setTitle(R.string.infor)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    }
                            ).show();
                }
            }

        }
    }


    /**
     * Counts and returns items from pItems, the list that init passes in.
     */
    private class CashAdapter extends BaseAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private List<CashItem> pItems;

        CashAdapter(Activity activity, List<CashItem> pItems) {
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

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates row_cash only when there is no view to reuse and caches its four TextViews
            // in a ViewHolder tag, so reused views skip the lookups.
            if (convertView == null) {
                inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_cash,
                        null);

                holder = new ViewHolder();
                holder.txtOut = (TextView) convertView.findViewById(R.id.txtOut);
                holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads from the activity's CashList field, which init also passes to this adapter as
            // pItems.
            CashItem item = CashList.get(position);
            holder.txtWdate.setText(item.getCashWdate());
            // Example: a cash_point of 12500 formats with US grouping to 12,500, followed by a
            // space and the str_won text.
            holder.txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(item.getCashPoint()) + " " + getResources().getString(R.string.str_won));

            // A name that arrives as the text null, which is what getString returns for a JSON
            // null, is shown blank; other names appear as sent.
            if (item.getUserName().equals("null")) {
                holder.txtName.setText("");
            } else {
                holder.txtName.setText(item.getUserName());
            }
            // cash_out is HTML and is parsed with Html.fromHtml, like cash_info.
            holder.txtOut.setText(Html.fromHtml(item.getCashOut()));
            return convertView;

        }

        private class ViewHolder {
            TextView txtOut;
            TextView txtWdate;
            TextView txtName;
            TextView txtPoint;
        }
    }

    /**
     * One row from data_list; HttpInfo fills its fields through the setters from the matching JSON
     * keys.
     */
    private class CashItem {
        private String cash_out;
        private String cash_wdate, cash_adate;
        private String user_name;

        private int cash_point;

        public CashItem() {}

        public String getUserName() {
            return user_name;
        }

        public void setUserName(String user_name) {
            this.user_name = user_name;
        }


        public String getCashOut() {
            return cash_out;
        }

        public void setCashOut(String cash_out) {
            this.cash_out = cash_out;
        }

        public String getCashWdate() {
            return cash_wdate;
        }

        public void setCashWdate(String cash_wdate) {
            this.cash_wdate = cash_wdate;
        }

        public String getCashAdate() {
            return cash_adate;
        }

        public void setCashAdate(String cash_adate) {
            this.cash_adate = cash_adate;
        }

        public int getCashPoint() {
            return cash_point;
        }

        public void setCashPoint(int cash_point) {
            this.cash_point = cash_point;
        }
    }

}
