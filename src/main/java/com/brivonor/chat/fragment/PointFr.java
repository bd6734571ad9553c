/*
 * Shows the signed-in member's point history as a list that loads one server page at a time, and
 * shows the member's point total. onResume and a swipe-down both call refresh, which runs only
 * when flagLogin is set; it resets the page counter and the list through init, then starts an
 * HttpProcess. Scrolling to the bottom of the list starts further HttpProcess runs. Each run
 * increments page on its background thread and leaves the response in the shared json field, then
 * on the main thread appends rows, updates txtPoint and saves the total. The loadingMore and
 * pageEnd fields decide whether another page may be requested.
 */
package com.brivonor.chat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.chat.R;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.item.PointItem;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointFr extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private String message = "";
	private JBProgressDialog progressDialog;
	/**
	 * Set to the host activity in onCreateView. refresh runs from onResume, which comes after
	 * onCreateView, so this is set before any HttpProcess reads member values through it.
	 */
	public Context context;

	private SwipeRefreshLayout mSwipeLayout;

	private ListView listView;
	private LinearLayout layInfo;
	private LinearLayout layLogin;
	private LinearLayout layList;
	private Button btnCash;
	private Button btnUse;
	private TextView txtPoint;
	private Button btnBill;

	private List<PointItem> pointList;
	private PointAdapter listAdapter;
	/**
	 * Number of the last page requested. init sets it to 0 and each HttpProcess increments it
	 * before sending, so the first request after a refresh asks for page 1.
	 */
	private int page;
	/**
	 * Copied from the response's pageEnd value; 1 makes onPostExecute remove the scroll listener.
	 * A response without that key keeps the previous value.
	 */
	private int pageEnd;
	/**
	 * Guards against starting a second page request while one is pending. It is cleared when the
	 * request ends, or when it can't be sent for want of a connection.
	 */
	boolean loadingMore = false;

	/**
	 * Latest response, written by doInBackground and read by onPostExecute of the same task; it is
	 * null when the request gave nothing back.
	 */
	private JSONObject json = null;

	/**
	 * Static, so every instance shares the value last computed in onCreate; refresh does nothing
	 * while it is false.
	 */
	public static Boolean flagLogin = false;

	public PointFr() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked only at creation; onResume and onRefresh read the stored flag and don't check
		// again.
		if (JBfunction.checkLogin(getActivity()))
			flagLogin = true;
		else
			flagLogin = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_point, container, false);
		context = getActivity();
		layList = (LinearLayout) v.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) v.findViewById(R.id.lay_info);
		layLogin = (LinearLayout) v.findViewById(R.id.lay_login);

		// Exactly one of lay_list and lay_login is visible, chosen by flagLogin. INVISIBLE keeps
		// the hidden layout's space.
		if (flagLogin) {
			// 로그인한 상태
			layList.setVisibility(View.VISIBLE);
			layLogin.setVisibility(View.INVISIBLE);
		}else{
			// 로그인 안한 상태
			layList.setVisibility(View.INVISIBLE);
			layLogin.setVisibility(View.VISIBLE);
		}

		// 포인트
		txtPoint = (TextView) v.findViewById(R.id.txtPoint);
		// 정산 신청
		btnCash = (Button) v.findViewById(R.id.btnCash);
		btnCash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PointBill opens only when JBfunction.checkPlayService returns true; otherwise a
				// dialog is shown whose button just closes it.
				if (JBfunction.checkPlayService(context)) {
					Intent intent = new Intent(getActivity(), PointBill.class);
					startActivity(intent);
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.infor)
							.setMessage(R.string.info_google)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									}).show();
				}
			}
		});

		// 리스트뷰
		listView = (ListView) v.findViewById(R.id.list);
		
		mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		// A pull-down calls onRefresh, which reloads from page 1; onPostExecute stops the spinner
		// with setRefreshing(false).
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
				android.R.color.holo_red_light, android.R.color.holo_green_light,
				android.R.color.holo_blue_bright);
	     
	    mSwipeLayout.post(new Runnable() {
	        @Override
	        public void run() {
	        }
	    });
	    
		
		return v;
	}
	
	/**
	 * Starts the list over: init drops the loaded rows before the first page is fetched again.
	 * Without a connection the dialog can't be cancelled, and its button finishes the host
	 * activity.
	 */
	private void refresh(){
		if(flagLogin){
			init();
			if (JBfunction.jbIsOnline(getActivity())) {
				new HttpProcess().execute();
			} else {
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.infor)
				.setMessage(R.string.internet)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								getActivity().finish();
							}
						}).show();
			}
		}
	}

	/**
	 * Makes a new list and adapter on each call, so rows from earlier loads are dropped. It also
	 * reinstalls the scroll listener that onPostExecute removes after the last page.
	 */
	private void init(){
		// 초기화
		page = 0;
		pointList = new ArrayList<PointItem>();
		listAdapter = new PointAdapter(getActivity(), pointList);
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with 20 rows, a first visible row of 12 and 8 rows visible, 12 + 8 ==
				// 20, so the next page is requested. Because firstVisibleItem must be above 0, a
				// list that fits on screen without scrolling never asks for more.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((firstVisibleItem > 0) && (lastInScreen == totalItemCount)
						&& !(loadingMore)) {
					// Set before the connection check, so more onScroll calls during the same
					// gesture don't start a second request.
					loadingMore = true;
					if (JBfunction.jbIsOnline(getActivity())) {
						new HttpProcess().execute();
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(
										R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).show();
						loadingMore = false;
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
	 * Background Async Task to load the point list
	 * */
	private class HttpProcess extends AsyncTask<String, String, String> {
		// each load adds to the list it was started for
		private List<PointItem> pointList = PointFr.this.pointList;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in the shared field so that onPostExecute can dismiss it.
			progressDialog = JBProgressDialog.show(getActivity(), true);
		}

		/**
		 * Requests the next page of the point list in background thread
		 * */
		protected String doInBackground(String... args) {
			// Runs on the background thread. The counter moves before the request, so the page
			// sent is one past the last one loaded; onPostExecute moves it back when no response
			// arrives.
			page++;
			HashMap<String, String> params = new HashMap<String, String>();
			// Building Parameters
			params.put("page", Integer.toString(page));
			// Member identity comes from JBfunction.getMember under the keys user_sno and
			// user_uuid; user_device is the fixed value "A".
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");

			// getting the point list by making HTTP request
			json = JBConn.httpRequest("https://app.chat-service.example/chat/point_list.php",
					params);
			// Only pageEnd is read here. The rows are parsed in onPostExecute on the main thread,
			// where the list and adapter can be touched.
			if (json != null) {
				try {
					// 성공여부 확인
					json.getInt("success");
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// The screen was closed: its views and strings are gone.
			if (!isAdded())
				return;
			// Dismissed before the json check, so the dialog closes on both outcomes.
			if (progressDialog != null)
				progressDialog.dismiss();

			// stopping swipe refresh
			mSwipeLayout.setRefreshing(false);

			// json값이 없는 경우
			if (json == null) {
				JBfunction.Toast(getActivity(),
						getString(R.string.internet_nogood));
				// Undoes the increment from doInBackground, so the next attempt asks for the same
				// page again.
				page--;
				loadingMore = false;
			} else {
				// Data를 파싱한다.
				try {
					// A missing data_list, or a row without any of the keys read below, throws
					// JSONException and lands in the catch.
					JSONArray feedArray = json.getJSONArray("data_list");
					// Data의 길이만큼 어댑터에 채운다.
					for (int i = 0; i < feedArray.length(); i++) {
						JSONObject feedObj = (JSONObject) feedArray.get(i);
						PointItem pt = new PointItem();
						pt.setPoMemo(feedObj.getString("po_memo"));
						// po_point is cast to an Integer, so the server must send it as a JSON
						// number that fits in an int, not as text.
						pt.setPoPoint((Integer)feedObj.get("po_point"));
						pt.setPoWdate(feedObj.getString("po_wdate"));
						pt.setUserSno(feedObj.getString("user_sno"));
						pt.setUserName(feedObj.getString("user_name"));
						pt.setUserSex(feedObj.getString("user_sex"));
						pt.setUserAge(feedObj.getString("user_age"));
						pt.setUserThum(feedObj.getString("user_thum"));

						// adding the item to the point list
						pointList.add(pt);
					}
					layInfo.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					// Cleared after the rows were added, so the next scroll to the bottom can
					// request the following page.
					loadingMore = false;
					// 마지막인 경우.
					if (pageEnd == 1) {
						// Removing the listener stops further page requests until init puts it
						// back on the next refresh.
						listView.setOnScrollListener(null);
					}
					// Total
					int allPoint = json.getInt("point_all");
					// Formats with US digit grouping: 1234567 becomes "1,234,567". The same total
					// is then stored as the member's user_point.
					txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint));
					JBfunction.setMemberInt(context, "user_point", allPoint);
				} catch (JSONException e) {
					// 검색 결과가 없을 때
					JBlog.i("검색 결과 없음.");
					e.printStackTrace();
					// Shown when the response had no rows that could be parsed; clearing
					// loadingMore lets a later scroll try again.
					layInfo.setVisibility(View.VISIBLE);
					loadingMore = false;

				}

				if (progressDialog!=null)
					progressDialog.dismiss();
			}
		}
	}

	/*
	 * 포인트 리스트 Adapter
	 */
	private class PointAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater inflater;
		private List<PointItem> pItems;

		public PointAdapter(Activity activity, List<PointItem> pItems) {
			this.activity = activity;
			this.pItems = pItems;
		}

		@Override
		public int getCount() {
			// Counts pItems, which init creates as the same list it assigns to the fragment's
			// pointList.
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
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// when a new row is inflated.
			if (convertView == null) {
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_point, null);
				holder = new ViewHolder();
				holder.txtMemo = (TextView) convertView
						.findViewById(R.id.txtMemo);
				holder.txtWdate = (TextView) convertView
						.findViewById(R.id.txtWdate);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reads the fragment's current pointList, the list that init also gave this adapter as
			// pItems.
			PointItem item = pointList.get(position);
			// 쪽지
			holder.txtMemo.setText(item.getPoMemo());
			// 날짜
			holder.txtWdate.setText(item.getPoWdate());
			//포인트 콤마 찍기
			holder.txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(item.getPoPoint()));

			// 이름
			if(item.getUserName().equals("null"))
				holder.txtName.setText("");
			else 
				holder.txtName.setText(item.getUserName());

			// Amounts above zero get one colour; zero or below get the other, so -500 and 0 look
			// the same.
			if(item.getPoPoint() > 0)
				holder.txtPoint.setTextColor(Color.parseColor("#4485C5"));
			else
				holder.txtPoint.setTextColor(Color.parseColor("#E64646"));
			return convertView;
		}

		private class ViewHolder {
			TextView txtMemo;
			TextView txtWdate;
			TextView txtName;
			TextView txtPoint;
		}
	}
}
