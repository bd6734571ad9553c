/*
 * Lets a member send one message to a group of users chosen by sex and by one of two targets ("A"
 * or "L"), paid for from a point balance shown at the top. The submit button checks the input and
 * the connection, then asks for confirmation before starting HttpMessage. HttpMessage reads the
 * radio buttons and text on a background thread, posts them, and copies the reply's success code,
 * message and new balance into fields of the activity. onPostExecute then reads those fields to
 * show the result. The text of the last successful send is saved and reloaded into the text box
 * when the screen opens.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatGroup extends PinLockActivity {

	private EditText txtContents;
	private Button btnSubmit;
	private RadioButton radioSexM, radioSexF, radioArea, radioLogin;
	private TextView txtPoint;

	/**
	 * Set by doInBackground and read by onPostExecute; null there means no reply was parsed, which
	 * shows a connection toast.
	 */
	private JSONObject json;
	/**
	 * Created in onPreExecute as a dialog the user cannot cancel, and dismissed in onPostExecute.
	 */
	private ProgressDialog ringProgressDialog;
	private int count = 0;
	private int success, user_point;
	/**
	 * Reply code that picks the branch in onPostExecute: 1 is success, 2 offers the PointBill
	 * screen, and any other value shows the server message.
	 */
	private int suPay; // 포인트 충전

	private String message;

	MultipartEntity entity;
	/**
	 * Static reference set in onCreate, and used by HttpMessage to read and write member values
	 * and to build its dialogs.
	 */
	public static Context context;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		// The flag is false once this screen leaves the foreground and true again in onResume.
		MainActivity.another = false;
	}

	public void onResume() {
		super.onResume();
		MainActivity.another = true;
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_group);

		((TextView) findViewById(R.id.txt_page_title)).setText(R.string.title_group);

		RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
		layBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChatGroup.this.finish();
			}
		});

		context = this;
		txtContents = (EditText) findViewById(R.id.txt_contents);
		txtPoint = (TextView) findViewById(R.id.txtPoint);

		// Groups digits in threes, so a balance of 1234567 shows as "1,234,567".
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		String yourFormattedString = formatter.format(JBfunction.getMemberInt(context, "user_point"));
		txtPoint.setText(yourFormattedString);

		radioSexM = (RadioButton) findViewById(R.id.radioSexM);
		radioSexF = (RadioButton) findViewById(R.id.radioSexF);
		radioArea = (RadioButton) findViewById(R.id.radioArea);
		radioLogin = (RadioButton) findViewById(R.id.radioLogin);

		btnSubmit = (Button) findViewById(R.id.bt_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in order (sex, then target, then minimum length, then maximum
				// length), and the first failure shows a dialog and sends nothing.
				if (!radioSexM.isChecked() && !radioSexF.isChecked()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.infor).setMessage(R.string.send_to).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							radioSexF.requestFocus();
						}
					});
					alert.show();
				} else if (!radioArea.isChecked() && !radioLogin.isChecked()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.infor).setMessage(R.string.send_to).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							radioArea.requestFocus();
						}
					});
					alert.show();
				} else if (txtContents.getText().toString().trim().length() < 2) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.infor).setMessage(R.string.send_2).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							txtContents.requestFocus();
						}
					});
					alert.show();
				} else if ((txtContents.getText().toString()).length() > 200) {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setTitle(R.string.infor).setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length), Integer.toString(txtContents.length())))
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
								}
							});
					alert.show();
				} else {
					// Connectivity is checked here and again when the user confirms, because it
					// can change while the confirmation dialog is open.
					if (JBfunction.jbIsOnline(ChatGroup.this)) {

						AlertDialog.Builder ab = new AlertDialog.Builder(ChatGroup.this);
						ab.setTitle(R.string.confirm);
						ab.setMessage(R.string.group_ok);
						ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (JBfunction.jbIsOnline(ChatGroup.this)) {
									new HttpMessage().execute();
								} else {
									AlertDialog.Builder alert = new AlertDialog.Builder(ChatGroup.this);
									alert.setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {

										}
									});
									alert.show();
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						ab.show();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(ChatGroup.this);
						alert.setTitle(R.string.infor).setMessage(R.string.internet).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});
						alert.show();
					}
				}
			}
		});

		// Prefills the box with the text saved after the last successful send, or leaves it empty
		// if nothing was saved.
		SharedPreferences settings = context.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
		String edmess = settings.getString("last_talk", "");
		txtContents.setText(edmess);
	}

	private class HttpMessage extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ringProgressDialog = ProgressDialog.show(ChatGroup.this, "", getResources().getString(R.string.group_ing), false, false);
		}

		@Override
		protected String doInBackground(String... args) {

			String sex, area;

			// Validation ensures one of the sex buttons is checked, so anything other than male is
			// sent as "F".
			if (radioSexM.isChecked()) {
				sex = "M";
			} else {
				sex = "F";
			}

			// "A" when radioArea is checked and "L" otherwise; validation ensures one of the pair
			// is checked.
			if (radioArea.isChecked()) {
				area = "A";
			} else {
				area = "L";
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from_user_sno", JBfunction.getMember(ChatGroup.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatGroup.context, "user_uuid"));
			params.put("to_sex", sex);
			params.put("to_area", area);
			// The server receives the trimmed text, the same value that is saved as last_talk on
			// success.
			params.put("to_message", txtContents.getText().toString().trim());
			params.put("user_device", "A");

			// The outcome is not returned from this method. It is left in json and the fields
			// below for onPostExecute to read.
			json = JBConn.httpRequest("https://app.chat-service.example/chat/chat_group.php", params);

			if (json != null) {
				try {
					// Keys are read in order, so a reply that has success but no message throws
					// after suPay is set, and message keeps its earlier value.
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
		protected void onPostExecute(String result) {
			// A screen that was closed or recreated meanwhile shows nothing.
			if (isFinishing() || isChangingConfigurations())
				return;

			// Guards the dismiss in case the dialog was never created.
			if (ringProgressDialog != null)
				ringProgressDialog.dismiss();

			if (json == null) {
				JBfunction.Toast(ChatGroup.this, getString(R.string.internet_nogood));
			} else if (suPay == 2) {
				AlertDialog.Builder ab = new AlertDialog.Builder(ChatGroup.this);
				ab.setTitle(R.string.infor);
				ab.setMessage(message);
				ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(ChatGroup.this, PointBill.class);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				ab.show();

			} else if (suPay == 1) {
				// A success code of 1 stores the sent text under last_talk, which onCreate
				// loads into the text box next time.
				SharedPreferences firstPref = ChatGroup.this.getSharedPreferences("chat_talk", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = firstPref.edit();
				editor.putString("last_talk", txtContents.getText().toString().trim());
				editor.commit();

				// Stores the balance returned by the server, so the next time this screen opens
				// its point label shows the updated amount.
				JBfunction.setMemberInt(ChatGroup.context,"user_point",user_point); 
				
				// The dialog cannot be cancelled, so the only way out is the confirm button, which
				// closes this screen.
				new AlertDialog.Builder(context).setTitle(R.string.info_send_ok).setMessage(R.string.info_send_success).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ChatGroup.this.finish();
							}
						}).show();
			} else {
				// Any other code, including 0 when the reply lacked a readable success value,
				// shows the server's message and keeps the typed text so the user can retry.
				new AlertDialog.Builder(context).setTitle(R.string.infor).setMessage(message).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		}
	}
}
