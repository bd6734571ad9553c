/*
 * Shows a paged grid of member photo cards from a remote user list and lets a signed-in member
 * send a short chat message to any card's owner. A refresh clears the list and starts the first
 * page load, and scrolling to the bottom asks for the next page. HttpProcess adds the parsed rows
 * to the shared list, which SaleListAdapter draws. A card's chat button opens callTalkSendBox,
 * whose send button starts HttpMessage. The load tasks, the scroll listener and the send task
 * share the page counter, the loading flag, the progress dialog and the reply fields.
 */
package com.brivonor.chat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.item.TalkItem;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;
import com.brivonor.chat.util.RoundedTransform;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for the swipe-down gesture, so a pull on the grid reloads the list from page one.
 */
public class FragmentUserThum extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set to the hosting activity in onCreateView, so the tasks and dialogs below need the view to
	 * have been created first.
	 */
	public Context context;
	/**
	 * Static, so it is shared by every instance and is overwritten each time one of them is
	 * created.
	 */
	public static Boolean flagLogin = false;
	/**
	 * Held so the dialog's cancel button and a successful send can both close the same compose
	 * dialog.
	 */
	private Dialog mSupportInfoDialog;
	private LinearLayout layList, layInfo;
	/**
	 * page is the last page requested; suPay holds the success code of the last send reply.
	 */
	private int page, suPay;
	private String message = "";
	/**
	 * Set from each list reply; a value of 1 makes onPostExecute stop paging.
	 */
	private int pageEnd;
	private int user_point = 0;
	private SwipeRefreshLayout mSwipeLayout;
	private GridView listView;
	private SaleListAdapter listAdapter;
	private List<TalkItem> talks;
	/**
	 * Guards against starting a second page load while one is still running; it is cleared in
	 * every outcome of a load.
	 */
	boolean loadingMore = false;
	/**
	 * Only HttpMessage writes and reads this field, because HttpProcess declares its own json that
	 * hides it.
	 */
	private JSONObject json = null;
	/**
	 * Shared by both tasks, so a later task replaces the handle and the earlier dialog is no
	 * longer tracked here.
	 */
	private JBProgressDialog progressDialog;
	private String view_mode = "";
	private String view_order = "";

	public void onResume() {
		super.onResume();
		JBlog.i("onResume");
	}

	// fragment가 멈출때
	public void onPause() {
		super.onPause();
		JBlog.i("onPause");
	}

	// fragment가 종료될때
	public void onDestroy() {
		super.onDestroy();
		JBlog.i("onDestroy");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arguments must be present, because getArguments() is dereferenced without a null
		// check and the values are sent unchanged with every list request.
		view_mode = getArguments().getString("view_mode");
		view_order = getArguments().getString("view_order");
		if (JBfunction.checkLogin(getActivity()) == true) {
			flagLogin = true;
		} else {
			flagLogin = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		JBlog.i("onCreateView");
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.fragment_userthum, container, false);
		context = getActivity();
		layList = (LinearLayout) v.findViewById(R.id.lay_list);
		layInfo = (LinearLayout) v.findViewById(R.id.lay_info);
		listView = (GridView) v.findViewById(R.id.list);
		mSwipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
				android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright);
		// Starts the first page load as soon as the views exist, so init can attach the adapter to
		// listView.
		refresh();
		return v;
	}

	/**
	 * Used both on first display and on a swipe, and always starts over from page one.
	 */
	private void refresh() {
		init();
		if (JBfunction.jbIsOnline(getActivity())) {
			new HttpProcess().execute();
		} else {
			// When offline no task runs, so the grid stays empty after init.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.infor)
					.setMessage(R.string.internet)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();

		}
	}

	/**
	 * Replaces the list and the adapter rather than clearing them, so a load that is still running
	 * keeps adding to the list it captured, which the new adapter no longer shows.
	 */
	private void init() {
		page = 0;
		talks = new ArrayList<TalkItem>();
		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);

		// 페이징
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 6, visible 12, total 18 gives 18, which equals the total,
				// so the next page is asked for; firstVisibleItem > 0 keeps a short list that fits
				// the screen from triggering this.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((firstVisibleItem > 0) && (lastInScreen == totalItemCount)
						&& !(loadingMore)) {
					// Set before the task starts so that further scroll events during the request
					// do nothing.
					loadingMore = true;
					if (JBfunction.jbIsOnline(getActivity())) {
						new HttpProcess().execute();
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
						// Reset here because no task runs to clear it, so the next scroll to the
						// bottom can try again.
						loadingMore = false;

					}
				}
			}
		});
	}

	/**
	 * Downloads one page of members and adds the rows to the list, then updates the grid on the
	 * main thread.
	 */
	private class HttpProcess extends AsyncTask<String, String, String> {
		// each load keeps its own reply and the list it was started for
		private JSONObject json;
		private List<TalkItem> talks = FragmentUserThum.this.talks;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... args) {
			// Raised on the worker thread before the request, so the first load after init asks
			// for page 1.
			page = page + 1;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", Integer.toString(page));
			params.put("user_sno",
					JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid",
					JBfunction.getMember(context, "user_uuid"));
			params.put("view_mode", view_mode);
			params.put("view_order", view_order);
			params.put("user_device", "A");
			params.put("photo_only", "Y");
			json = JBConn.httpRequest(
					"https://app.example/chat/user_list.php", params);
			if (json != null) {
				try {
					json.getInt("success");
					// Read only when a reply arrives; if either key is missing the exception is
					// printed and pageEnd keeps its previous value.
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// the member left the tab: no strings or views of it any more
			if (!isAdded()) {
				return;
			}
			// Ends the swipe spinner whichever way the load went.
			mSwipeLayout.setRefreshing(false);
			if (json == null) {
				JBfunction.Toast(getActivity(),
						getString(R.string.internet_nogood));
				// Example: the request for page 3 fails, so page drops back to 2 and the next
				// scroll asks for page 3 again.
				page = page - 1;
				loadingMore = false;
			} else {
				try {
					// Any missing key in any row jumps to the catch below; rows added before that
					// point stay in the list.
					JSONArray feedArray = json.getJSONArray("user_list");
					for (int i = 0; i < feedArray.length(); i++) {
						JSONObject feedObj = (JSONObject) feedArray.get(i);
						TalkItem item = new TalkItem();
						item.setUserDistance(feedObj.getString("user_distance"));
						item.setUserSno(feedObj.getString("user_sno"));
						item.setUserName(feedObj.getString("user_name"));
						item.setUserSex(feedObj.getString("user_sex"));
						item.setUserAge(feedObj.getString("user_age"));
						item.setUserThum(feedObj.getString("user_thum"));
						item.setUserImage(feedObj.getString("user_image"));
						item.setUserUdate(feedObj.getString("user_udate"));
						item.setUserSubject(feedObj.getString("user_subject"));
						item.setUserNation(feedObj.getString("user_nation"));
						talks.add(item);
					}
					// The info panel is hidden once a page parses, and shown again by the catch
					// when the reply has no usable list.
					layInfo.setVisibility(View.GONE);
					listAdapter.notifyDataSetChanged();
					loadingMore = false;
					// Removing the listener ends paging until the next refresh, where init
					// attaches a new one.
					if (pageEnd == 1) {
						listView.setOnScrollListener(null);
					}
				} catch (JSONException e) {
					JBlog.i("검색 결과 없음.");
					e.printStackTrace();
					layInfo.setVisibility(View.VISIBLE);
					loadingMore = false;
				}
			}
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	/**
	 * Reads the same list object that the load task appends to, so notifyDataSetChanged is enough
	 * to show new rows.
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
			// The position serves as the id, so ids are not stable when the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Row views are recycled, so views are looked up once per new row and then reused
			// through the ViewHolder tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_talk_thum,
						null);
				holder = new ViewHolder();
				holder.txtWdate = (TextView) convertView
						.findViewById(R.id.txtWdate);
				holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
				holder.imgProfile = (ImageView) convertView
						.findViewById(R.id.imgProfile);
				holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
				holder.btnDel = (ImageView) convertView.findViewById(R.id.btnDel);
				holder.txtNation = (TextView) convertView
						.findViewById(R.id.txtNation);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final TalkItem item = talks.get(position);
			// Only "F" picks the woman colour and label; every other value, including an empty
			// one, falls into the man branch.
			if (item.getUserSex().equals("F")) {
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'>" + item.getUserName() + "</font>"));
				holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'>" + getResources().getString(R.string.str_woman) + "/" + item.getUserAge() + "</font>"));
			} else {
				holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man) + "'>" + item.getUserName() + "</font>"));
				holder.txtAge.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man) + "'>" + getResources().getString(R.string.str_man) + "/" + item.getUserAge() + "</font>"));
			}
			// The distance string is shown as received, with "Km" appended.
			holder.txtWdate.setText(item.getUserDistance() + "Km");
			holder.txtNation.setText(item.getUserNation());
			Picasso.with(getActivity()).load(item.getUserThum())
					.into(holder.imgFile);
			// A listener is set in both branches so that a recycled row never keeps the previous
			// member's photo action.
			if (!item.getUserImage().equals("")) {
				holder.imgFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent pview = new Intent(context, PhotoViewAc.class);
						pview.putExtra("image_url", item.getUserImage());
						context.startActivity(pview);
					}
				});
			} else {
				holder.imgFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			holder.btnChat.setVisibility(View.VISIBLE);
			if (item.getUserSex().equals("F")) {
				holder.btnChat.setImageResource(R.drawable.talk_bal_woman);
			} else {
				holder.btnChat.setImageResource(R.drawable.talk_bal_man);
			}
			// Rebuilt on every bind so that the captured item always matches the row's current
			// position.
			holder.btnChat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (JBfunction.checkLogin(context) == true) {
						String sendName = "";
						if (item.getUserSex().equals("F")) {
							sendName = "<font color='" + getResources().getColor(R.color.color_woman)
									+ "'>" + item.getUserName()
									+ " (" + getResources().getString(R.string.str_woman)
									+ "/" + item.getUserAge() + ")</font> "
									+ item.getUserDistance() + "Km";
						} else {
							sendName = "<font color='" + getResources().getColor(R.color.color_man)
									+ "'>" + item.getUserName()
									+ " (" + getResources().getString(R.string.str_man)
									+ "/" + item.getUserAge() + ")</font> "
									+ item.getUserDistance() + "Km";
						}
						// The header is HTML, so callTalkSendBox renders it through Html.fromHtml;
						// the member's sno is the send target.
						callTalkSendBox(sendName, item.getUserSno());
					} else {
						// A signed-out member is offered a move to ProfileActivity instead of the
						// compose dialog.
						AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
						ab.setMessage(R.string.info_join_go);
						ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent(getActivity(),
										ProfileActivity.class);
								startActivity(intent);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						ab.show();
					}
				}
			});
			holder.btnChat.setTag(item);
			holder.btnDel.setTag(item);
			// A placeholder is loaded into imgProfile, which is then hidden at once, so it never
			// shows on the card.
			Picasso.with(getActivity())
					.load(R.drawable.blank_dot)
					.transform(new RoundedTransform()).into(holder.imgProfile);
			holder.imgProfile.setVisibility(View.GONE);
			return convertView;
		}

		private class ViewHolder {
			TextView txtAge, txtWdate, txtName, txtNation;
			ImageView imgFile, imgProfile, btnChat, btnDel;
		}
	}

	/**
	 * Builds the compose dialog for one target; the send is started only after the message passes
	 * the length checks and the device is online.
	 */
	private void callTalkSendBox(String mContent, final String uso) {
		LinearLayout lin = (LinearLayout) View.inflate(context,
				R.layout.custom_dialog_talk, null);
		final EditText edtMessage = (EditText) lin
				.findViewById(R.id.edtMessage);
		TextView mContentView = (TextView) lin.findViewById(R.id.tv_content);
		TextView txtPoint = (TextView) lin.findViewById(R.id.txtPoint);
		Button mLeftButton = (Button) lin.findViewById(R.id.bt_left);
		Button mRightButton = (Button) lin.findViewById(R.id.bt_right);
		mLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSupportInfoDialog != null)
					mSupportInfoDialog.dismiss();
			}
		});

		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check is on the trimmed text, so a message of only spaces counts as empty.
				String mess = edtMessage.getText().toString().trim();
				if (mess.length() == 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.infor)
							.setMessage(R.string.info_no_message)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											edtMessage.requestFocus();
										}
									}).show();
				} else if (mess.length() > 400) {
					// The message shows the current length; for example, 450 characters after
					// trimming is refused, and the text stays in the box for editing.
					new AlertDialog.Builder(context)
							.setTitle(R.string.infor)
							.setMessage(
									getString(R.string.info_200)
											+ " "
											+ String.format(
													getString(R.string.now_length),
													Integer.toString(mess.length())))
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											edtMessage.requestFocus();
										}
									}).show();
				} else {
					if (JBfunction.jbIsOnline(getActivity())) {
						// The target sno and the message go as args[0] and args[1], which
						// HttpMessage reads in that order.
						new HttpMessage().execute(uso, mess);
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
				}
			}
		});
		mContentView.setText(Html.fromHtml(mContent));
		// Groups the stored point balance by thousands; for example, 1234567 becomes 1,234,567.
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		String yourFormattedString = formatter.format(JBfunction.getMemberInt(context, "user_point"));
		txtPoint.setText(getString(R.string.point_in) + " : "
				+ yourFormattedString);
		
		SharedPreferences firstPref = context.getSharedPreferences(
				"chat_talk", Activity.MODE_PRIVATE);
		// Fills the box with the last message that was sent successfully, which HttpMessage saves
		// under the same file and key.
		String edmess = firstPref.getString("last_talk", "");
		edtMessage.setText(edmess);
		
		// A new dialog is made on each call, and the field always points to the latest one.
		mSupportInfoDialog = new Dialog(context);
		mSupportInfoDialog.setCancelable(true);
		mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSupportInfoDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		mSupportInfoDialog.setContentView(lin);
		mSupportInfoDialog.show();
		WindowManager.LayoutParams lp = mSupportInfoDialog.getWindow()
				.getAttributes();
		// The window attributes are changed after show() so that the dim level applies to the
		// window that is showing.
		lp.dimAmount = 0.80f;
		mSupportInfoDialog.getWindow().setAttributes(lp);
	}

	/**
	 * Sends one message and then handles the reply code: 2 offers PointBill, 1 saves the text and
	 * the points, and any other code shows the server message.
	 */
	private class HttpMessage extends AsyncTask<String, String, String> {
		// the text the member typed, kept as the last message once it is sent
		private String talk;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from_user_sno",
					JBfunction.getMember(context, "user_sno"));
			// Reads the context through getContext() on the worker thread, unlike the other keys,
			// which use the stored context.
			params.put("user_uuid", JBfunction.getMember(getContext(), "user_uuid"));
			params.put("to_user_sno", args[0]);
			params.put("to_message", args[1]);
			talk = args[1];
			params.put("user_device", "A");
			// The parsed values go into fragment fields, not task fields, so another send that
			// overlaps this one can overwrite them.
			json = JBConn.httpRequest(
					"https://app.example/chat/talk_2send.php", params);
			if (json != null) {
				try {
					// If a key is missing the exception is printed, and the fields keep whatever
					// values an earlier send left in them.
					suPay = json.getInt("success");
					message = json.getString("message");
					user_point = json.getInt("user_point");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// the member left the tab: no strings or views of it any more
			if (!isAdded()) {
				return;
			}
			// A null reply only shows a toast; the compose dialog stays open so the member can try
			// again.
			if (json == null) {
				JBfunction.Toast(getActivity(),
						getString(R.string.internet_nogood));
			} else {
				if (suPay == 2) {
					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
					ab.setTitle(R.string.infor);
					// The server message may carry HTML here, while the fallback branch below
					// shows it as plain text.
					ab.setMessage(Html.fromHtml(message));
					ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// PointBill is opened only when checkPlayService passes; otherwise an
							// info dialog explains why it cannot be opened.
							if (JBfunction.checkPlayService(context)) {
								Intent intent = new Intent(getActivity(), PointBill.class);
								startActivity(intent);
							} else {
								new AlertDialog.Builder(getActivity()).setTitle(R.string.infor).setMessage(R.string.info_google)
										.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int whichButton) {
											}
										}).show();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					ab.show();
				} else {
					if (suPay == 1) {
						SharedPreferences firstPref = getActivity()
								.getSharedPreferences("chat_talk",
										Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = firstPref.edit();
						// The text is saved only after a successful send, so the next compose
						// dialog opens with it already filled in.
						editor.putString("last_talk", talk);
						editor.commit();
						// Stores the balance from the reply, so the next compose dialog shows the
						// updated points.
						JBfunction.setMemberInt(context, "user_point", user_point);
						if (mSupportInfoDialog != null) {
							mSupportInfoDialog.dismiss();
						}
						JBfunction.JBToast(getActivity(), getResources()
								.getString(R.string.info_mess_ok));
					} else {
						new AlertDialog.Builder(context)
						.setTitle(R.string.infor)
						.setMessage(message)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								}).show();
					}
				}
			}
		}
	}
}
