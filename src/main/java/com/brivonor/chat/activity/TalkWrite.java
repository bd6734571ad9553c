/*
 * Lets the user edit one text post with an optional photo: on creation it loads the existing post
 * from the server into the text box and thumbnail, then lets the user pick, shoot or remove a
 * photo and submit. HttpInfo fills the screen and sets flagPrePhoto from whether a thumbnail came
 * back. selectImage and onActivityResult update bitmap, flag_pdel and flagPrePhoto. saveProcess
 * checks the text length and starts ImageUploadTask, which sends the text, the removal flag and
 * the JPEG-compressed bitmap as one multipart request. Both tasks read and write this activity's
 * fields, so each result is applied to the same screen that started it.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.BitmapBorderTrans;
import com.brivonor.chat.util.ImagePicker;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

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

public class TalkWrite extends PinLockActivity {
	private JSONObject json;
	private int success;
	private JBProgressDialog progressDialog;
	public Context context;
	/**
	 * True while a photo is shown, whether a server thumbnail or a newly picked one; it makes
	 * selectImage offer the delete option.
	 */
	private Boolean flagPrePhoto;
	/**
	 * Sent as flag_pdel. It becomes "Y" only after the user deletes the photo, and it is cleared
	 * again when a new photo is picked.
	 */
	private String flag_pdel ;
	/**
	 * Photo picked in this session; while it is null, no image part is added to the upload.
	 */
	private Bitmap bitmap;
	private ImageView user_photo; 
	private EditText txtContents;
	private Button btnSubmit;
	MultipartEntity entity;
	private ProgressDialog ringProgressDialog;

	@Override
	public void onDestroy() {
		// Dismisses whichever progress dialog is still showing so it is not left attached to a
		// finished window, then calls JBfunction.pinStart with the application context.
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (ringProgressDialog != null) {
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}
		JBfunction.pinStart(getApplicationContext()); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainActivity.another is true only between onResume and onPause of this screen.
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
		setContentView(R.layout.talk_write);
				
        TextView txtTitle = (TextView)findViewById(R.id.txt_page_title);
        txtTitle.setText(R.string.title_talk_write);
             
        RelativeLayout layBack = (RelativeLayout)findViewById(R.id.lay_back);
        layBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Button btnRight  = (Button)findViewById(R.id.btnRight);
        btnRight.setText(getString(R.string.save));
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		saveProcess();
        	}
        });
                 

		// context must be set before the getMember calls below and before either task runs, since
		// both read it.
		context = TalkWrite.this;
		
		// These are the defaults until HttpInfo reports whether the post already has a photo: no
		// delete option and no removal requested.
		flag_pdel = "";
		flagPrePhoto = false;
		
		txtContents = (EditText)findViewById(R.id.txt_contents);

		user_photo = (ImageView)findViewById(R.id.user_photo);
		btnSubmit = (Button) findViewById(R.id.bt_submit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				saveProcess();
			}
		});
		
		final TextView txtInfoAdd = (TextView)findViewById(R.id.txtInfoAdd);
		// The extra notice is made visible only when the stored member value user_sex equals "F";
		// otherwise it keeps its layout visibility.
		if(JBfunction.getMember(context, "user_sex").equals("F")) {
			txtInfoAdd.setVisibility(View.VISIBLE);
			txtInfoAdd.setText(Html.fromHtml( getString(R.string.talk_write_woman)));
		};
		
		txtInfoAdd.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, WebContents.class);				
				intent.putExtra("goTitle", getString(R.string.guide));
				intent.putExtra("goUrl", "https://app.chatservice.example/chat/web_g5_one.php?bo_table=terms&wr_id=4");
				startActivity(intent);
			}
		});

		// 이미지 수정 버튼
		ImageButton btnEdit = (ImageButton) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Passes the current flagPrePhoto so the menu matches the photo shown at the
				// moment of the tap.
				selectImage(flagPrePhoto);
			}
		});
		
		user_photo.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectImage(flagPrePhoto);
			}
		});
		
		if(JBfunction.jbIsOnline(this)) {
			new HttpInfo().execute();
		} else {
			// When offline, confirming this dialog closes the screen, because nothing can be
			// loaded.
			new AlertDialog.Builder(this)
			.setTitle(R.string.infor)
			.setMessage(R.string.internet)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							finish();
						}
					}).show();
		}

	}

	// 정보 수집하기
	private class HttpInfo extends AsyncTask<String, String, String> {
		// 로딩 시작
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = JBProgressDialog.show(context, true);
		}

		// 쓰레드로 처리
		@Override
		protected String doInBackground(String... args) {
			// Posts the member's user_sno and user_uuid with device "A" and keeps the JSON reply
			// in json. success is read here but acted on in onPostExecute on the UI thread; if the
			// key is missing, the exception is printed and success keeps its previous value.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");

			json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_get.php", params);

			if (json != null) {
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
			if (progressDialog != null) progressDialog.dismiss();

			// A null json means the request produced no reply, and the user only sees a connection
			// toast.
			if (json == null) { // 서버 접속 오류
				JBfunction.Toast(TalkWrite.this, getString(R.string.internet_nogood));
			} else {
				if (success == 1) {
					try {
						JBlog.i(json.toString());
						JSONObject json_write = json.getJSONObject("talk");
						txtContents.setText(json_write.getString("talk_memo"));
						
						// An empty talk_thum means there is no stored photo, so the placeholder is
						// shown and the delete option is hidden. Otherwise the thumbnail is loaded
						// as a 200x200 centre crop with a border, and deleting is allowed.
						if(json_write.getString("talk_thum").equals("")) {
							blankImage();
							flagPrePhoto = false;
						} else {
							Picasso.with(TalkWrite.this).load(json_write.getString("talk_thum")).resize(200,200).centerCrop()
				    		.transform(new BitmapBorderTrans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
							flagPrePhoto = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any success value other than 1 shows the placeholder and leaves the text box
					// empty.
					blankImage();
				}
			}
		}
		
	}
	
	public void onPickImage(View view) {
	}
	/**
	 * Request code shared by the camera and gallery intents, so both results land in the same case
	 * of onActivityResult.
	 */
	private static final int PICK_IMAGE_ID = 234;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    switch (requestCode) {
	    case PICK_IMAGE_ID:
	        // A null bitmap leaves the previous photo and both flags unchanged.
	        bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
	        if (bitmap != null) {
				user_photo.setImageBitmap(bitmap);
				// A newly picked photo replaces the old one, so any earlier delete request is
				// cleared.
				flag_pdel = "";
				flagPrePhoto = true;
			}
	        break;
	    default:
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	private void blankImage() {
		// Uses the same 200x200 crop and border as real thumbnails. It changes no flags; callers
		// set them.
		String user_photo_blank =  JBConn.serverUrl("https://img.chatservice.example/files/profile_no2.png");
		Picasso.with(TalkWrite.this).load(user_photo_blank).resize(200,200).centerCrop()
		.transform(new BitmapBorderTrans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
	}
	
	private void selectImage(Boolean flagD) {
		// Menu positions are fixed: 0 is gallery, 1 is camera and 2 is delete. Position 2 exists
		// only when flagD is true, so the item numbers in the handler depend on this add order.
		final List<String> listItems = new ArrayList<String>();
		listItems.add(getString(R.string.gellery));
		listItems.add(getString(R.string.camera));
		if(flagD == true) {
			listItems.add(getString(R.string.del_photo));
		}
		final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.photo_select));
		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				if (item == 1) {
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra("return-data", true);
					// The camera is asked to write its picture to the file from
					// ImagePicker.getTempFile.
					i.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( ImagePicker.getTempFile(getApplicationContext())));
					startActivityForResult(i, PICK_IMAGE_ID);
					JBfunction.pinStop(context);
				} else if (item == 0) {
					Intent i = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					i.setType("image/*");
					startActivityForResult(Intent.createChooser(i,	getString(R.string.gallery_app)), PICK_IMAGE_ID);
					JBfunction.pinStop(context);
				} else if (item == 2) { // PHOTO DEL
					// Drops any picked bitmap so no image is uploaded, and sets flag_pdel to "Y"
					// so the removal is sent with the next save.
					bitmap = null;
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
        // Uses the untrimmed length. Fewer than 2 or more than 150 characters shows a dialog and
        // sends nothing; for example, 151 characters shows info_150 followed by now_length
        // formatted with 151. Only 2 to 150 characters inclusive, while online, starts the upload.
        if ( txtContents.getText().toString().length()  < 2 ){
    		new AlertDialog.Builder(context)
        	.setTitle(R.string.infor)
        	.setMessage(R.string.send_2)
        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			txtContents.requestFocus();
        		}
        	}).show();
        } else if ( txtContents.getText().toString().length() > 150 ) {
        	String msg = getString(R.string.info_150)  +  String.format(getString(R.string.now_length), Integer.toString( txtContents.length()) );
    		new AlertDialog.Builder(context)
        	.setTitle(R.string.infor)
        	.setMessage(msg)
        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        		}
        	}).show();
        } else {
        	if(JBfunction.jbIsOnline(this))  {
        		new ImageUploadTask().execute();
        	} else {
    			new AlertDialog.Builder(this)
        		.setTitle(R.string.infor)
        		.setMessage(R.string.internet)
        		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		}).show();
        	}
        }
	}
	
	private int count = 0;

	private class ImageUploadTask extends AsyncTask<String, Void, String> {
		String sResponse = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This dialog cannot be cancelled, so it blocks further taps on both save buttons
			// until onPostExecute dismisses it.
			ringProgressDialog = ProgressDialog.show(TalkWrite.this, "", getString(R.string.http_ing), false, false);
		}

		@Override
		protected String doInBackground(String... params) {

			Charset charset = Charset.forName("UTF-8");
			String requestURL = "https://app.chatservice.example/chat/talk_write.php";

			MultipartEntity reqEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				StringBody user_sno = new StringBody(JBfunction.getMember(context, "user_sno"), charset);
				StringBody user_uuid = new StringBody(JBfunction.getMember(context, "user_uuid"), charset);
				StringBody user_device = new StringBody("A", charset);
				// The text is trimmed here, even though the length check used the untrimmed text.
				StringBody content = new StringBody(txtContents.getText().toString().trim(), charset);
				StringBody flagPdel = new StringBody(flag_pdel, charset);

				reqEntity.addPart("user_sno", user_sno);
				reqEntity.addPart("user_uuid", user_uuid);
				reqEntity.addPart("user_device", user_device);
				reqEntity.addPart("content", content);
				reqEntity.addPart("flag_pdel", flagPdel);

				if (bitmap != null) {
	                 // The file name is user_sno plus ".jpg", for example "42.jpg" for member 42.
	                 String filename =  JBfunction.getMember(context, "user_sno") + ".jpg";
					 ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                 // Starts at quality 100 and lowers it by 10 while the JPEG is over 400 KB
	                 // (bytes integer-divided by 1024), stopping at 0. For example, sizes of 600
	                 // KB at 100, 450 KB at 90 and 380 KB at 80 stop the loop at quality 80. There
	                 // are at most 11 compress passes.
	                 int options = 100;
	                 bitmap.compress(CompressFormat.JPEG, 100, bos);
	                 while (bos.toByteArray().length / 1024 > 400 && options > 0) {
	                     options -= 10;
	                     bos.reset();
	                     bitmap.compress(CompressFormat.JPEG, options, bos);
	                 }
	                 ContentBody contentPart = new ByteArrayBody(bos.toByteArray(), filename);
	                 reqEntity.addPart( "bf_file[]", contentPart);
				}
    
				// The reply string goes to onPostExecute. If UnsupportedEncodingException is
				// thrown before this line, sResponse stays null.
				sResponse = JBfunction.multipost(requestURL, reqEntity);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return sResponse;
		}

		@Override
		protected void onPostExecute(String sResponse) {

			if (ringProgressDialog != null)
				ringProgressDialog.dismiss();

			// A null reply is shown as a connection toast.
			if (sResponse == null) {
				JBfunction.Toast(TalkWrite.this, getString(R.string.internet_nogood));
			} else {

				if (sResponse != null) {
					try {
						// The reply must hold an integer success and a string message. Missing
						// keys or malformed JSON fall into the catch, which toasts and logs the
						// exception message.
						JSONObject JResponse = new JSONObject(sResponse);
						int success = JResponse.getInt("success");
						String message = JResponse.getString("message");

						// success 0 shows the server message in a failure dialog and keeps the
						// screen open, so the user can retry.
						if (success == 0) {

							new AlertDialog.Builder(context)
									.setTitle(R.string.fail)
									.setMessage(message )
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {

												}
											}).show();

						} else { // SUCCESS 

							// For any other success value, an empty message toasts and returns to
							// main tab 0 at once. Otherwise the HTML message appears in a dialog
							// that cannot be cancelled, and only its confirm button returns to tab
							// 0 and closes this screen.
							if(message.equals("")) {
								JBfunction.JBToast(TalkWrite.this, getString(R.string.join_ok));
								MainActivity.fragmentReplace(0);
								finish();
							} else {

								new AlertDialog.Builder(context)
								.setTitle(R.string.infor)
								.setMessage(Html.fromHtml(message))
								.setCancelable(false)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												MainActivity.fragmentReplace(0);
												finish();
											}
										}).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
				}
			}
		}
	}

}
