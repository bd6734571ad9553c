/*
 * Edits the user's chat profile (nickname, sex, age, subject, nation and photo) and saves it to
 * the server as a multipart form. onCreate sends visitors who are neither logged in nor flagged as
 * new users to ProfileGender. Otherwise it builds the form: existing members get their current
 * values loaded by HttpInfo, while new users get sex preselected from the intent and a blank
 * photo. Photo and nation picks return through onActivityResult, which sets bitmap, flag_pdel and
 * flagPrePhoto for selectImage and ImageUploadTask to read later. saveProcess validates fields in
 * a fixed order before starting ImageUploadTask, whose success response rewrites stored member
 * data and finishes every activity in actList.
 */
package com.brivonor.chat.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.util.BitmapBorderTrans;
import com.brivonor.chat.util.DeviceUuidFactory;
import com.brivonor.chat.util.ImagePicker;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends ProfileBaseActivity {
	/**
	 * Static Context set in onCreate. The tasks and dialogs use it for JBfunction,
	 * DeviceUuidFactory and AlertDialog calls.
	 */
	public static Context context;
	private ProgressDialog ringProgressDialog;
	
	/**
	 * Request code shared by the camera and gallery launches; onActivityResult routes both results
	 * to the same branch.
	 */
	private static final int PICK_IMAGE_ID = 789;
	/**
	 * The newly chosen photo. Null means no file part is sent on save; it is set by
	 * onActivityResult and cleared by the delete option.
	 */
	private Bitmap bitmap;
	private ImageView user_photo;
	
	private Button btnSave;
	
	private EditText edtName;
	private RadioButton radioSexM;
	private RadioButton radioSexF;
	
	/**
	 * Spinner texts captured by saveProcess right after they pass validation, so the background
	 * upload sends exactly the checked values.
	 */
	private String age;
	private String subject;
	private Spinner sp;
	private Spinner sp2;
	/**
	 * Comes from the intent or the server; sexUpdate checks the female radio only for "F", and any
	 * other value, including "", checks the male radio.
	 */
	private String user_sex;
	/**
	 * "Y" after the user chooses delete, "" otherwise; it is sent as flag_pdel and reset to ""
	 * whenever a new image arrives.
	 */
	private String flag_pdel;
	
	/**
	 * Request code for NationActivity; the returned user_nation becomes the nation button's text,
	 * which is what gets uploaded.
	 */
	private static final int PICK_NATION_ID = 4433;
	private Button btnNation;
	
	/**
	 * True while a real photo is shown (server thumbnail or new pick); selectImage offers the
	 * third, delete item only when it is true.
	 */
	private Boolean flagPrePhoto;
	
	/**
	 * success and json are written by HttpInfo on its background thread and read in its
	 * onPostExecute; if the JSON has no readable success, success keeps its previous value.
	 */
	private int success;
	private String message;
	private JSONObject json;
	private JBProgressDialog progressDialog;
	
	@Override
    public void onBackPressed() {	//폰의 백버튼을 눌를때
    	super.onBackPressed();
    }
	@Override
	public void onDestroy() {
		// Both dialogs are dismissed and nulled here, so a task still running cannot leave one
		// open after the window is gone.
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if(ringProgressDialog!=null){
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}
		
		// Removing this instance keeps the finish loop after a successful save from reaching a
		// destroyed activity; pinStart pairs with the pinStop calls made when an external picker
		// is launched.
		actList.remove(this);
        JBfunction.pinStart(getApplicationContext());
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// MainActivity.another is true only between onResume and onPause of this screen.
		MainActivity.another=false;
	}
	@Override
	public void onResume(){
		super.onResume();
		MainActivity.another=true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		// context and the actList entry are set first, because the login check, the tasks and the
		// post-save finish loop all depend on them.
		context = ProfileActivity.this;
		actList.add(ProfileActivity.this);
		
		// Each creation starts with no delete request and no photo considered shown.
		flag_pdel="";
		flagPrePhoto = false;
		
		Intent iintent = getIntent();
	    String new_user = iintent.getStringExtra("new_user");
	    user_sex = iintent.getStringExtra("user_sex");
	    
	    // Missing extras become "" so the equals calls below cannot throw; a missing new_user is
	    // treated as an existing member.
	    if(new_user==null){ new_user=""; }
	    if(user_sex==null){ user_sex=""; }
		
		//회원이 아닌경우 gender 페이지로 이동함
		if(JBfunction.checkLogin(context)||new_user.equals("Y")){
			// title
			TextView tv = (TextView)findViewById(R.id.txt_page_title);
			// Reached when the user is logged in or the intent marks a new user with "Y"; the rest
			// of this branch builds and wires the form.
			tv.setText(R.string.profile);
	
			RelativeLayout lay_back = (RelativeLayout)findViewById(R.id.lay_back);
			lay_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
	
			// The header button and btnSave both call saveProcess, so either path goes through the
			// same validation.
			Button btnRight = (Button)findViewById(R.id.btnRight);
			btnRight.setText(R.string.save);
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveProcess();
				}
			});
	
			edtName = (EditText)findViewById(R.id.edtName);
			btnSave = (Button)findViewById(R.id.btnSave);
			
			radioSexM = (RadioButton)findViewById(R.id.radioSexM);
			radioSexF = (RadioButton)findViewById(R.id.radioSexF);
			
			user_photo = (ImageView)findViewById(R.id.user_photo);
			btnNation  = (Button)findViewById(R.id.btnNation);
			
			// Both radios call sexUpdate, which checks the radio matching user_sex again, and then
			// show the join_sex toast.
			radioSexM.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	sexUpdate();
			    	JBfunction.Toast(ProfileActivity.this, getString(R.string.join_sex));
			    }
			});
			radioSexF.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	sexUpdate();
			    	JBfunction.Toast(ProfileActivity.this, getString(R.string.join_sex));
			    }
			});
			
			ImageButton btnEdit = (ImageButton)findViewById(R.id.btnEdit);
			btnEdit.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// Passing flagPrePhoto lets the dialog add the delete item only when a photo
			    	// is currently displayed.
			    	selectImage(flagPrePhoto);
			    }
			});
			
			user_photo.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	selectImage(flagPrePhoto);
			    }
			});
			btnNation.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	// The chosen nation comes back to onActivityResult under PICK_NATION_ID.
			    	Intent intent = new Intent(context, NationActivity.class);
			    	startActivityForResult(intent, PICK_NATION_ID);
			    }
			});
	
	
			// Position 0 must stay the join_select placeholder, because saveProcess rejects any
			// selection whose text equals item 0; nineteen subject entries follow it.
			final YourObjectSpinnerAdapter adapter = new YourObjectSpinnerAdapter();			// 스피너 카테고리 셋팅
			adapter.addItems(getString(R.string.join_select));
			adapter.addItems(getString(R.string.join_1));
			adapter.addItems(getString(R.string.join_2));
			adapter.addItems(getString(R.string.join_3));
			adapter.addItems(getString(R.string.join_4));
	
			adapter.addItems(getString(R.string.join_5));
			adapter.addItems(getString(R.string.join_6));
			adapter.addItems(getString(R.string.join_7));
			adapter.addItems(getString(R.string.join_8));
			adapter.addItems(getString(R.string.join_9));
	
			adapter.addItems(getString(R.string.join_10));
			adapter.addItems(getString(R.string.join_11));
			adapter.addItems(getString(R.string.join_12));
			adapter.addItems(getString(R.string.join_13));
			adapter.addItems(getString(R.string.join_14));
			
			adapter.addItems(getString(R.string.join_15));
			adapter.addItems(getString(R.string.join_16));
			adapter.addItems(getString(R.string.join_17));
			adapter.addItems(getString(R.string.join_18));
			adapter.addItems(getString(R.string.join_19));
	
			sp  = (Spinner) findViewById(R.id.spn_subject);
			sp.setAdapter(adapter);
	
			final YourObjectSpinnerAdapter adapter2 = new YourObjectSpinnerAdapter();			// 스피너 카테고리 셋팅
			adapter2.addItems(getString(R.string.join_select));
			// Adds the ages "18" through "70" at positions 1 to 53; HttpInfo later selects the
			// server's user_age among these texts through JBfunction.selectValue.
			for(int jj=18;jj<71;jj++) {
				adapter2.addItems(Integer.toString(jj));
			}
			sp2  = (Spinner) findViewById(R.id.spn_age);
			sp2.setAdapter(adapter2);
	
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveProcess();
				}
			});
	
			// An empty new_user means an existing member, whose profile is fetched only when
			// online. Offline, a non-cancelable dialog closes the screen. New users skip the
			// server entirely.
			if (new_user.equals("")) {
				//인터넷 확인하고 infomation 호출함.
				if(JBfunction.jbIsOnline(this)) {
					new HttpInfo().execute();
				} else {
					new AlertDialog.Builder(this)
							.setMessage(R.string.internet)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							}).show();
				}
			} else { //회원정보를 새로 설정할 경우에는 서버 연결하지 않음.
				//sex 정보 업데이트 시키고
				sexUpdate();
				//이미지 처리
				blankImage();
			}
		} else {
			//gender 페이지로 이동
			Intent intent = new Intent(this,ProfileGender.class);
			// The redirect is followed by finish so Back does not return to an unusable profile
			// form.
			startActivity(intent);
			finish();
		}
	}

	public void onPickImage(View view) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PICK_IMAGE_ID:
				// A null result leaves the shown photo and both flags unchanged; a picked image
				// cancels any earlier delete request and enables the delete option.
				bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
				if (bitmap != null) {
					user_photo.setImageBitmap(bitmap);
					flag_pdel="";
					flagPrePhoto = true; //이미지선택한경우 처리
				}
				break;
			case PICK_NATION_ID:
				// data is null when the nation picker closes without a result, so the button keeps
				// its previous text.
				if(data!=null) {
					String user_nation = data.getStringExtra("user_nation");
					//tv nation label change
					btnNation.setText(user_nation);
				}
				break;
	
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	//이미지 초기화
	private void blankImage() {
		//blank 이미지 보여주기
		Picasso.with(this).load(JBConn.serverUrl("https://img.chatapp.example/files/profile_no2.png")).resize(200, 200).centerCrop().transform(new BitmapBorderTrans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
	}
	
	//이미지선식
	private void selectImage(Boolean flagD) {
		// The dialog's click handler branches on these positions: 0 opens the gallery, 1 the
		// camera, 2 deletes. The order of the adds must match.
		List<String> listItems=new ArrayList<String>();
		listItems.add(getString(R.string.gellery));
		listItems.add(getString(R.string.camera));
		if(flagD){ listItems.add(getString(R.string.del_photo)); }
		
		CharSequence[] items=listItems.toArray(new CharSequence[listItems.size()]);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.photo_select));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item==1){			// 1. 카메라
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("return-data", true);
					// The camera is told to write into ImagePicker's temp file, which
					// ImagePicker.getImageFromResult then reads back under PICK_IMAGE_ID.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImagePicker.getTempFile(getApplicationContext())));
					startActivityForResult(intent, PICK_IMAGE_ID);
					JBfunction.pinStop(context);
				} else if(item==0){	// 0. 앨범에서
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery_app)), PICK_IMAGE_ID);
					JBfunction.pinStop(context);
				} else if(item==2){	// 2. 삭제
					//blank
					bitmap = null;
					// Delete works only locally until save: bitmap is nulled so no file is sent,
					// flag_pdel "Y" is sent instead, and flagPrePhoto false removes the delete
					// item next time.
					blankImage();
					flag_pdel = "Y";
					flagPrePhoto = false;
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	
	private void saveProcess(){
		// Checks run in order (sex, empty nickname, nickname length, age, subject), and the first
		// failure shows a dialog and moves focus. For example "  a " trims to "a", whose length of
		// 1 is under 2 and triggers join_215. Nicknames of 2 to 30 trimmed characters pass.
		if(!radioSexM.isChecked() && !radioSexF.isChecked()) {
			//enter sex
			new AlertDialog.Builder(context)
					.setTitle(R.string.infor)
					.setMessage(R.string.select_sex)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							radioSexM.requestFocus();
						}}).show();
		}else if(edtName.getText().toString().trim().length()==0) {
			//enter nick
			new AlertDialog.Builder(context)
					.setTitle(R.string.infor)
					.setMessage(R.string.join_nick)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edtName.requestFocus();
						}}).show();
		}else if(edtName.getText().toString().trim().length()<2 || edtName.getText().toString().trim().length()>30) {
			//enter nick
			new AlertDialog.Builder(context)
					.setTitle(R.string.infor)
					.setMessage(R.string.join_215)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							edtName.requestFocus();
						}}).show();
		}else {
			// The age is the displayed text; if it equals the text at position 0, the placeholder
			// is still selected. Choosing "25" stores "25".
			age = String.valueOf(sp2.getSelectedItem());
			if (String.valueOf(sp2.getItemAtPosition(0)).equals(age)) {
				//Please enter au1_cont_age
				new AlertDialog.Builder(context)
						.setTitle(R.string.infor)
						.setMessage(R.string.join_age)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								sp2.requestFocus();
							}}).show();
			} else {
				subject = String.valueOf(sp.getSelectedItem());
				if (String.valueOf(sp.getItemAtPosition(0)).equals(subject)) {
					//Please enter au1_cont_subject
					new AlertDialog.Builder(context)
							.setTitle(R.string.infor)
							.setMessage(R.string.join_subject)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									sp.requestFocus();
								}}).show();
				} else {
					// all is seccess : then saved. code
					if(JBfunction.jbIsOnline(this)){
						//data save process
						new ImageUploadTask().execute();
					} else {
						// Offline, the user is only told; no upload is queued or retried.
						new AlertDialog.Builder(this)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								}).show();
					}
				}
			}
		}
	}
	
	private void sexUpdate(){
		if(user_sex.equals("F")){
			radioSexF.setChecked(true);
		}else{ //M, ""
			radioSexM.setChecked(true);
		}
	}
	
	/**
	 * Uploads the validated profile on a background thread. The fields and the optional photo go
	 * into one multipart request, and the JSON reply is handled on the UI thread.
	 */
	private class ImageUploadTask extends AsyncTask<String,Void,String> {
		String sResponse = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so the form cannot be resubmitted while an upload
			// runs.
			ringProgressDialog = ProgressDialog.show(ProfileActivity.this, "", getString(R.string.http_ing), false, false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			String sex=null;
			// Any state other than male checked is sent as "F"; saveProcess has already ensured
			// that one radio is checked.
			if(radioSexM.isChecked()) {	//남자
				sex = "M";
			} else {
				sex = "F";
			}
	
			final Charset chars = Charset.forName("UTF-8");
			final String requestURL = "https://app.chatapp.example/chat/profile_save.php";
	
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	
			try {
				// Every text part is encoded as UTF-8, so non-ASCII nicknames and nation names
				// reach the server intact.
				StringBody user_sno = new StringBody(JBfunction.getMember(ProfileActivity.context,"user_sno"), chars);
				StringBody user_name = new StringBody(edtName.getText().toString().trim(), chars);
				StringBody user_age = new StringBody(age, chars); //age
				StringBody user_sex = new StringBody(sex, chars);	//sex
				StringBody user_subject = new StringBody(subject,chars);	////subject
	
				DeviceUuidFactory uuid = new DeviceUuidFactory(ProfileActivity.context);
				StringBody user_uuid = new StringBody(uuid.getDeviceUuid().toString(),chars);
				// flag_pdel is sent even when empty, so the request always carries the part.
				StringBody flagPdel = new StringBody(flag_pdel,chars);	//photo del : Y or empty
				StringBody pp = new StringBody(JBfunction.jb_p(ProfileActivity.this),chars);
				StringBody pe = new StringBody(JBfunction.jb_e(ProfileActivity.this),chars);
				StringBody user_device = new StringBody("A",chars);
				StringBody user_nation = new StringBody(btnNation.getText().toString().trim(),chars);
	
				reqEntity.addPart("user_sno", user_sno);
				reqEntity.addPart("user_name", user_name);
				reqEntity.addPart("user_age", user_age);
				reqEntity.addPart("user_sex", user_sex);
				reqEntity.addPart("user_subject", user_subject);
				reqEntity.addPart("user_nation", user_nation);
				reqEntity.addPart("user_uuid", user_uuid);
				reqEntity.addPart("flag_pdel", flagPdel);
				reqEntity.addPart("pp", pp);
				reqEntity.addPart("pe", pe);
				reqEntity.addPart("user_device", user_device);
	
				if (bitmap != null) {
					// The file part is named after user_sno with a .jpg extension.
					String fileName = JBfunction.getMember(ProfileActivity.context,"user_sno") + ".jpg";
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Quality steps down 100, 90, 80 and so on, at most ten recompressions. The
					// size test uses integer KB, so 410,000 bytes (400 KB) already passes. At
					// quality 0 the loop stops even if the JPEG is still larger.
					int options = 100;
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	
					// lower the JPEG quality until the image is at most 400 KB, down to quality 0
					while (bos.toByteArray().length / 1024 > 400 && options > 0) {
						options -= 10;
						bos.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
					}
	
					ContentBody contentPart = new ByteArrayBody(bos.toByteArray(), fileName);
					reqEntity.addPart("bf_file[]", contentPart);
				}
	
				// sResponse stays null if the encoding fails or if multipost returns null;
				// onPostExecute treats null as a failed connection.
				sResponse = JBfunction.multipost(requestURL,reqEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return sResponse;
		}
	
		@Override
		protected void onPostExecute(String sResponse) {
			if(ringProgressDialog!=null){ ringProgressDialog.dismiss(); }
			
			if(sResponse==null) {	//인터넷 연결 실패
				JBfunction.Toast(ProfileActivity.this, getString(R.string.internet_nogood));
			} else if(sResponse!=null){
				try {
					JSONObject JResponse = new JSONObject(sResponse);
					// success 0 shows the server's message and leaves the stored data alone. Any
					// other value copies the returned user object into member storage. A missing
					// key throws and is only logged below.
					int success = JResponse.getInt("success");
					String message = JResponse.getString("message");
					if(success==0){ //실패
						new AlertDialog.Builder(context)
								.setTitle(R.string.infor)
								.setMessage(message)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										edtName.requestFocus();
									}
								}).show();
					}else{ //성공적으로 데이터 전송

						JSONObject json_user= JResponse.getJSONObject("user");
						//reset : user info
						JBfunction.setMember(context,"user_sno",json_user.getString("user_sno"));
						JBfunction.setMember(context,"user_uuid",json_user.getString("user_uuid"));
						JBfunction.setMember(context,"user_name",json_user.getString("user_name"));
						JBfunction.setMember(context,"user_age",json_user.getString("user_age"));
						JBfunction.setMember(context,"user_sex",json_user.getString("user_sex"));
						JBfunction.setMember(context,"user_subject",json_user.getString("user_subject"));
						JBfunction.setMember(context,"user_push",json_user.getString("user_push"));
						JBfunction.setMember(context,"user_bell",json_user.getString("user_bell"));
						JBfunction.setMember(context,"user_vib",json_user.getString("user_vib"));
						JBfunction.setMemberInt(context,"user_point",json_user.getInt("user_point"));
						JBfunction.setMember(context,"user_auth",json_user.getString("user_auth"));
						// Marks the app as logged in, so MainActivity treats the user as signed in
						// after this screen closes.
						MainActivity.flagLogin = true; //로그인 여부 확인용

						// An empty message saves silently with a toast; otherwise the HTML message
						// must be confirmed first. Both paths then show main fragment 0 and finish
						// every activity in actList, this one included.
						if(message.equals("")) {
							JBfunction.JBToast(ProfileActivity.this, getString(R.string.join_ok));
							MainActivity.fragmentReplace(0); //main 페이지로 이동 시킴

							// 이전 실행한 모든 activity를 종료함
							for (int i = 0; i < actList.size(); i++) {
								actList.get(i).finish();
							}
						} else {
							new AlertDialog.Builder(context)
									.setTitle(R.string.infor)
									.setMessage(Html.fromHtml(message))
									.setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MainActivity.fragmentReplace(0); //main 페이지로 이동 시킴

										// 이전 실행한 모든 activity를 종료함
										for (int i = 0; i < actList.size(); i++) {
											actList.get(i).finish();
										}
									}
									}).show();
						}
					}
				} catch(Exception e) {
					// Malformed JSON or a missing field ends here; the progress dialog was already
					// dismissed above.
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

		}
	}
	
	
	/**
	 * Fetches the member's current profile, identified by user_sno, the device UUID and device
	 * type "A", and fills the form with it.
	 */
	private class HttpInfo extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog= JBProgressDialog.show(ProfileActivity.this,true);
		}
		
		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ProfileActivity.context,"user_sno"));
			DeviceUuidFactory uuid = new DeviceUuidFactory(ProfileActivity.context);
			params.put("user_uuid", uuid.getDeviceUuid().toString());
			params.put("user_device", "A");
			
			String url = "https://app.chatapp.example/chat/profile_get.php";
			// The result goes to the json field rather than the return value; onPostExecute reads
			// the field.
			json = JBConn.httpRequest(url, params);
			
			if(json!=null){
				try {
					success = json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			if(progressDialog!=null) progressDialog.dismiss();
			
			// Three outcomes: no response gives a toast; success 1 fills the form; any other
			// success shows the blank photo with no other changes.
			if(json==null) {	//인터넷 연결 실패
				JBfunction.Toast(ProfileActivity.this, getString(R.string.internet_nogood));
			} else if(success ==1){	//정상적으로 데이터를 받으면
				try {
					JSONObject json_user= json.getJSONObject("user");
					
					edtName.setText(json_user.getString("user_name"));
					btnNation.setText(json_user.getString("user_nation"));
					user_sex = json_user.getString("user_sex");
					// The server's sex replaces the intent value, so later radio taps revert to
					// it.
					sexUpdate();
					
					JBfunction.selectValue(sp, json_user.getString("user_subject"));
					JBfunction.selectValue(sp2, json_user.getString("user_age"));
					
					// An empty thumbnail shows the blank image and hides the delete option.
					// Otherwise the URL is loaded with the same 200 by 200 crop and border as
					// blankImage.
					if(json_user.getString("user_thum").equals("")){
						blankImage();
						flagPrePhoto = false;
					}else{
						Picasso.with(ProfileActivity.this).load(json_user.getString("user_thum")).resize(200, 200).centerCrop().transform(new BitmapBorderTrans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
						flagPrePhoto = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				blankImage();
			}
			
		}
	}
	
	
	/**
	 * Class for Spinner
	 *
	 */
	private class YourObjectSpinnerAdapter extends BaseAdapter {
		/**
		 * Insertion order is the spinner order; getItemId returns the position, and saveProcess
		 * relies on item 0 being the placeholder.
		 */
		private List<String> mItems = new ArrayList<String>();
	
	
		public void clear(){
			mItems.clear();
		}
	
		public void addItem(String yourObject) {
			mItems.add(yourObject);
		}
		public void addItems(String string) {
			mItems.add(string);
		}
	
		@Override
		public int getCount() { return mItems.size(); }
	
		@Override
		public Object getItem(int position) { return mItems.get(position); }
	
		@Override
		public long getItemId(int position) { return position; }
	
		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			// The two modes inflate different layouts, and the tag tells them apart, so a recycled
			// view from the other mode is inflated anew instead of reused.
			if(view == null || !view.getTag().toString().equals("DROPDOWN")) {
				view = getLayoutInflater().inflate(R.layout.custom_spinner_down, parent, false);
				view.setTag("DROPDOWN");
			}
	
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			String title = getTitle(position);
	
			textView.setText(title);
	
			return view;
		}
	
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Same tag check as the dropdown, using the closed-spinner layout tagged
			// "NON_DROPDOWN".
			if(view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
				view = getLayoutInflater().inflate(R.layout.custom_spinner, parent, false);
				view.setTag("NON_DROPDOWN");
			}
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			String title = getTitle(position);
	
			textView.setText(title);
			return view;
		}
	
		private String getTitle(int position) {
			// Any position outside the list yields "" instead of throwing.
			return position >= 0 && position < mItems.size() ? mItems.get(position).toString() : "";
		}
	}
	
}
