/*
 * Shows the app's settings screen: notification switches for push, bell and vibration, an
 * enter-key switch, an app-lock passcode switch, the app version, a store link, and actions for
 * resetting blocks and leaving the service. Stored member values are read once in onCreate into
 * the Y/N string fields, and UIupdate renders those fields onto the checkboxes. Each checkbox
 * click changes the fields. Push, bell and vibration changes are sent to the server through
 * HttpConfigSave, whose reply overwrites the fields and the stored values. The reset and leave
 * buttons confirm first, check connectivity, and then run HttpReset or HttpOut.
 */
package com.brivonor.chat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.AppLockActivity;
import com.brivonor.chat.lock.LockManager;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends PinLockActivity implements OnClickListener {

	Tracker t;
	/**
	 * Set to this activity in onCreate; dialogs and the background tasks read and write member
	 * values through it.
	 */
	public static Context context;
	private JBProgressDialog progressDialog = null;

	private TextView txtVer;
	private TextView txtChange;

	private LinearLayout layChange;
	private LinearLayout layBellVib;

	private CheckBox tog_bell;
	private CheckBox tog_vib;
	private CheckBox tog_push;
	private CheckBox togPin;
	private CheckBox togEnter;

	private JSONObject json;

	/**
	 * Each of these flags holds "Y" or "N" and mirrors a checkbox; UIupdate treats any value other
	 * than "Y" as off.
	 */
	private String isPush; 
	private String isVib;
	private String isBell;
	private String isEnter;

	/**
	 * Shared by HttpReset and HttpOut, which each assign it in onPreExecute and dismiss it in
	 * onPostExecute.
	 */
	private ProgressDialog ringProgressDialog = null;

	private String message;

	/**
	 * Dismisses any dialog still showing so it does not outlive the destroyed activity's window.
	 */
	@Override
	public void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (ringProgressDialog != null) { 
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set again in onResume, so MainActivity.another is true only while
		// this screen is in the foreground.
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
		setContentView(R.layout.config_activity);
		ConfigActivity.context = this;

		TextView txtTitle = (TextView) findViewById(R.id.txt_page_title);
		txtTitle.setText(R.string.str_alarm1);

		RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
		layBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		layBellVib = (LinearLayout)findViewById(R.id.layBellVib);

		txtVer = (TextView)findViewById(R.id.txtVer);

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			int now_version_code = pi.versionCode;
			// For example, versionName "1.2" with versionCode 15 displays as "Ver. : 1.2.15"; if
			// the package lookup fails, the label keeps its layout text.
			txtVer.setText("Ver. : "+pi.versionName +"."+Integer.toString(now_version_code));
		} catch (PackageManager.NameNotFoundException e1) {
		}


		Button btnApp = (Button)findViewById(R.id.btnApp);
		btnApp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);

				// A market: URI with this app's package name opens its store listing.
				intent.setData(Uri.parse("market://details?id="+ getPackageName()));

				startActivity(intent);
			}
		});

		Button btnOut = (Button)findViewById(R.id.btnOut);
		btnOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(context);

				ab.setTitle(R.string.user_out_ok);

				ab.setMessage(getString(R.string.user_out_word));



				ab.setPositiveButton(R.string.confirm,  new  DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton){ 

						// The request runs only when the device is online; otherwise an
						// information dialog is shown and nothing is sent.
						if(JBfunction.jbIsOnline(ConfigActivity.this))
							new HttpOut().execute();
						else
							new AlertDialog.Builder(ConfigActivity.this).setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					} 
				} ).setNegativeButton(R.string.cancel,  new  DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton){ 

					} 
				} ); 

				ab.show();
			}
		});


		Button btnReset = (Button)findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab=new AlertDialog.Builder(ConfigActivity.context);

				ab.setTitle(R.string.confirm);


				ab.setMessage(R.string.user_block_reset);



				ab.setPositiveButton(R.string.confirm,  new  DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton){ 

						if(JBfunction.jbIsOnline(ConfigActivity.this))
							new HttpReset().execute();
						else
							new AlertDialog.Builder(ConfigActivity.this).setTitle(R.string.infor)
							.setMessage(R.string.internet)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
					} 
				} ).setNegativeButton(R.string.cancel,  new  DialogInterface.OnClickListener(){ 
					public void onClick(DialogInterface dialog, int whichButton){ 

					} 
				} ); 

				ab.show();
			}
		});


		layChange = (LinearLayout)findViewById(R.id.layChange);
		txtChange = (TextView)findViewById(R.id.txtChange);


		txtChange.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 2 = change passcode
				int type = AppLockActivity.CHANGE;
				Intent intent = new Intent(context, AppLockActivity.class);
				intent.putExtra("type", type);
				intent.putExtra("message", getString(R.string.enter_old_passcode));
				// The request code equals the lock type, so onActivityResult can switch on it to
				// pick the toast.
				startActivityForResult(intent, type);
			}
		});


		//비밀번호 설정
		togPin = (CheckBox)findViewById(R.id.togPin);
		togPin.setOnClickListener(this);

		togEnter = (CheckBox)findViewById(R.id.togEnter);
		togEnter.setOnClickListener(this);

		tog_push = (CheckBox)findViewById(R.id.tog_push);
		tog_push.setOnClickListener(this);

		tog_vib = (CheckBox)findViewById(R.id.tog_vib);
		tog_vib.setOnClickListener(this);

		tog_bell = (CheckBox)findViewById(R.id.tog_bell);
		tog_bell.setOnClickListener(this);


		// The bell and vibration panel starts expanded only when push is stored as "Y".
		if(JBfunction.getMember(context, "user_push").equals("Y")){
			isPush = "Y";
			JBfunction.expandOrCollapse(layBellVib, true);
		}
		else{
			isPush = "N";
			JBfunction.expandOrCollapse(layBellVib, false);
		}

		if(JBfunction.getMember(context, "user_vib").equals("Y"))
			isVib = "Y";
		else
			isVib = "N";

		if(JBfunction.getMember(context, "user_bell").equals("Y"))
			isBell = "Y";
		else
			isBell = "N";


		if(JBfunction.getMember(context, "user_enter").equals("Y"))
			isEnter = "Y";
		else
			isEnter = "N";


		// Runs after all four flags are assigned, because UIupdate reads every one of them.
		UIupdate();
	}

	/**
	 * The toast appears only on RESULT_OK, but UIupdate runs for every result. If the lock screen
	 * was cancelled, togPin therefore flips back to the real passcode state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// request codes: 0 = enable, 1 = disable, 2 = change passcode
		switch (requestCode) 
		{
		case AppLockActivity.SET:
			if (resultCode == RESULT_OK) {
				JBfunction.JBToast(this, getString(R.string.lock_set));
			}
			break;
		case AppLockActivity.REMOVE:
			if (resultCode == RESULT_OK) {
				JBfunction.JBToast(this, getString(R.string.lock_free));
			}
			break;
		case AppLockActivity.CHANGE:
			if (resultCode == RESULT_OK) {
				JBfunction.JBToast(this, getString(R.string.lock_change));
			}
			break;

		default:
			break;
		}
		UIupdate();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// Bell and vibration follow push. Turning push on forces both on, turning it off forces
		// both off, and a single save request carries all three values.
		case R.id.tog_push:
			if(tog_push.isChecked()){
				isPush = "Y";

				isBell = "Y";
				isVib = "Y";

				tog_bell.setChecked(true);
				tog_vib.setChecked(true);

				JBfunction.expandOrCollapse(layBellVib, true);
			}
			else{
				isPush = "N";

				isBell = "N";
				isVib = "N";

				tog_bell.setChecked(false);
				tog_vib.setChecked(false);

				JBfunction.expandOrCollapse(layBellVib, false);
			}

			new HttpConfigSave().execute();
			break;

		case R.id.tog_bell:
			if(tog_bell.isChecked())
				isBell = "Y";
			else
				isBell = "N";


			new HttpConfigSave().execute();
			break;
		case R.id.tog_vib:
			if(tog_vib.isChecked())
				isVib = "Y";
			else
				isVib = "N";

			new HttpConfigSave().execute();
			break;

		// The enter setting is saved only on the device; no server request is made.
		case R.id.togEnter:
			if(togEnter.isChecked())
				isEnter = "Y";
			else
				isEnter = "N";

			JBfunction.setMember(context, "user_enter", isEnter);
			break;

		// By the time this runs, the click has already flipped the checkbox. That flipped state
		// picks SET or REMOVE, and the box is corrected from the real lock state when the result
		// returns.
		case R.id.togPin:
			int type;
			String msg;

			if(togPin.isChecked()){
				type = AppLockActivity.SET;
				msg = getString(R.string.app_lock_pass);
			}
			else{
				type = AppLockActivity.REMOVE;
				msg = getString(R.string.app_lock_free);
			}
			Intent intent = new Intent(this, AppLockActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("message", msg);
			startActivityForResult(intent, type);
			break;



		}
	}


	/**
	 * Rebuilds every checkbox from the flag fields and the passcode state. The change-passcode row
	 * is visible only while a passcode is set.
	 */
	private void UIupdate() {

		if(isPush.equals("Y"))
			tog_push.setChecked(true);
		else
			tog_push.setChecked(false);

		if(isBell.equals("Y"))
			tog_bell.setChecked(true);
		else
			tog_bell.setChecked(false);

		if(isVib.equals("Y"))
			tog_vib.setChecked(true);
		else
			tog_vib.setChecked(false);

		if(isEnter.equals("Y"))
			togEnter.setChecked(true);
		else
			togEnter.setChecked(false);

		if (LockManager.getInstance().getAppLock().isPasscodeSet()) {
			// passCode already set
			togPin.setChecked(true);

			layChange.setVisibility(View.VISIBLE); 
		}
		else {
			// passCode not set
			togPin.setChecked(false);

			layChange.setVisibility(View.GONE); 
		}

	}




	/**
	 * Sends a block-reset request with the user number, stored UUID and device code "A" while a
	 * non-cancelable progress dialog blocks the screen. When the reply reports success, a
	 * non-cancelable dialog finishes the activity on confirm.
	 */
	private class HttpReset extends AsyncTask<String, String, JSONObject> {
		private int success1;
		private String message1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ringProgressDialog = ProgressDialog.show(ConfigActivity.this, "", getString(R.string.http_ing), false, false);
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("user_sno", JBfunction.getMember(context, "user_sno"));		
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");

			JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/block_reset.php", params);

			if (json != null){ 
				try {


					// success1 stays 0 if the reply cannot be parsed, so a malformed reply takes
					// the failure branch, and message1 may then be null.
					success1 = json.getInt("success");
					message1 = json.getString("message");

				} catch (JSONException e) {
					e.printStackTrace();
				}	
			} 

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if(ringProgressDialog != null)
				ringProgressDialog.dismiss();

			if (result == null) {
				JBfunction.Toast(ConfigActivity.this, getString(R.string.internet_nogood));
			} else {

				if(success1==1){
					new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(message1).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
				}
				else
					new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(message1)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();





			}
		}

	}




	/**
	 * Sends a leave request with the same three parameters as HttpReset. On success, local member
	 * data is deleted and confirming the dialog closes this screen and MainActivity.
	 */
	private class HttpOut extends AsyncTask<String, String, JSONObject> {
		private int success1;
		private String message1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ringProgressDialog = ProgressDialog.show(ConfigActivity.this, "", getString(R.string.http_ing), false, false);
		}

		@Override
		protected JSONObject doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("user_sno", JBfunction.getMember(context, "user_sno"));		
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");

			JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/profile_out.php", params);

			if (json != null){ 
				try {


					success1 = json.getInt("success");
					message1 = json.getString("message");

				} catch (JSONException e) {
					e.printStackTrace();
				}	
			} 

			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if(ringProgressDialog != null)
				ringProgressDialog.dismiss();

			if (result == null) {
				JBfunction.Toast(ConfigActivity.this, getString(R.string.internet_nogood));
			} else {

				if(success1==1){

					//삭제!		
					JBfunction.delMember(context);
					new AlertDialog.Builder(context).setMessage(message1).setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							MainActivity.mainFinish();

						}
					}).show();
				}
				else{
					new AlertDialog.Builder(context).setMessage(message1)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}

			}
		}

	}



	/**
	 * Saves the push, bell and vibration flags without showing a progress dialog. The UUID sent
	 * comes from DeviceUuidFactory, not from the stored user_uuid.
	 */
	private class HttpConfigSave extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();

			params.put("user_sno", JBfunction.getMember(context, "user_sno"));	
			params.put("user_uuid", new DeviceUuidFactory(context).getDeviceUuid().toString());
			params.put("user_device", "A");

			params.put("user_push", isPush);
			params.put("user_bell", isBell);	
			params.put("user_vib", isVib);	


			// The reply goes into the activity's json field instead of the return value, which is
			// always null. onPostExecute decides between success and failure from that field.
			json = JBConn.httpRequest("https://app.chatservice.example/chat/config_save.php", params);

			if (json != null){
				try {

					// The value is read and discarded; only a parse failure has any effect, and
					// that is just a logged stack trace.
					json.getInt("success");

				} catch (JSONException e) {
					e.printStackTrace();
				}	
			} 

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (json == null) {
				JBfunction.Toast(ConfigActivity.this, getString(R.string.internet_nogood));
			} else {

				try {

					// The server's user object decides the final state. Its values replace the
					// flags and the stored members, and UIupdate then re-renders them. If a key is
					// missing, flags assigned before it keep their new values, the rest keep their
					// clicked values, and UIupdate still runs.
					JSONObject json_user = json.getJSONObject("user");

					isPush = json_user.getString("user_push");
					isBell = json_user.getString("user_bell");	
					isVib = json_user.getString("user_vib");	

					JBfunction.setMember(context, "user_push", json_user.getString("user_push"));
					JBfunction.setMember(context, "user_bell", json_user.getString("user_bell"));	
					JBfunction.setMember(context, "user_vib", json_user.getString("user_vib"));	
					JBfunction.BookmarkToast(ConfigActivity.this, getString(R.string.config_ok), R.drawable.ic_check_white_48dp);


				} catch (JSONException e) {
					e.printStackTrace();
				}	
				UIupdate();

			}
		}

	}



}
