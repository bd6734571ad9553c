/*
 * Lists the posts of the board named by the bo_table extra, loads them page by page from the
 * server and opens NoticeWeb for a tapped post. onCreate reads bo_table and calls refresh, which
 * runs init to reset the page counter, list, adapter and listeners and then starts an HttpProcess
 * task. Scrolling to the end of the list starts further tasks. HttpProcess increments page on its
 * worker thread and stores the reply in the shared json and pageEnd fields. On the UI thread it
 * appends G5Item rows to postList for SaleListAdapter to show.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.item.G5Item;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends PinLockActivity {

    /**
     * Comes from the launching intent; it is sent with every page request and passed to NoticeWeb
     * together with the tapped post's wr_id.
     */
    private String bo_table;

    /**
     * Shared by all HttpProcess tasks: each onPreExecute stores its dialog here, and each
     * onPostExecute dismisses whichever dialog is stored.
     */
    private JBProgressDialog progressDialog;

    private LinearLayout layList, layInfo;
    private LinearLayout layLogin;

    private TextView txtPoint;
    private ListView listView;

    private List<G5Item> postList;

    private SaleListAdapter listAdapter;

    /**
     * page counts the pages requested so far and init resets it to 0; pageEnd 1 marks the last
     * page and removes the scroll listener.
     */
    private int page, pageEnd;

    private String message = "";

    /**
     * Set when scrolling starts a load. Cleared when a load gets no reply or parses, or when the
     * device is offline, so scrolling can't start overlapping loads.
     */
    boolean loadingMore = false;

    /**
     * Latest reply, written on the worker thread by doInBackground and read in onPostExecute.
     */
    private JSONObject json = null;

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only sets the MainActivity flag; the list loads in onCreate, not on each resume.
        MainActivity.another = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.g5_list);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_notice);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        bo_table = intent.getStringExtra("bo_table");

        layList = (LinearLayout) findViewById(R.id.lay_list);
        layInfo = (LinearLayout) findViewById(R.id.lay_info);

        layLogin = (LinearLayout) findViewById(R.id.lay_login);

        listView = (ListView) findViewById(R.id.list);

        refresh();
    }

    /**
     * init runs before the online check, so the list is emptied either way. Offline, the dialog
     * can't be cancelled and its confirm button closes the screen.
     */
    private void refresh() {
        init();
        if (JBfunction.jbIsOnline(this)) {
            new HttpProcess().execute();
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
     * Each call builds a new postList and adapter and installs both listeners again, so a scroll
     * listener removed at pageEnd is restored.
     */
    private void init() {
        page = 0;
        postList = new ArrayList<>();
        listAdapter = new SaleListAdapter(this, postList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The item is read through the adapter, so position maps straight into postList.
                // wr_id and bo_table together name the post.
                G5Item post = (G5Item) parent.getAdapter().getItem(position);

                Intent intent = new Intent(NoticeActivity.this, NoticeWeb.class);
                intent.putExtra("wr_id", post.getId());
                intent.putExtra("bo_table", bo_table);
                startActivity(intent);

            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: 15 rows with rows 5 to 14 on screen gives 5 + 10 = 15, which equals
                // totalItemCount, so the next page loads; a list still showing row 0 never
                // triggers this.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // load the next page once the end of the list is visible
                if ((firstVisibleItem > 0) && (lastInScreen == totalItemCount)) {
                    if (loadingMore == false) {
                        loadingMore = true;
                        if (JBfunction.jbIsOnline(NoticeActivity.this)) {
                            new HttpProcess().execute();
                        } else {
                            new AlertDialog.Builder(NoticeActivity.this)
                                    .setTitle(R.string.infor)
                                    .setMessage(R.string.internet)
                                    .setPositiveButton(
                                            R.string.confirm,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {}
                                            }).show();
                            // Cleared after the dialog opens, because no task will run to clear
                            // it.
                            loadingMore = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts over from page one through refresh.
     */
    public void onRefresh() {
        refresh();
    }

    /**
     * One page load: shows the shared progress dialog, requests the page on a worker thread, then
     * appends rows on the UI thread.
     */
    private class HttpProcess extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = JBProgressDialog.show(NoticeActivity.this, true);
        }

        @SuppressLint("SimpleDateFormat")
        protected String doInBackground(String... args) {
            // Incremented on the worker thread before the request; a failed request steps it back.
            page = page + 1;
            HashMap<String, String> params = new HashMap<>();

            // The request carries the page number, the board name and the fixed device code A.
            params.put("page", Integer.toString(page));
            params.put("bo_table", bo_table);
            params.put("user_device", "A");

            json = JBConn.httpRequest("https://app.messenger.example/chat/g5_list.php", params);
            // Only pageEnd is kept from these reads. If success is absent, the throw also skips
            // the pageEnd read, and pageEnd keeps its earlier value.
            if (json != null) {
                try {
                    json.getInt("success");
                    pageEnd = json.getInt("pageEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return null;
            }
        }

        @SuppressLint("SetTextI18n")
        protected void onPostExecute(String file_url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (json == null) { // no response from the server
                JBfunction.Toast(NoticeActivity.this,getString(R.string.internet_nogood));
                // Example: a failed request for page 3 leaves page at 2, so the next scroll asks
                // for page 3 again.
                page = page - 1;
                loadingMore = false;
            } else {
                try {
                    // Each data_list entry becomes a G5Item appended to postList; the rows show
                    // its subject and date.
                    JSONArray feedArray = json.getJSONArray("data_list");
                    for (int i = 0; i < feedArray.length(); i++) {
                        JSONObject feedObj = (JSONObject) feedArray.get(i);

                        G5Item item = new G5Item();
                        item.setId(feedObj.getString("wr_id"));
                        item.setImage(feedObj.getString("image"));
                        item.setSubject(feedObj.getString("wr_subject"));
                        item.setDatetime(feedObj.getString("wr_datetime"));
                        item.setName(feedObj.getString("wr_name"));
                        item.setContent(feedObj.getString("wr_content"));

                        postList.add(item);
                    }
                    layInfo.setVisibility(View.GONE);
                    listAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    // After the last page the scroll listener is removed, so no later page is
                    // requested until init installs it again.
                    if (pageEnd == 1) {
                        listView.setOnScrollListener(null);
                    }
                } catch (JSONException e) {
                    // A missing key keeps the rows added before it, shows layInfo and redraws the
                    // list.
                    e.printStackTrace();
                    layInfo.setVisibility(View.VISIBLE);
                    listAdapter.notifyDataSetChanged();
                }

            }
        }
    }
    /**
     * Binds each G5Item from the list given by init to a g5_row_title view showing its subject and
     * datetime.
     */
    private class SaleListAdapter extends BaseAdapter {
        private Activity activity;
        private List<G5Item> saleItems;

        SaleListAdapter(Activity activity,
                               List<G5Item> saleItems) {
            this.activity = activity;
            this.saleItems = saleItems;
        }

        @Override
        public int getCount() {
            return saleItems.size();
        }

        @Override
        public Object getItem(int location) {
            return saleItems.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"SimpleDateFormat", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates only when there is no view to reuse; the ViewHolder tag saves the lookups
            // on reused rows.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.g5_row_title,
                        null);

                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.txtWdate = (TextView) convertView.findViewById(R.id.txt_wdate);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            G5Item item = saleItems.get(position);
            holder.txtTitle.setText(item.getSubject());
            holder.txtWdate.setText(item.getDatetime());
            return convertView;
        }

        private class ViewHolder {
            TextView txtTitle;
            TextView txtWdate;
        }
    }

}
