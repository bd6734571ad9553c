/*
 * Runs a withdrawal form where the user picks a point amount from a spinner, enters or reuses a
 * bank account, attaches photos and sends everything as a multipart request. Every resume calls
 * refresh, which runs HttpInfo to load the point balance and any registered bank; that sets
 * allPoint and id_bank, which the send button's checks rely on. The send button validates, asks
 * for confirmation and runs HttpUploadTask. The cancel button runs HttpOut to remove the
 * registered bank and then calls refresh again. Photos come from the Patio view through
 * startActivityForResult and onActivityResult, and their paths are read when the send button is
 * pressed.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andressantibanez.android.patio.Patio;
import com.google.android.gms.analytics.Tracker;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.YourObjectSpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class CashFormGlobal extends PinLockActivity implements Patio.PatioCallbacks {
	private ScrollView layScroll;
	private ProgressDialog ringProgressDialog;
	/**
	 * Request codes for the Patio camera and gallery intents; onActivityResult uses them to pick
	 * which Patio handler gets the returned data.
	 */
	public final static int REQUEST_CODE_TAKE_PICTURE = 1000;
	public final static int REQUEST_CODE_ATTACH_PICTURE = 2000;
	private LinearLayout layId;
	private LinearLayout layCancel;
	private TextView txtBank;
	private TextView txtPoint;
	private TextView txtPoint2;
	/**
	 * Balance from the last successful HttpInfo. It starts at 0, so until that reply arrives any
	 * chosen amount counts as over the balance and is rejected.
	 */
	private int allPoint = 0;
	private EditText edtAccount;
	private EditText edtNumber;
	private EditText edtPhone;
	/**
	 * Set to "" in onCreate and replaced by HttpInfo's "id_bank". A non-empty value means a bank
	 * is already registered, and the send button then skips the field checks.
	 */
	private String id_bank;
	/**
	 * Raw spinner label captured on send and uploaded as "cash_point" unchanged, commas and suffix
	 * included.
	 */
	private String cash;
	private Button btnCall;
	private Button btnCancel;
	private TextView txtFee;
	private Spinner sp;
	private EditText edtBank;
	private String userAuth;
	/**
	 * Thumbnail paths read from Patio when send is pressed; HttpUploadTask encodes each one as a
	 * JPEG part.
	 */
	private ArrayList<String> photoPaths;
	private Patio mPatio;
	private String cash_sno;
	private String message;
	private int success;
	/**
	 * Written by HttpInfo on its background thread and read back in its onPostExecute together
	 * with success and message.
	 */
	private JSONObject json;
	private EditText edtIban;
	public Context context;

    Tracker t;
	/**
	 * Runs on first start and again after returning from the camera or gallery, so balance and
	 * bank state are reloaded each time.
	 */
	@Override
	public void onResume() {
		super.onResume();
        MainActivity.another=true;
		refresh();

	}

	/**
	 * Clears the flag set in onResume, so MainActivity.another is true only while this screen is
	 * in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
        MainActivity.another=false;
	}
	/*
	 * 액티비티 완전종료
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	/*
	 * 백버튼 눌렀을때
	 */
	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation: the positive button finishes the activity and the
		// negative one only closes the dialog, keeping the input.
		AlertDialog.Builder ab = new AlertDialog.Builder(CashFormGlobal.this);
		ab.setTitle(R.string.confirm);
		ab.setMessage(R.string.info_input_out);
		ab.setPositiveButton(R.string.exit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(R.string.gogo,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				});
		ab.show();
	}

	/**
	 * Builds the views and fills the amount spinner. Item 0 is a placeholder that the send handler
	 * treats as "nothing chosen".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cash_form_global);
		TextView title = (TextView) findViewById(R.id.txt_page_title);
		title.setText(R.string.title_cash);
		RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
		layBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

        // This context is what the dialogs and the JBfunction member lookups use, including
        // those inside the tasks.
        context=this;
		id_bank = "";
		userAuth = JBfunction.getMember(context, "user_auth"); // stored back as it is after a request
		layId = (LinearLayout) findViewById(R.id.layId);
		layCancel = (LinearLayout) findViewById(R.id.layCancel);
		mPatio = (Patio) findViewById(R.id.patio);
		mPatio.setCallbacksListener(this);
		layScroll = (ScrollView) findViewById(R.id.layScroll);
		txtPoint = (TextView) findViewById(R.id.txtPoint);
		txtPoint2 = (TextView) findViewById(R.id.txtPoint2);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		txtFee = (TextView) findViewById(R.id.txtFee);
		txtBank = (TextView) findViewById(R.id.txtBank);
		edtBank = (EditText) findViewById(R.id.edtBank);
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtNumber = (EditText) findViewById(R.id.edtNumber);
		edtIban = (EditText) findViewById(R.id.edtIban);
		// Forces upper case on the bank detail fields, so the text uploaded later is already
		// capitalised.
		edtBank.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		edtAccount.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		edtNumber.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		edtIban.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

		YourObjectSpinnerAdapter adapter = new YourObjectSpinnerAdapter(
				CashFormGlobal.this);
		adapter.addItems(getResources().getString(R.string.str_money));
		adapter.addItems(getResources().getString(R.string.str_money1));
		adapter.addItems(getResources().getString(R.string.str_money2));
		adapter.addItems(getResources().getString(R.string.str_money3));
		adapter.addItems(getResources().getString(R.string.str_money5));
		adapter.addItems(getResources().getString(R.string.str_money10));
		adapter.addItems(getResources().getString(R.string.str_money20));
		adapter.addItems(getResources().getString(R.string.str_money30));
		adapter.addItems(getResources().getString(R.string.str_money40));
		adapter.addItems(getResources().getString(R.string.str_money50));
		adapter.addItems(getResources().getString(R.string.str_money60));
		adapter.addItems(getResources().getString(R.string.str_money70));
		adapter.addItems(getResources().getString(R.string.str_money80));
		adapter.addItems(getResources().getString(R.string.str_money90));
		adapter.addItems(getResources().getString(R.string.str_money100));
		sp = (Spinner) findViewById(R.id.spnMoney);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				 // Position 0 is the placeholder, so the fee line is cleared instead of parsed.
				 if (position > 0){
					 // 15% fee is deducted; 100 fils make one unit of currency
					 int checkPoint = Integer.valueOf(String.valueOf(sp.getSelectedItem()).replace(",", "").replace(" point", ""));
					 // For a label such as "1,000 point", stripping "," and " point" gives 1000;
					 // the fee is (int)150.0 = 150, realSong is 850, and aed = 850 / 100 = 8 by
					 // integer division.
					 int checkFee = (int)(checkPoint * 0.15);
					 int realSong = checkPoint - checkFee;
					 int aed = realSong / 100;
				     txtFee.setText(Html.fromHtml(NumberFormat.getNumberInstance(Locale.US).format(realSong)+" fils ("+NumberFormat.getNumberInstance(Locale.US).format(aed)+" "+getString(R.string.str_won)+")<br><small><font color='#999999'>"+getResources().getString(R.string.str_susu)+"</font></small>"));
			     	  }else{
						txtFee.setText("");
			     	  }

							}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		// Send checks run in order: an amount is chosen, it does not exceed allPoint, and, if no
		// bank is registered, the bank fields and phone are filled. Each failure shows a dialog
		// and stops before the confirmation step.
		btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Paths are read at click time, so photos added or removed after that are not part
				// of this upload.
				photoPaths = mPatio.getThumbnailsPaths();
				cash = String.valueOf(sp.getSelectedItem());
				// Compares labels rather than the position, so picking the placeholder text counts
				// as no amount.
				if (String.valueOf(sp.getItemAtPosition(0)).equals(cash)) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.infor)
							.setMessage(R.string.str_money_not)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											sp.requestFocus();
										}
									}).show();

				} else { 
					// Parsed from the same label format the fee preview uses; a label that isn't
					// digits once "," and " point" are removed would make Integer.valueOf throw
					// here.
					int checkPoint = Integer.valueOf(cash.replace(",", "").replace(" point", ""));
					if (checkPoint > allPoint) {
						new AlertDialog.Builder(context)
								.setTitle(R.string.infor)
								.setMessage(R.string.str_money_over)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												sp.requestFocus();
											}
										}).show();

					}else{ 
						 

					 // The bank fields are checked only when no bank is registered. With a
					 // registered bank they are uploaded as they stand, even if empty.
					 if (id_bank.equals("")) {
						if (edtBank.getText().toString().trim().length() == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(R.string.str_bank_not)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													edtBank.requestFocus();
												}
											}).show();
							return;
						} else if (edtAccount.getText().toString().trim()
								.length() == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(R.string.str_bank_not)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													edtAccount.requestFocus();
												}
											}).show();
							return;
						} else if (edtNumber.getText().toString().trim().length() == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(R.string.str_bank_not)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													edtNumber.requestFocus();
												}
											}).show();
							return;
						} else if (edtIban.getText().toString().trim().length() == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(R.string.str_bank_not)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													edtIban.requestFocus();
												}
											}).show();
							return;
						} else if (edtPhone.getText().toString().trim().length() == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(R.string.str_account_not)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													edtPhone.requestFocus();
												}
											}).show();
							return;
						}

					} 
					
					 
					// Final confirmation; only its positive button starts the upload, and only
					// when JBfunction.jbIsOnline reports a connection.
					AlertDialog.Builder ab = new AlertDialog.Builder(
							CashFormGlobal.this);
					ab.setTitle(R.string.confirm);
					ab.setMessage(getString(R.string.cash_go_ok));
					ab.setPositiveButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									if (JBfunction.jbIsOnline(CashFormGlobal.this)) {
										new HttpUploadTask()
												.execute();
									} else {
										new AlertDialog.Builder(
												CashFormGlobal.this)
												.setTitle(R.string.infor)
												.setMessage(R.string.internet)
												.setPositiveButton(
														R.string.confirm,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();
									}

								}
							})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											return;
										}
									});
					ab.show();
				}
				}

			}
		});
		// Asks before removing the registered bank; on confirmation HttpOut runs if online, and
		// otherwise an informational dialog is shown.
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.confirm_del);
				ab.setMessage(R.string.private_delete_info);
				ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						 
						if (JBfunction.jbIsOnline(CashFormGlobal.this)) {
							new HttpOut()
									.execute();
						} else {
							new AlertDialog.Builder(CashFormGlobal.this)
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
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								return;
							}
						});
				ab.show();
			}
		});

	}

 
	/**
	 * Starts HttpInfo when online. When offline it shows a non-cancelable dialog whose only button
	 * finishes the activity, because the form can't run without a balance.
	 */
	private void refresh() {
		if (JBfunction.jbIsOnline(this)) {
			new HttpInfo().execute();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.infor)
					.setMessage(R.string.internet)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).show();
		}
	}

	
	/**
	 * Patio callback; the result comes back through onActivityResult with
	 * REQUEST_CODE_TAKE_PICTURE.
	 */
	@Override
	public void onTakePictureClick() {
		Intent intent = mPatio.getTakePictureIntent();
		startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

	}

	@Override
	public void onAddPictureClick() {
		Intent intent = mPatio.getAttachPictureIntent();
		startActivityForResult(intent, REQUEST_CODE_ATTACH_PICTURE);

	}

	/**
	 * The two checks are independent. A result that isn't RESULT_OK or has another request code is
	 * ignored, leaving Patio's thumbnails unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ATTACH_PICTURE) {
			mPatio.handleAttachPictureResult(data);
		}
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PICTURE) {
			mPatio.handleTakePictureResult(data);
		}

	}

	/**
	 * Reads only the image bounds first, then decodes with a power-of-two inSampleSize. Example:
	 * 4000x3000 halves once to 2000x1500, stops because 1500 < 2000, and decodes with scale 2.
	 */
	public Bitmap decodeFile(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
		final int REQUIRED_SIZE = 2000;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// halve the sample size while both sides are still at least REQUIRED_SIZE
		while (true) {
			// Stops as soon as either side drops below REQUIRED_SIZE, so a narrow image such as
			// 5000x1000 is decoded at full size.
			if (width_tmp < REQUIRED_SIZE || height_tmp < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(filePath, o2);
	}

	/**
	 * Uploads the withdrawal request and photos on a background thread; onPostExecute shows the
	 * server's message and finishes the activity when "success" is not 0.
	 */
	private class HttpUploadTask extends AsyncTask<String, Void, String> {
		String sResponse = null;

		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared ringProgressDialog field; setCancelable(false) keeps it up
			// until onPostExecute dismisses it.
			ringProgressDialog = new ProgressDialog(CashFormGlobal.this);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ringProgressDialog.setTitle("");
			ringProgressDialog.setMessage(getString(R.string.http_ing));
			ringProgressDialog.setCancelable(false);
			ringProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			String charset = "UTF-8";
			String requestURL = "https://app.chat-service.example/chat/cash_form_global.php";
			// Text parts are UTF-8 StringBodies. The member values come from JBfunction.getMember,
			// and the form values are read from the edit fields at upload time.
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {

				StringBody user_sno = new StringBody(
						JBfunction.getMember(context, "user_sno"),
						Charset.forName(charset));
				StringBody user_uuid = new StringBody(
						JBfunction.getMember(context, "user_uuid"),
						Charset.forName(charset));
				StringBody user_device = new StringBody("A",
						Charset.forName(charset));

				StringBody cash_bank = new StringBody(edtBank.getText()
						.toString().trim(), Charset.forName(charset));
				StringBody cash_account = new StringBody(edtAccount.getText()
						.toString().trim(), Charset.forName(charset));
				StringBody cash_number = new StringBody(edtNumber.getText()
						.toString().trim(), Charset.forName(charset));
				StringBody cash_iban = new StringBody(edtIban.getText()
						.toString().trim(), Charset.forName(charset));
				StringBody id_phone = new StringBody(edtPhone.getText()
						.toString().trim(), Charset.forName(charset));
				StringBody cash_point = new StringBody(cash, Charset.forName(charset));
				reqEntity.addPart("user_sno", user_sno);
				reqEntity.addPart("user_uuid", user_uuid);
				reqEntity.addPart("cash_bank", cash_bank);
				reqEntity.addPart("cash_account", cash_account);
				reqEntity.addPart("cash_number", cash_number);
				reqEntity.addPart("cash_iban", cash_iban);
				reqEntity.addPart("id_phone", id_phone);
				reqEntity.addPart("cash_point", cash_point);
				reqEntity.addPart("user_device", user_device);

				// Each photo becomes a "bf_file[]" part named by its index, such as 0.jpg and
				// 1.jpg; unreadable paths are skipped without renumbering.
				if (photoPaths != null) {
					for (int i = 0; i < photoPaths.size(); i++) {
						Bitmap bitmap = decodeFile(photoPaths.get(i));
						if (bitmap == null) continue; // removed or unreadable since it was attached
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int options = 100;
						// The first pass is always at quality 100, and options starts at 100 to
						// match it.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						// lower JPEG quality until the image is at most 400 KB, down to quality 0
						while (bos.toByteArray().length / 1024 > 400 && options > 0) {
							// Each pass drops quality by 10 and re-encodes from the bitmap into
							// the reset stream, so at most ten more passes run; a file still over
							// 400 KB at quality 0 is sent as it is.
							options -= 10;
							bos.reset();
							bitmap.compress(Bitmap.CompressFormat.JPEG,
									options, bos);
						}
						byte[] data = bos.toByteArray();
						reqEntity.addPart("bf_file[]", new ByteArrayBody(data,
								"image/jpeg", i + ".jpg"));
					}
				}
				// Only UnsupportedEncodingException is caught; when it is thrown sResponse stays
				// null and onPostExecute reports a network failure.
				sResponse = JBfunction.multipost(requestURL, reqEntity);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return sResponse;
		}

		 @Override
		 protected void onPostExecute(String sResponse) {
				if (ringProgressDialog != null) {
					ringProgressDialog.dismiss();
				}
				// A null reply is reported as a bad connection. A reply that isn't valid JSON, or
				// lacks "success" or "message", lands in the catch below as a toast.
				if (sResponse == null) {
					JBfunction
							.Toast(CashFormGlobal.this, getString(R.string.internet_nogood));
				} else if (sResponse != null) {
					try {
						JSONObject JResponse = new JSONObject(sResponse);
						int success = JResponse.getInt("success");
						String message = JResponse.getString("message");
						// Only 0 counts as failure; the user stays on the form and can retry. Any
						// other value is treated as accepted.
						if (success == 0) {
							new AlertDialog.Builder(context)
									.setTitle(R.string.fail)
									.setMessage(message)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						} else {
							new AlertDialog.Builder(CashFormGlobal.this)
							.setTitle(R.string.str_cash_ok)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
								 			// Writes back the user_auth value read in onCreate
								 			// before the activity closes.
								 			JBfunction.setMember(context,
													"user_auth", userAuth);
											finish();
										}
									}).show();
						}

					} catch (Exception e) {
						// Parse errors are shown as a toast and logged; the activity stays open.
						Toast.makeText(getApplicationContext(), e.getMessage(),
								Toast.LENGTH_LONG).show();
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
				}
			}

	}

	/**
	 * Loads the balance and any registered bank into the shared fields, then switches between the
	 * entry form (layId) and the registered-bank view (layCancel).
	 */
	private class HttpInfo extends AsyncTask<String, String, String> {
		private JBProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each task keeps its own dialog, so a later task can't take the one this one dismisses.
			progressDialog = JBProgressDialog.show(CashFormGlobal.this,
					true);

		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");
			json = JBConn
					.httpRequest(
							"https://app.chat-service.example/chat/cash_global_info.php",
							params);
			// A null json is left for onPostExecute to report. A missing key throws and leaves
			// later keys unread; if "id_bank" is missing, id_bank keeps its previous value.
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
					id_bank = json.getString("id_bank");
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
			if (json == null) {
				JBfunction.Toast(CashFormGlobal.this,
						getString(R.string.internet_nogood));
			} else if (success == 1) {
				// A non-empty id_bank hides the entry form and shows the bank as HTML with the
				// cancel option; an empty one shows the form again.
				if (!id_bank.equals("")) {
					layId.setVisibility(View.GONE);
					layCancel.setVisibility(View.VISIBLE);
					txtBank.setText(Html.fromHtml(id_bank));
				} else {
					layId.setVisibility(View.VISIBLE);
					layCancel.setVisibility(View.GONE);
				}
				try {
					// allPoint is updated here, on the UI thread, and later checked by the send
					// button; the same value is stored as "user_point".
					allPoint = json.getInt("point_all");
					int allPoint2 = json.getInt("point_all2");
					txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint));
					txtPoint2.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint2));
					JBfunction.setMemberInt(context, "user_point", allPoint);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// Any success other than 1 shows the server message, and its button finishes the
				// activity.
				new AlertDialog.Builder(CashFormGlobal.this)
						.setTitle(R.string.infor)
						.setMessage(message)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).show();
			}

		}
	}

	/**
	 * Removes the registered bank. Its result is kept in task-local fields so it can't overwrite
	 * the success and message that HttpInfo uses.
	 */
	private class HttpOut extends AsyncTask<String, String, JSONObject> {
		private String message1;
		private int success1;
		private JBProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(CashFormGlobal.this,
					true);

		}

		@Override
		protected JSONObject doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");
			// A local json shadows the activity field, so this task leaves HttpInfo's reply
			// untouched.
			JSONObject json = JBConn
					.httpRequest(
							"https://app.chat-service.example/chat/cash_global_delete.php",
							params);
			if (json != null) {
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
		protected void onPostExecute(JSONObject json) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (json == null) {
				JBfunction.Toast(CashFormGlobal.this,
						getString(R.string.internet_nogood));
			} else if (success1 == 1) {
				// After a removal, the button calls refresh, which reruns HttpInfo; since id_bank
				// is then empty, the entry form is shown again.
				new AlertDialog.Builder(context).setTitle(R.string.infor)
						.setMessage(message1).setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
									refresh();
							}
						}).show();
			} else {
				// On failure the message is shown and the current view is kept as it was.
				new AlertDialog.Builder(context).setTitle(R.string.infor)
						.setMessage(message1)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int whichButton) {
								 
									}
								}).show();
			}

		}
	}

 
}
