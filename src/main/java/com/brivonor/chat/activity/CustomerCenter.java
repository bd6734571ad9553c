/*
 * Collects a customer-center message, an optional reply email and photos from a Patio picker, then
 * uploads them as one multipart POST. onCreate reads the "mode" extra to choose the heading. The
 * submit button allows the upload only after a minimum length check, a confirmation dialog and an
 * online check. Camera and gallery results come back through onActivityResult into Patio, which
 * later supplies the thumbnail paths. HttpUploadTask downscales each photo with decodeFile,
 * recompresses it to JPEG under a size cap, posts everything and turns the JSON reply into either
 * a failure dialog or a success dialog that closes the screen.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andressantibanez.android.patio.Patio;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class CustomerCenter extends PinLockActivity implements Patio.PatioCallbacks {

	public Context context;
    /**
     * Request codes that onActivityResult uses to tell a camera result (3000) from a gallery
     * result (4000) before handing it to the matching Patio handler.
     */
    public static final int REQUEST_CODE_TAKE_PICTURE = 3000;
    public static final int REQUEST_CODE_ATTACH_PICTURE = 4000;

    private Patio mPatio;
    private EditText txtContents,txtEmail;
    private Button btnSubmit;

    private ProgressDialog ringProgressDialog;
    private ArrayList<String> photoPaths;
	private Bitmap bitmap;

	private int success;
	private JSONObject json;
	private String message;
	private Boolean flagPrePhoto;
	private JBProgressDialog progressDialog;
    private ImageView user_photo;
    private int count=0;
    MultipartEntity entity;

    private String mode;



    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
  	protected void onPause() {
  		super.onPause();
  		// Clears the shared MainActivity.another flag that onResume raises, so it is true only
  		// while this screen is in the foreground.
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
        setContentView(R.layout.customer_center);

        TextView tt = (TextView)findViewById(R.id.txt_page_title);
        tt.setText(R.string.title_customer);

        RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
        layBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

		context = this;
		txtContents = (EditText) findViewById(R.id.txt_contents);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
        // The launching intent must carry a "mode" extra, because equals is called on it directly.
        // "B" selects one heading and any other value selects the other; the same value is sent as
        // the "mode" part of the upload.
        mode = getIntent().getStringExtra("mode");
        TextView txtMode = (TextView)findViewById(R.id.txtMode);



        if(mode.equals("B")) {
            txtMode.setText(getString(R.string.customer_content8));
        }else{
            txtMode.setText(getString(R.string.customer_content3));
        }
        
        mPatio = (Patio) findViewById(R.id.patio);
        // Patio reports its camera and gallery button taps back through onTakePictureClick and
        // onAddPictureClick.
        mPatio.setCallbacksListener(this);
    
        btnSubmit = (Button)findViewById(R.id.bt_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

                // Messages shorter than 10 characters, counted before trimming, only get an info
                // dialog that refocuses the text box; nothing is sent.
                if(txtContents.getText().toString().length()<10){
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);

                    ab.setTitle(R.string.infor)
                            .setMessage(R.string.customer_content2)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    txtContents.requestFocus();

                                }
                            }).show();

                }else {
                    AlertDialog.Builder ab = new AlertDialog.Builder(context);
                    ab.setTitle(R.string.confirm);

                    // An empty email chooses a message without an address; otherwise the address
                    // is formatted into the confirmation text so the user can check it.
                    if (txtEmail.getText().toString().length() == 0) {
                        ab.setMessage(getString(R.string.customer_con2));
                    } else {
                        ab.setMessage(String.format(getString(R.string.customer_con), txtEmail.getText().toString()));

                    }
                    ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Connectivity is checked only after the user confirms. The task
                            // starts with no parameters because it reads the text fields and Patio
                            // directly.
                            if (JBfunction.jbIsOnline(CustomerCenter.this)) {

                                new HttpUploadTask().execute();
                            } else {
                                AlertDialog.Builder ab = new AlertDialog.Builder(CustomerCenter.this);
                                ab.setTitle(R.string.infor)
                                        .setMessage(R.string.internet)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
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
  
    @Override
    public void onTakePictureClick() {

        // Patio builds the capture intent; the result returns through onActivityResult under
        // REQUEST_CODE_TAKE_PICTURE.
        Intent intent = mPatio.getTakePictureIntent();
        startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE); 
    }

    @Override
    public void onAddPictureClick() {
        Intent intent = mPatio.getAttachPictureIntent(); 
        startActivityForResult(intent, REQUEST_CODE_ATTACH_PICTURE);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	
        // Any result other than RESULT_OK is ignored, which leaves Patio's photo list unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ATTACH_PICTURE) 
        {
            mPatio.handleAttachPictureResult(data);
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_TAKE_PICTURE) 
        {
            mPatio.handleTakePictureResult(data); 
        }
    }
 
  

   /**
    * Decodes an image at a power-of-two sample size. A bounds-only pass reads the dimensions, then
    * both are halved while each is at least 2000 pixels. For 4000×3000, one halving gives
    * 2000×1500; the height is now under 2000, so scale is 2 and the result is about 2000×1500.
    */
   public Bitmap decodeFile (String path){
       BitmapFactory.Options o = new BitmapFactory.Options();
       // With inJustDecodeBounds set, BitmapFactory fills outWidth and outHeight without
       // allocating pixels, so this first call returns no bitmap.
       o.inJustDecodeBounds = true;
       Bitmap bitmap = BitmapFactory.decodeFile(path, o);

      int width_tmp = o.outWidth
  			, height_tmp = o.outHeight;
  		int scale = 1;

  		while (true) {
  			// The loop stops as soon as either side drops below 2000, so a 5000×1500 image is
  			// decoded at full size.
  			if (width_tmp < 2000 || height_tmp < 2000)
  				break;
  			width_tmp /= 2;
  			height_tmp /= 2;
  			scale *= 2;
  		}

  		BitmapFactory.Options o2 = new BitmapFactory.Options();
  		o2.inSampleSize = scale;

        bitmap = BitmapFactory.decodeFile(path, o2);

        return bitmap;

   }




    /**
     * Runs the upload. onPreExecute shows a non-cancelable spinner on the UI thread,
     * doInBackground builds and posts the multipart body, and onPostExecute dismisses the spinner
     * and reports the reply. The result is null when encoding fails or multipost returns nothing.
     */
    private class HttpUploadTask extends AsyncTask<String, Void, String> {
		


		String sResponse = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ringProgressDialog = new ProgressDialog(CustomerCenter.this);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ringProgressDialog.setTitle("");
			ringProgressDialog.setMessage(getString(R.string.http_ing));
			ringProgressDialog.setCancelable(false);
			ringProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			 
            Charset charset = Charset.forName("UTF-8"); 
            String requestURL =    "https://app.chat-service.example/chat/customer_center.php";
   
            // BROWSER_COMPATIBLE mode writes the parts the way a browser form upload would, and
            // every text part below is encoded as UTF-8.
            MultipartEntity reqEntity = new MultipartEntity(
                org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE); 
            
	            try {

                    // The member serial and UUID come from JBfunction.getMember, and "A" is sent
                    // as the device type.
                    StringBody user_sno = new StringBody(JBfunction.getMember(context,"user_sno"), charset);
                    StringBody user_uuid = new StringBody(JBfunction.getMember(context,"user_uuid"), charset);
	                StringBody user_device = new StringBody("A", charset);
	                // Content and email are trimmed here, so surrounding spaces are not sent even
	                // though the length check counted them.
	                StringBody content = new StringBody(txtContents.getText().toString().trim(), charset);
                    StringBody email = new StringBody(txtEmail.getText().toString().trim(), charset);
                    StringBody mode1 = new StringBody(mode, charset);

                    reqEntity.addPart("user_sno", user_sno);
                    reqEntity.addPart("user_uuid", user_uuid);
	                reqEntity.addPart("content", content);	                
                    reqEntity.addPart("email", email);
                    reqEntity.addPart("mode", mode1);
                    reqEntity.addPart("user_device", user_device);

                    
                    // Patio's thumbnail paths are read at send time, so any photo added or removed
                    // before confirming is included or left out. A null list sends the form
                    // without files.
                    photoPaths = mPatio.getThumbnailsPaths();
                    
                    if(photoPaths!=null){
	                    for(int i=0;i<photoPaths.size();i++){

	                    	Bitmap bitmap = decodeFile(photoPaths.get(i).toString());
                            
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            
                            // options holds the current JPEG quality and starts at 100 to match
                            // the first compress call.
                            int options = 100;
                            
                            // Sizes are whole kilobytes by integer division, so anything up to
                            // 401×1024−1 bytes passes the 400 check. For example, a photo at 900
                            // KB at quality 100, 600 KB at 90 and 380 KB at 80 stops at 80. If the
                            // image is still too big at quality 0, that last encoding is sent
                            // anyway.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            
                            // Lower the JPEG quality until the image fits in 400 KB, down to quality 0
                            while ((bos.toByteArray().length / 1024) > 400 && options > 0) {
                                options -= 10;
                                // The stream is cleared before each retry so it holds only the
                                // latest encoding.
                                bos.reset();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
                            }
                            
                            byte[] data = bos.toByteArray();
                            
                            // All photos share the array-style part name "bf_file[]" and are named
                            // by list position, so the first is "0.jpg" and the second "1.jpg".
                            reqEntity.addPart("bf_file[]", new ByteArrayBody(data, "image/jpeg", i+""+".jpg"));
	                    }
                    }
                    
                    // multipost sends the request on this background thread, and its reply string
                    // is what onPostExecute parses.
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

			// A null reply, including one after the encoding exception above, shows the
			// poor-connection toast and leaves the form filled so the user can retry.
			if (sResponse == null) {
				JBfunction.Toast(CustomerCenter.this, getString(R.string.internet_nogood));	

			} else if (sResponse != null) {
				try {

					// The reply must be JSON with an integer "success" and a string "message"; a
					// missing key or a malformed body lands in the catch below.
					JSONObject JResponse = new JSONObject(sResponse);
					int success = JResponse.getInt("success");
					String message = JResponse.getString("message");

					// A success value of 0 shows the server message as plain text and keeps the
					// screen open. Any other value renders the message as HTML in a non-cancelable
					// dialog whose confirm button closes the activity.
					if (success == 0) {

						AlertDialog.Builder ab = new AlertDialog.Builder(context);
						ab.setTitle(R.string.fail)
								.setMessage(message)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

											}
										}).show();
					} else {

					
						AlertDialog.Builder ab = new AlertDialog.Builder(context);
						ab.setTitle(R.string.infor)
								.setMessage(Html.fromHtml(message))
								.setCancelable(false)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

                                                finish();

											}
										}).show();

					}

				} catch (Exception e) {
					// Parse failures are shown as a long toast and logged with the exception class
					// name as the tag.
					Toast.makeText(getApplicationContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
					Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

		}
	}

  


}
