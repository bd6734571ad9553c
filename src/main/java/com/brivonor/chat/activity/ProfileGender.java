/*
 * First step of joining: the user picks a gender with two mutually exclusive toggles and ticks
 * three consent boxes, and saving passes the chosen sex to ProfileActivity as a new user. On
 * create, the screen adds itself to the shared actList and, if online, runs a profile check in an
 * AsyncTask whose reply can close this screen or the main one too; offline, a non-cancelable
 * dialog finishes it. Back is guarded by the stored user_sex: while it is empty, leaving means
 * quitting the join, and confirming also calls MainActivity.mainFinish.
 */
package com.brivonor.chat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileGender extends ProfileBaseActivity {
	public Context context;
	private CheckBox chkAll, chkTerms, chkPrivacy, chkGps;
	private TextView txtAll, txtTerms, txtPrivacy, txtGps, txtAddinfo;
	private ToggleButton togMan, togWoman;
	private Button btnSave;
	private int success;
	/**
	 * Gender picked on this screen: "M", "F", or empty when neither toggle is checked; onCreate
	 * starts it empty and saveProcess refuses to continue while it is.
	 */
	private String message, user_sex;
	private JSONObject json;
	private JBProgressDialog progressDialog;
	private Boolean flagNew = false;

	@Override
	public void onBackPressed() {
		// This local reads the saved member value, not the field, so the guard depends on whether
		// a gender was stored before, not on the toggles.
		String user_sex = JBfunction.getMember(this, "user_sex");

		if (user_sex.equals("")) {
			AlertDialog.Builder ab = new AlertDialog.Builder(ProfileGender.this);
			ab.setTitle(R.string.confirm);
			ab.setMessage(R.string.join_info);
			// Quitting ends both this screen and the main activity; the negative button does
			// nothing, leaving the user here.
			ab.setPositiveButton(R.string.join_end, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
					MainActivity.mainFinish();
				}
			}).setNegativeButton(R.string.join_ahead,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			ab.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		// The progress dialog can still be showing if the screen is destroyed before the check
		// returns, so it is dismissed here too.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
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
		MainActivity.another = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_gender);

		context = this;
		user_sex = "";
		// Each created instance is appended to the static list in ProfileBaseActivity.
		actList.add(this);

		TextView titleText = (TextView) findViewById(R.id.txt_page_title);
		titleText.setText(R.string.profile_gender);

		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.lay_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView info = (TextView) findViewById(R.id.txtInfo);
		info.setText(Html.fromHtml(getString(R.string.gender_welcome)));


		txtAddinfo = (TextView) findViewById(R.id.txtAddinfo);

		togMan = (ToggleButton) findViewById(R.id.togMan);
		togMan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A ToggleButton flips its own state before this listener runs. Tapping an already
				// checked toggle unchecks it and clears user_sex, so no gender is chosen.
				if(togMan.isChecked()) {
					user_sex = "M";
					togMan.setChecked(true);
					togWoman.setChecked(false);
					txtAddinfo.setText( Html.fromHtml(getString(R.string.gender_man)));
					JBfunction.expandOrCollapse(txtAddinfo, true);
				} else {
					user_sex = "";
				}
			}
		});

		togWoman = (ToggleButton) findViewById(R.id.togWoman);
		togWoman.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the man toggle: selecting this one sets "F" and unchecks the other;
				// unchecking it clears user_sex.
				if(togWoman.isChecked()) {
					user_sex = "F";
					togWoman.setChecked(true);
					togMan.setChecked(false);
					txtAddinfo.setText(Html.fromHtml(getString(R.string.gender_woman)));
					JBfunction.expandOrCollapse(txtAddinfo, true);
				} else {
					user_sex = "";
				}
			}
		});

		// 이용약관 동의
		chkAll = (CheckBox) findViewById(R.id.chkAll);
		txtAll = (TextView) findViewById(R.id.txtAll);
		chkTerms = (CheckBox) findViewById(R.id.chkTerms);
		txtTerms = (TextView) findViewById(R.id.txtTerms);
		chkPrivacy = (CheckBox) findViewById(R.id.chkPrivacy);
		txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
		chkGps = (CheckBox) findViewById(R.id.chkGps);
		txtGps = (TextView) findViewById(R.id.txtGps);

		txtAll.setText(Html.fromHtml(getString(R.string.agree_all)));
		chkAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Boolean chk;
				// The master box only pushes its state down: ticking it checks all three,
				// unticking clears all three, and changing a single box afterwards leaves chkAll
				// as it was.
				if (chkAll.isChecked())
					chk = true;
				else
					chk = false;

				chkTerms.setChecked(chk);
				chkPrivacy.setChecked(chk);
				chkGps.setChecked(chk);
			}
		});


		txtTerms.setText(Html.fromHtml(getString(R.string.agree_service)));
		// Each consent label opens TermsActivity with its own index: 0 for the service terms, 1
		// for the privacy text and 2 for the gps text.
		txtTerms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ProfileGender.this, TermsActivity.class);
				i.putExtra("index", 0);
				startActivity(i);
			}
		});

		txtPrivacy.setText(Html.fromHtml(getString(R.string.agree_private)));
		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ProfileGender.this, TermsActivity.class);
				i.putExtra("index", 1);
				startActivity(i);
			}
		});

		txtGps.setText(Html.fromHtml(getString(R.string.agree_gps)));
		txtGps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ProfileGender.this, TermsActivity.class);
				i.putExtra("index", 2);
				startActivity(i);
			}
		});


		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveProcess();
			}
		});

		// The profile check runs on every creation; offline, the dialog cannot be dismissed except
		// by confirm, which finishes the screen.
		if (JBfunction.jbIsOnline(ProfileGender.this)) {
			new HttpInfo().execute();
		} else {
			new AlertDialog.Builder(ProfileGender.this).setTitle(R.string.infor)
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
	 * Checks run in a fixed order and only the first failure is reported: gender, then terms, then
	 * privacy, then gps. For example, with user_sex "F", terms ticked and privacy unticked, only
	 * the privacy alert shows and nothing is started; with all set, ProfileActivity opens and this
	 * screen is not finished.
	 */
	private void saveProcess() {
		if (user_sex.equals("")) {
			new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(getString(R.string.select_sex)).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
		} else if (!chkTerms.isChecked()){
			new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(getString(R.string.join_a_terms)).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							chkTerms.requestFocus();
						}
					}).show();
		}else if (!chkPrivacy.isChecked()) {
			new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(getString(R.string.join_a_private)).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							chkPrivacy.requestFocus();
						}
					}).show();
		}else if (!chkGps.isChecked()){
			new AlertDialog.Builder(context).setTitle(R.string.infor)
					.setMessage(getString(R.string.join_a_gps)).setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							chkGps.requestFocus();
						}
					}).show();
		} else {
			// nickname, profile page
			Intent i = new Intent(this, ProfileActivity.class);
			i.putExtra("user_sex", user_sex);
			i.putExtra("new_user", "Y");
			startActivity(i);
			overridePendingTransition(R.anim.slide_100to0, R.anim.slide_0to_100);
		}
	}

	private class HttpInfo extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(ProfileGender.this, true);
		}

		@Override
		protected String doInBackground(String... args1) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_sno", JBfunction.getMember(context, "user_sno"));
			// The uuid comes from DeviceUuidFactory here, while user_sno is the stored member
			// value.
			map.put("user_uuid", new DeviceUuidFactory(context).getDeviceUuid().toString());
			map.put("user_device", "A");

			// A null reply, or one without success, leaves success at 0 on a first run, which
			// onPostExecute treats as nothing to do.
			json = JBConn.httpRequest("https://app.chatservice.example/chat/profile_check.php", map);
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
			// Only codes 2 and 3 act: 2 closes this screen, 3 closes it and the main activity too,
			// and both dialogs are non-cancelable so confirm is the only exit. Any other code,
			// including 0 from a failed request, just removes the progress dialog and leaves the
			// form usable.
			if (success == 2) {
				new AlertDialog.Builder(ProfileGender.this).setTitle(R.string.infor)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();
			} else if (success == 3) {
				new AlertDialog.Builder(ProfileGender.this).setTitle(R.string.infor)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
								MainActivity.mainFinish();
							}
						}).show();
			}

			// Runs after any result dialog is shown, so the progress indicator is removed on every
			// path.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

}
