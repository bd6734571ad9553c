/*
 * Lets the member turn points into a mobile top-up by picking a carrier, an amount and a phone
 * number, then sending the request to the server. Each time the screen resumes, refresh starts
 * HttpInfo, which fetches the point balance into allPoint and shows it. The carrier spinner
 * decides which amount list the amount spinner uses. The button checks the inputs, computes
 * realSong and asks for confirmation, then HttpUploadTask posts cash, telecom and realSong from
 * the activity's fields. A failed balance load or a successful top-up closes the screen.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.YourObjectSpinnerAdapter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileForm extends PinLockActivity {

	/**
	 * Set in onCreate and read by the background tasks and their dialogs.
	 */
	public Context context;
	private TextView txtPoint, txtPoint2, txtFee;
	private EditText edtPhone;
	private String cash, telecom, id_bank, message;
	/**
	 * allPoint stays 0 until HttpInfo succeeds, so before then any chosen amount fails the balance
	 * check on the button. realSong holds the last computed point cost, and HttpUploadTask sends
	 * it.
	 */
	private int success, allPoint=0, realSong=0;
	private ArrayList<String> photoPaths;
	private Spinner sp, spTelecom;
	private Button btnCall;
	private JSONObject json;
	public static final int REQUEST_CODE_TAKE_PICTURE = 1000;
	public static final int REQUEST_CODE_ATTACH_PICTURE = 2000;
	/**
	 * Created anew in each HttpUploadTask.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog ringProgressDialog;
	Tracker t; 

	@Override
	public void onResume() {
		super.onResume();
		MainActivity.another = true;
		
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so the flag is false whenever this screen is paused.
		MainActivity.another = false;
	}
	

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {


        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.confirm);
        ab.setMessage(R.string.info_input_out);
        ab.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int whichButton) {
        		  finish();
        	  }
        	}).setNegativeButton(R.string.gogo, new DialogInterface.OnClickListener() {
        	  public void onClick(DialogInterface dialog, int whichButton) {
        	  
        	  }
        	});
        ab.show();	
  
	}	    

	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.mobile_form);		
        
		((TextView)findViewById(R.id.txt_page_title)).setText(R.string.title_mobile);
		
		RelativeLayout layBack = (RelativeLayout)findViewById(R.id.lay_back);
	    layBack.setOnClickListener(new View.OnClickListener() {
	
		   	public void onClick(View v) {  	
		        onBackPressed();       
		   	}
	    });
		
		context = this;
		
		txtPoint = (TextView)findViewById(R.id.txtPoint);
		txtPoint2 = (TextView)findViewById(R.id.txtPoint2);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		
		txtFee = (TextView)findViewById(R.id.txtFee);
		

		// The first entry of both lists, str_cg, acts as the "no amount" choice: the listener
		// clears the fee for position 0, and the button rejects a cash value equal to item 0.
		final YourObjectSpinnerAdapter adapterA = new YourObjectSpinnerAdapter(this);
		adapterA.addItems(getResources().getString(R.string.str_cg));
		adapterA.addItems(getResources().getString(R.string.str_cg2));
		adapterA.addItems(getResources().getString(R.string.str_cg5));
		adapterA.addItems(getResources().getString(R.string.str_cg10));
		adapterA.addItems(getResources().getString(R.string.str_cg50));
		adapterA.addItems(getResources().getString(R.string.str_cg100));
		adapterA.addItems(getResources().getString(R.string.str_cg500));
		
		final YourObjectSpinnerAdapter adapterB = new YourObjectSpinnerAdapter(this);
		adapterB.addItems(getResources().getString(R.string.str_cg));
		adapterB.addItems(getResources().getString(R.string.str_cg5));
		adapterB.addItems(getResources().getString(R.string.str_cg10));
		adapterB.addItems(getResources().getString(R.string.str_cg50));
		adapterB.addItems(getResources().getString(R.string.str_cg100));
		adapterB.addItems(getResources().getString(R.string.str_cg500));
		
		sp = (Spinner)findViewById(R.id.spnMoney);
		// The amount spinner uses adapterB until carrier 1 is chosen.
		sp.setAdapter(adapterB);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	   	
	        	// Position 0 is the placeholder, so no cost is computed and the fee label is
	        	// emptied.
	        	if(position>0){
		        	// The label is turned into a number by removing commas and the " AED" suffix.
		        	// For example, "10 AED" gives 10, and 10*100/0.8 = 1250 points. Any other text
		        	// left over makes Integer.valueOf throw.
		        	int checkPoint=Integer.valueOf(String.valueOf(sp.getSelectedItem()).replace(",","").replace(" AED", ""));
		        	// points needed for the selected amount
					realSong=(int)(checkPoint*100/0.8);
	        		
		        	txtFee.setText(Html.fromHtml(NumberFormat.getNumberInstance(Locale.US).format(realSong)+ " point"));
	  
	        	}else{
	        		txtFee.setText("");
	        	}
	        }
	          public void onNothingSelected(AdapterView<?> parentView) {
	          }
	      });
		
		
		YourObjectSpinnerAdapter adapter2 = new YourObjectSpinnerAdapter(this);
		adapter2.addItems(getString(R.string.str_trans));
		adapter2.addItems(getString(R.string.str_trans1));
		adapter2.addItems(getString(R.string.str_trans2));
		
		spTelecom = (Spinner)findViewById(R.id.spnTelecom);
		spTelecom.setAdapter(adapter2);
		spTelecom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		       public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
		    	   
		    	   // Carrier 1 gets adapterA and carrier 2 gets adapterB, while the placeholder at
		    	   // 0 keeps the current list. setSelection(0) resets the amount to its
		    	   // placeholder, so an amount picked from the other list is not kept.
		    	   if(position==1){
		    		   sp.setAdapter(adapterA);
		    		   sp.setSelection(0);
		    	   }else if(position==2){
		    		   sp.setAdapter(adapterB);
		    		   sp.setSelection(0);
		    	   }
		    	   
		       }
		         public void onNothingSelected(AdapterView<?> parentView) {
		         }
		     });
		
		
		
		btnCall = (Button)findViewById(R.id.btnCall);
		btnCall.setOnClickListener(new View.OnClickListener(){
	        public void onClick(View view){
	        	
	        	// Labels are read at click time into the fields that HttpUploadTask later sends.
	        	cash = String.valueOf(sp.getSelectedItem());
	        	telecom = String.valueOf(spTelecom.getSelectedItem());
	
	        	// The placeholder is detected by comparing the selected text with the text at
	        	// position 0, not by position.
	        	if(String.valueOf(spTelecom.getItemAtPosition(0)).equals(telecom)){	
		        	new AlertDialog.Builder(context)
	                .setTitle(R.string.infor)
	                .setMessage(R.string.str_telecom_not)
	                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                      public void onClick(final DialogInterface dialog, final int whichButton) {
	                            
	                    	  spTelecom.requestFocus();
	                    	  
	                      }
	                }).show();
	        		
	        	}
	        	else if(String.valueOf(sp.getItemAtPosition(0)).equals(cash)){	
		        	new AlertDialog.Builder(context)
	                .setTitle(R.string.infor)
	                .setMessage(R.string.str_money_not2)
	                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                      public void onClick(final DialogInterface dialog, final int whichButton) {
	                            
	                    	  sp.requestFocus();
	                    	  
	                      }
	                }).show();
	        		
	        	}else{
	        		
	        	
					// realSong is recomputed here with the same formula as the listener, so the
					// value sent matches the amount on screen at click time.
					int checkPoint=Integer.valueOf(cash.replace(",","").replace(" AED", ""));
					realSong=(int)(checkPoint*100/0.8);
					
		        	// For example, with allPoint 1000 and an amount of 10, realSong is 1250, which
		        	// is more than 1000, so the request is blocked and focus returns to the amount
		        	// spinner.
		        	if(realSong > allPoint){
			        	new AlertDialog.Builder(context)
		                .setTitle(R.string.infor)
		                .setMessage(R.string.str_money_over2)
		                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		                      public void onClick(final DialogInterface dialog, final int whichButton) {
		                            
		                    	  sp.requestFocus();
		                    	  
		                      }
		                }).show();
			        	}
		        	
			        	else if(edtPhone.getText().toString().trim().length() == 0){
			        			        		
			        		new AlertDialog.Builder(context)
			                .setTitle(R.string.infor)
			                .setMessage(R.string.str_account_not)
			                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			                      public void onClick(final DialogInterface dialog, final int whichButton) {
			                            
			                    	  edtPhone.requestFocus();
			                    	  
			                      }
			                }).show();
			        		
			        	}else{
			        		
					           // Reached only after the carrier, amount, balance and phone checks
					           // all pass. Connectivity is checked only after the user confirms.
					           AlertDialog.Builder ab = new AlertDialog.Builder(MobileForm.this);
					           ab.setTitle(R.string.confirm);
					           ab.setMessage(getString(R.string.cash_go_ok2));
					           ab.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					           	  public void onClick(DialogInterface dialog, int whichButton) {		
					           		  						           		  
					
									if(JBfunction.jbIsOnline(MobileForm.this)) {	
									
										new HttpUploadTask().execute();
										
									} else {
						
										// When offline, the dialog only informs the user: the form
										// stays open with its input.
										new AlertDialog.Builder(MobileForm.this)
							            .setTitle(R.string.infor)
							            .setMessage(R.string.internet)
							            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							              public void onClick(final DialogInterface dialog, final int whichButton) {
							                    
							              }
							        }).show();
						
									}
					           		  
	
					           	  }
					           	}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					           	  public void onClick(DialogInterface dialog, int whichButton) {
					           	  
					           	  }
					           	});
					           ab.show();	
			        		
			        	}
	        		}
	        	}
	        });
	
	}

	/**
	 * With a connection, the balance load starts. Without one, the dialog cannot be cancelled, and
	 * its button finishes the activity, since the form cannot be checked without a balance.
	 */
	private void refresh() {

		if(JBfunction.jbIsOnline(this)) {	
			new HttpInfo().execute();
		} else {
		
		new AlertDialog.Builder(this)
            .setTitle(R.string.infor)
            .setMessage(R.string.internet)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int whichButton) {
                    
            	  finish();
            	  
              }
        }).show();
		}

	
	}

	/**
	 * Runs the upload with a spinner dialog that cannot be dismissed by the user. doInBackground
	 * builds and posts the form, and onPostExecute shows the outcome.
	 */
	private class HttpUploadTask extends AsyncTask<String, Void, String> {
		String sResponse = null;	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ringProgressDialog = new ProgressDialog(MobileForm.this);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ringProgressDialog.setTitle("");
			ringProgressDialog.setMessage(getString(R.string.http_ing));
			ringProgressDialog.setCancelable(false);
			ringProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Charset charset = Charset.forName("UTF-8");

			String requestURL = "https://app.chatservice.example/chat/mobile_form.php";
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				// The member identifiers come from JBfunction.getMember. The device code "A"
				// matches the one HttpInfo sends.
				StringBody user_sno = new StringBody(JBfunction.getMember(context, "user_sno"), charset);
				StringBody user_uuid = new StringBody(JBfunction.getMember(context, "user_uuid"), charset);
				StringBody user_device = new StringBody("A", charset);
				
				StringBody id_phone = new StringBody(edtPhone.getText().toString().trim(), charset);

				StringBody cash_point = new StringBody(cash, charset);
				StringBody cash_telecom = new StringBody(telecom, charset);
				StringBody cash_real = new StringBody(String.valueOf(realSong), charset);
				
				reqEntity.addPart("user_sno", user_sno);
				reqEntity.addPart("user_uuid", user_uuid);
				reqEntity.addPart("id_phone", id_phone);
				// The part named cash_point carries the computed point count, cash_bank the
				// carrier label, and cash_money the amount label.
				reqEntity.addPart("cash_point", cash_real);
				reqEntity.addPart("cash_bank", cash_telecom);
				reqEntity.addPart("cash_money", cash_point);
				
				reqEntity.addPart("user_device", user_device);


				// sResponse stays null if the encoding fails, and onPostExecute reports that as a
				// network problem.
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
            // A null response means nothing was received, so the user only gets a toast and the
            // form is kept.
            if(sResponse == null) {
                JBfunction.Toast(MobileForm.this, getString(R.string.internet_nogood));
            } else {

                if (sResponse != null) {
                    try {
                        // success and message are locals here, so the activity fields that
                        // HttpInfo fills are not changed. A value of 0 shows the server's message
                        // in a dialog that keeps the form. Any other value shows a dialog that
                        // cannot be cancelled and whose button finishes the activity.
                        JSONObject JResponse = new JSONObject(sResponse);
                        int success = JResponse.getInt("success");
                        String message = JResponse.getString("message");

                        if (success == 0) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.fail)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int whichButton) {

                                        }
                                    }).show();
                        } else {

                            new AlertDialog.Builder(MobileForm.this)
                                    .setTitle(R.string.str_cash_ok)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                            finish();
                                        }
                                    }).show();

                        }
                    } catch (Exception e) {
                        // A body that is not JSON, or lacks success or message, ends up here. The
                        // exception message is shown as a toast and logged, and the form stays.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        Log.e(e.getClass().getName(), e.getMessage(), e);
                    }
                }
            }
		}
	}		
	
	
    /**
     * Loads the point balances. Results pass through the activity fields json, success and message
     * rather than through the return value, which is always null.
     */
    private class HttpInfo extends AsyncTask<String, String, String> {
        // this task's own dialog, so a later load can't take the one this one dismisses
        private JBProgressDialog progressDialog;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			// Shown on this screen before the request and dismissed in onPostExecute.
			progressDialog = JBProgressDialog.show(MobileForm.this, true);
        }
 
        /**
         * Loads the member's point balance
         */
        protected String doInBackground(String... args) {
     
            // Building Parameters
            HashMap<String, String> params = new HashMap<String,String>();
    		params.put("user_sno", JBfunction.getMember(context, "user_sno"));
    		params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
    		params.put("user_device", "A");

    		// getting JSON string from URL
    		json = JBConn.httpRequest("https://app.chatservice.example/chat/mobile_info.php", params);

			if(json != null) {

				try {
					// Parsed on the background thread. A JSONException is only printed, so success
					// and message keep whatever values they already had.
					success = json.getInt("success");
					message = json.getString("message");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;

        }
 
        /**
         * After completing background task
         * Dismiss the progress dialog and show the point balance
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // With no response, a toast is shown, and the labels and allPoint keep their earlier
            // values.
            if(json == null) {
                JBfunction.Toast(MobileForm.this, getString(R.string.internet_nogood));
            } else if(success == 1) {

                try {
                    // allPoint is the limit the button's balance check uses. It is also saved as
                    // the member value user_point. point_all2 is only displayed.
                    allPoint = json.getInt("point_all");
                    int allPointOn = json.getInt("point_all2");
                    txtPoint.setText(NumberFormat.getNumberInstance(Locale.US).format(allPoint));
                    txtPoint2.setText(NumberFormat.getNumberInstance(Locale.US).format(allPointOn));
                    JBfunction.setMemberInt(context, "user_point", allPoint);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                // Any success value other than 1 shows the server's message, and confirming it
                // closes the screen.
                new AlertDialog.Builder(MobileForm.this)
                        .setTitle(R.string.infor)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                finish();
                            }
                        }).show();

            }
        }
    }	
	
	
}
