/*
 * Runs the point shop: on creation it fetches the product list from the server when online, or
 * shows an alert that closes the screen. Tapping a product calls buy, which goes through
 * StoreBilling. Only for a paid purchase does it send the product, order id and token to the
 * server in HttpBill. The server's answer replaces the stored user_point and the shown balance.
 * Both tasks share one progress dialog field and post their results on the main thread into the
 * list and views built in onCreate.
 */
package com.brivonor.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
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

import billing.StoreBilling;

/**
 * Buying points: the server's products in a list; a tap buys through the store, and a paid
 * purchase is credited by the server (point_bill.php).
 */
public class PointBill extends PinLockActivity {

    /**
     * Shared by HttpProduct and HttpBill: each sets it in onPreExecute and dismisses it when its
     * answer arrives.
     */
    private JBProgressDialog progressDialog;

    private TextView txtPoint;
    private ListView listView;

    /**
     * The adapter holds this same list object, so adding products and calling notifyDataSetChanged
     * is enough to show them, and a clicked row's position indexes it directly.
     */
    private List<Product> productList;
    private ProductAdapter listAdapter;

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.another = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_bill);

        TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
        pageTitle.setText(R.string.title_point_bill);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtPoint = (TextView) findViewById(R.id.txtPoint);
        // Starts from the locally stored balance; on this screen only a credited purchase changes
        // it.
        showPoint(JBfunction.getMemberInt(this, "user_point"));

        productList = new ArrayList<Product>();
        listAdapter = new ProductAdapter(this, productList);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                buy(productList.get(position));
            }
        });

        // Offline there is nothing to list or buy: the alert cannot be cancelled and its button
        // finishes the screen.
        if (JBfunction.jbIsOnline(this)) {
            new HttpProduct().execute();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.infor)
                    .setMessage(R.string.internet).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).show();
        }
    }

    private void showPoint(int point) {
        // Formats with US grouping before putting the number into point_unit, e.g. 12500 becomes
        // 12,500.
        txtPoint.setText(getString(R.string.point_unit,
                NumberFormat.getNumberInstance(Locale.US).format(point)));
    }

    private void showInfo(String message) {
        // One confirm button that only closes the alert; used for billing, network and server
        // messages.
        new AlertDialog.Builder(this).setTitle(R.string.infor)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /** Buys the product at the store; only a paid purchase goes to the server to be credited. */
    private void buy(Product product) {
        // When store billing is unavailable the purchase stops here with a message and nothing is
        // sent.
        StoreBilling billing = StoreBilling.getInstance(this);
        if (!billing.isAvailable()) {
            showInfo(getString(R.string.info_google));
            return;
        }
        // The result is read as soon as purchase returns, so no server call is made unless that
        // Purchase is already marked paid.
        StoreBilling.Purchase purchase = billing.purchase(this, product.productId);
        if (!purchase.paid) {
            showInfo(getString(R.string.bill_not_paid));
            return;
        }
        if (JBfunction.jbIsOnline(this)) {
            // The argument order (product id, order id, token) must match how
            // HttpBill.doInBackground reads args 0, 1 and 2.
            new HttpBill().execute(purchase.productId, purchase.orderId, purchase.token);
        } else {
            showInfo(getString(R.string.internet));
        }
    }

    /** Loads the products: {success, product:[{product_id, point, price}]}. */
    private class HttpProduct extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = JBProgressDialog.show(PointBill.this, true);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", JBfunction.getMember(PointBill.this, "user_sno"));
            // Only the member's user_sno is sent; the list comes back in the JSON shape described
            // above.
            return JBConn.httpRequest("https://app.chatservice.example/chat/point_product.php", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressDialog != null)
                progressDialog.dismiss();

            // A null answer counts as a network failure: a toast is shown and the list stays
            // empty.
            if (json == null) {
                JBfunction.Toast(PointBill.this, getString(R.string.internet_nogood));
                return;
            }
            try {
                // A success value other than 1 leaves the list empty with no message; a missing
                // key throws JSONException, which is only printed.
                if (json.getInt("success") == 1) {
                    JSONArray feedArray = json.getJSONArray("product");
                    for (int i = 0; i < feedArray.length(); i++) {
                        JSONObject feedObj = feedArray.getJSONObject(i);
                        Product product = new Product();
                        product.productId = feedObj.getString("product_id");
                        product.point = feedObj.getInt("point");
                        product.price = feedObj.getString("price");
                        // Appended rather than replaced; the task runs once per onCreate, so the
                        // list starts empty. Example: two product entries give two rows, with
                        // point shown formatted and price shown as sent.
                        productList.add(product);
                    }
                    listAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Has the server credit a paid purchase: {success, message, user_point}. */
    private class HttpBill extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = JBProgressDialog.show(PointBill.this, false);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", JBfunction.getMember(PointBill.this, "user_sno"));
            params.put("product_id", args[0]);
            params.put("order_id", args[1]);
            params.put("token", args[2]);
            // Sends the store's order id and token together with the member and product, so the
            // server can credit that purchase.
            return JBConn.httpRequest("https://app.chatservice.example/chat/point_bill.php", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressDialog != null)
                progressDialog.dismiss();

            if (json == null) {
                JBfunction.Toast(PointBill.this, getString(R.string.internet_nogood));
                return;
            }
            try {
                int success = json.getInt("success");
                String message = json.getString("message");
                // The server's user_point replaces the stored balance instead of being added to
                // it; e.g. a user_point of 1500 is saved and shown as 1,500.
                if (success == 1) {
                    int user_point = json.getInt("user_point");
                    JBfunction.setMemberInt(PointBill.this, "user_point", user_point);
                    showPoint(user_point);
                }
                // The server's message is shown whether or not the credit succeeded.
                showInfo(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * price is displayed as the server's text; point is an int that each row formats.
     */
    private static class Product {
        String productId;
        int point;
        String price;
    }

    private class ProductAdapter extends BaseAdapter {
        private Activity activity;
        private List<Product> items;

        ProductAdapter(Activity activity, List<Product> items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int location) {
            return items.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since productId is a string.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row and its ViewHolder only when no recycled view is given, so
            // findViewById runs only once per row view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_product, parent, false);
                holder = new ViewHolder();
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txt_product_point);
                holder.txtPrice = (TextView) convertView.findViewById(R.id.txt_product_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Product item = items.get(position);
            holder.txtPoint.setText(getString(R.string.point_unit,
                    NumberFormat.getNumberInstance(Locale.US).format(item.point)));
            holder.txtPrice.setText(item.price);
            return convertView;
        }

        private class ViewHolder {
            TextView txtPoint;
            TextView txtPrice;
        }
    }
}
