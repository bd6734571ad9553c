/*
 * Lets a user report another user: it shows the reported user's nickname from the launching
 * intent, requires at least two non-blank characters of report text, asks for confirmation and, if
 * the device is online, posts the report from an AsyncTask. The task writes the server reply into
 * the json, success and message fields on the background thread, and onPostExecute reads them on
 * the UI thread to choose a toast, a failure dialog, or a success dialog that closes the screen.
 * The static context must be set in onCreate before the submit button or the task can use it.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class PoliceReport extends PinLockActivity {
	/**
	 * Static, so it holds whichever instance last ran onCreate; onCreate assigns it before any
	 * listener or the task reads it.
	 */
	public static Context context;
	private String user_name, user_sno2;
	private Boolean flagPrePhoto;
	private int count = 0;
	private EditText txtContents, txtName;
	private ImageView user_photo;
	private Button btnSubmit;
	private Bitmap bitmap;
	/**
	 * Reply code from the server; with a parsed reply, any nonzero value counts as success in
	 * onPostExecute. If the reply lacks it, the field keeps its earlier value, 0 on a first run.
	 */
	private int success;
	private String message;
	private JSONObject json;
	private ProgressDialog ringProgressDialog;
	private JBProgressDialog progressDialog;
	MultipartEntity entity;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainActivity.another = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// MainActivity.another is true only while this screen is between onResume and onPause.
		MainActivity.another = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.police_report);

		TextView titleText = (TextView) findViewById(R.id.txt_page_title);
		titleText.setText(R.string.title_singo);

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.lay_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		context = this;

		Intent i = getIntent();
		user_name = i.getStringExtra("user_name");
		// Identifies the reported user and is sent unchanged as user_sno2, while the reporter's
		// own ids come from JBfunction.getMember in the task.
		user_sno2 = i.getStringExtra("user_sno2");
		txtContents = (EditText) findViewById(R.id.txt_contents);

		txtName = (EditText) findViewById(R.id.txtName);
		txtName.setText(getString(R.string.nick_name)+" : "+user_name);

		btnSubmit = (Button) findViewById(R.id.bt_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The length is that of the trimmed text the request sends.
				if (txtContents.getText().toString().trim().length() < 2) {
					new AlertDialog.Builder(context).setTitle(R.string.infor)
							.setMessage(R.string.singo2).setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									txtContents.requestFocus();
								}
							}).show();
				} else {

					// Two-step submit: the confirm dialog comes first, and the network check runs
					// only when it is accepted, so an offline device shows the internet dialog and
					// sends nothing; cancel just closes the dialog.
					AlertDialog.Builder ab = new AlertDialog.Builder(context);
					ab.setTitle(R.string.confirm);
					ab.setMessage(R.string.singo3);
					ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (JBfunction.jbIsOnline(PoliceReport.this)) {
								new HttpInfo().execute();
							} else {
								new AlertDialog.Builder(PoliceReport.this).setTitle(R.string.infor)
										.setMessage(R.string.internet)
										.setPositiveButton(R.string.confirm,
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {

													}
												}).show();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
					ab.show();
				}
			}
		});
	}

	private class HttpInfo extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... args1) {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("user_sno", JBfunction.getMember(context, "user_sno"));
			map.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			map.put("user_sno2", user_sno2);
			map.put("content", txtContents.getText().toString().trim());
			map.put("user_device", "A");

			// A null result here is what onPostExecute reports as a bad connection, without
			// showing any dialog.
			json = JBConn.httpRequest("https://app.chatservice.example/chat/police_report.php", map);
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			// A screen the user already left shows nothing.
			if (isFinishing()) {
				return;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (json == null) {
				JBfunction.Toast(PoliceReport.this, getString(R.string.internet_nogood));
			} else if (success == 0) {
				// Reached with a parsed reply whose success is 0; the server message is shown as
				// plain text and the screen stays open for another try.
				new AlertDialog.Builder(context).setTitle(R.string.fail)
						.setMessage(message)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			} else {
				// Any other success value: the message is rendered as HTML, and the dialog cannot
				// be cancelled, so confirm is the only way out and it finishes the activity.
				new AlertDialog.Builder(context).setTitle(R.string.infor)
						.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();

			}
		}
	}

}
