/*
 * Shows one user's photo full-screen with pinch zoom, along with the name, sex, age and memo
 * passed in the launching intent. If the shown user number matches the stored "user_sno" member
 * value, a delete button asks for confirmation and runs HttpDeleteTalk, which finishes the
 * activity on success. Otherwise a chat button opens callTalkSendBox, whose dialog checks the
 * typed text and runs HttpMessage. HttpMessage stores the reply's success code, message and point
 * balance in activity fields, which its onPostExecute then reads on the main thread. Both tasks
 * share the progressDialog field.
 */
package com.brivonor.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoTalk extends PinLockActivity {
    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %% ID: %d";
    static final String SCALE_TOAST_STRING = "Scaled to: %.2ff";
    /**
     * Created in onCreate right after the image load starts. onDestroy calls cleanup on it, so it
     * is set on every path through onCreate.
     */
    private PhotoViewAttacher mAttacher;
    /**
     * These are read once from the intent extras in onCreate. view_sex and view_usersno are
     * compared with equals, so those two extras must be present.
     */
    private String image_url, view_name, view_sex, view_age, view_memo,view_usersno;
    /**
     * suPay and user_point are filled from the send reply on the AsyncTask worker thread and read
     * in HttpMessage.onPostExecute. AsyncTask runs those two steps in that order.
     */
    private int success, suPay, user_point;
    private TextView txtName,txtMemo;
    private ImageView btnChat,btnDel;
    /**
     * This is the server text from the last send reply. It is shown as-is in the failure dialogs.
     */
    private String message;
    /**
     * Holds the last send reply. It is checked for null in HttpMessage.onPostExecute and kept
     * between sends.
     */
    private JSONObject json = null;
    private Activity context;
    private Toast mCurrentToast;
    /**
     * The most recent send dialog. It is replaced on each callTalkSendBox call and dismissed by
     * the left button or by a successful send.
     */
    private Dialog mSupportInfoDialog;
    /**
     * Shared by both tasks. Each onPreExecute replaces it and each onPostExecute dismisses it.
     */
    private JBProgressDialog progressDialog;
    private Bundle bundle;
    private ProgressBar progress ;

    @Override
    protected void onPause() {
        super.onPause();
        // This activity keeps MainActivity.another true only between onResume and onPause.
        MainActivity.another = false;
    }
    public void onResume() {
        super.onResume();
        MainActivity.another = true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_detail);
        context = this;
        Intent intent = getIntent();
        image_url = intent.getStringExtra("image_url");
        view_name = intent.getStringExtra("view_name");
        view_sex= intent.getStringExtra("view_sex");
        view_age= intent.getStringExtra("view_age");
        view_memo=intent.getStringExtra("view_memo");
        view_usersno =intent.getStringExtra("view_usersno");
        PhotoView mImageView = (PhotoView) findViewById(R.id.iv_photo);
        progress = (ProgressBar) findViewById(R.id.hoteldetails_progressBar);
        txtName =(TextView)findViewById(R.id.txtName);
        txtMemo =(TextView)findViewById(R.id.txtMemo);
        btnChat =(ImageView)findViewById(R.id.btnChat);
        btnDel =(ImageView)findViewById(R.id.btnDel);
        progress.setVisibility(View.VISIBLE);
        // Only the exact value "F" chooses the woman label and pink color. Any other value takes
        // the man branch.
        if(view_sex.equals("F")){
            // Name and age go through htmlText before being placed in the markup, so characters
            // like "<" in a name show literally and are not parsed by Html.fromHtml.
            txtName.setText(Html.fromHtml("<font color='#FFD1EC'>" + htmlText(view_name) +" ("+  getResources().getString(R.string.str_woman) +"/"+ htmlText(view_age)  + ")</font> "));
        }else{
            txtName.setText(Html.fromHtml("<font color='#BAD4FF'>" + htmlText(view_name) +" ("+  getResources().getString(R.string.str_man) +"/"+ htmlText(view_age)  + ")</font> "));
        }
        txtMemo.setText(view_memo);
        // The progress bar stays visible until Glide reports the image ready. onException returns
        // false, so Glide's own failure handling still runs, and the bar is not hidden on failure.
        Glide.with(context).load(image_url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                return false;
            }
        }).into(mImageView);
        // Adds zoom and pan gestures to the image view that Glide is filling.
        mAttacher = new PhotoViewAttacher(mImageView);
        // Owner check: only when the intent's user number equals the stored "user_sno" does the
        // viewer get the delete button. Everyone else gets the chat button.
        if(view_usersno.equals(JBfunction.getMember(context, "user_sno"))){
            btnDel.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.GONE);
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(context);
                    ab.setTitle(R.string.confirm_del);
                    ab.setMessage(R.string.talk_del);
                    ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Connectivity is checked before the task starts. When offline, only
                            // an info dialog is shown and no request is made.
                            if (JBfunction.jbIsOnline(context)) {
                                new HttpDeleteTalk().execute();
                            } else {
                                new android.app.AlertDialog.Builder(context)
                                        .setTitle(R.string.infor)
                                        .setMessage(R.string.internet)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                        .show();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    ab.show();
                }
            });
        }else{
            btnDel.setVisibility(View.GONE);
            btnChat.setVisibility(View.VISIBLE);
            // The chat bubble icon follows the same "F" rule as the name color.
            if(view_sex.equals("F")){
                btnChat.setImageResource(R.drawable.talk_bal_woman);
            }else{
                btnChat.setImageResource(R.drawable.talk_bal_man);
            }
            btnChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user who is not logged in is offered ProfileActivity instead of the send
                    // dialog.
                    if (JBfunction.checkLogin(context)) {
                        String sendName;
                        if(view_sex.equals("F")){
                            // This header markup separates sex and age with a space rather than
                            // the slash used on screen. It is rendered by Html.fromHtml in the
                            // send dialog.
                            sendName =   "<font color='" + getResources().getColor(R.color.color_woman)+ "'>" + htmlText(view_name) +" ("+  getResources().getString(R.string.str_woman) + " " +  htmlText(view_age)  + ")</font> ";
                        }else {
                            sendName =  "<font color='" + getResources().getColor(R.color.color_man)+ "'>" + htmlText(view_name) +" ("+  getResources().getString(R.string.str_man) + " " +  htmlText(view_age)  + ")</font> ";
                        }
                        callTalkSendBox(sendName,view_usersno);
                    } else {
                        android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(context);
                        ab.setMessage(R.string.info_join_go);
                        ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(context, ProfileActivity.class);
                                startActivity(intent);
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



    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the attacher's hold on the image view when the activity goes away.
        mAttacher.cleanup();
    }
    /**
     * HTML-escapes s so it can be placed inside markup for Html.fromHtml; for example, "A&B"
     * becomes "A&amp;B". A null input returns null, which string concatenation then writes as
     * "null".
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }
    /**
     * Deletes the talk on the server. The request carries only the member's own sno and uuid, with
     * user_device fixed to "A". A success code of 1 toasts and closes the screen.
     */
    private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {
        /**
         * The success code from the reply. It stays 0 when the request fails or the key is
         * missing, so those cases fall into the error branch.
         */
        private int success1;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request and shows the progress dialog that
            // onPostExecute dismisses.
            progressDialog = JBProgressDialog.show(context, true);
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_device", "A");

            // This is a blocking HTTP call on the worker thread. A null result means no usable
            // reply was received.
            JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_delete.php", params);
            if(json==null)    return json;


            if(json!=null) {
                try {
                    // A missing or non-integer "success" throws JSONException, which is caught
                    // here. success1 then stays 0.
                    this.success1 = json.getInt("success");

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            return json;

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // There are three outcomes. A null reply shows a network toast. Success 1 shows a
            // confirmation toast and finishes. Any other code, such as 0, shows a generic error
            // dialog.
            if(result==null) {
                JBfunction.Toast(PhotoTalk.this, getString(R.string.internet_nogood));
            }else if(this.success1 ==1){
                JBfunction.JBToast(context, getString(R.string.str_del_ok));
                finish();
            } else {
                new android.app.AlertDialog.Builder(context)
                        .setTitle(R.string.infor)
                        .setMessage(R.string.str_error)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .show();
            }
        }

    }
    /**
     * Builds and shows the send dialog with a header, the member's stored point balance and the
     * last delivered message filled in. The left button closes it, and the right button validates
     * the text and starts HttpMessage with uso and the text.
     */
    private void callTalkSendBox(String mContent , final String uso) { // shows the message send dialog
        LinearLayout lin = (LinearLayout) View.inflate(context, R.layout.custom_dialog_talk, null);
        final EditText edtMessage = (EditText)lin.findViewById(R.id.edtMessage);
        TextView mContentView = (TextView)lin.findViewById(R.id.tv_content);
        TextView txtPoint = (TextView)lin.findViewById(R.id.txtPoint);
        Button mLeftButton = (Button)lin.findViewById(R.id.bt_left);
        Button mRightButton = (Button)lin.findViewById(R.id.bt_right);
        mLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mSupportInfoDialog!=null) {
                    mSupportInfoDialog.dismiss();
                }
            }
        });
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input of only spaces counts as empty.
                final String mess =  edtMessage.getText().toString().trim();
                // Empty text gets a prompt and the field is refocused. More than 400 characters
                // shows the current length; for example, 401 is rejected and 400 is accepted.
                // Anything else is sent if the device is online.
                if(mess.length() == 0) {
                    new android.app.AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(R.string.info_no_message)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    edtMessage.requestFocus();
                                }
                            })
                            .show();
                } else if(mess.length() > 400) {
                    new android.app.AlertDialog.Builder(context)
                            .setTitle(R.string.infor)
                            .setMessage(getString(R.string.info_200) + " "+ String.format(getString(R.string.now_length), Integer.toString(mess.length())))
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    edtMessage.requestFocus();
                                }
                            })
                            .show();
                }else{
                    if (JBfunction.jbIsOnline(context)) {
                        // The argument order must match doInBackground: args[0] is the recipient
                        // number and args[1] is the message.
                        new HttpMessage().execute(uso, mess);
                    } else {
                        new android.app.AlertDialog.Builder(context)
                                .setTitle(R.string.infor)
                                .setMessage(R.string.internet)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                    }
                }
            }
        });

        mContentView.setText(Html.fromHtml(mContent));
        // Adds grouping separators; for example, 1234567 points shows as "1,234,567Point".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String yourFormattedString = formatter.format(JBfunction.getMemberInt(context, "user_point"));
        txtPoint.setText(yourFormattedString + "Point");
        // The field is filled from the "last_talk" entry, which HttpMessage writes only after a
        // successful send. On first use it is an empty string.
        SharedPreferences firstPref = context.getSharedPreferences("chat_talk", MODE_PRIVATE);
        String edmess = firstPref.getString("last_talk", "");
        edtMessage.setText(edmess);
        // A new Dialog is made on every call and stored in the field, so later dismissals act on
        // the latest one.
        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background means only the inflated layout's own background is
        // drawn.
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(lin);
        mSupportInfoDialog.show();
        // The dim amount is applied after show() from the live window attributes. A value of 0.8
        // strongly darkens the activity behind the dialog.
        final WindowManager.LayoutParams lp = mSupportInfoDialog.getWindow().getAttributes();
        lp.dimAmount=0.8f;
        mSupportInfoDialog.getWindow().setAttributes(lp);

    }
    /**
     * Sends a message to another user. The result comes back through the activity fields json,
     * suPay, message and user_point, and doInBackground always returns null.
     */
    private class HttpMessage extends AsyncTask<String, String, String> {
        /**
         * Kept so the text can be saved as "last_talk" only once the server confirms delivery.
         */
        private String sentMessage;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = JBProgressDialog.show(context, true);
        }

        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("from_user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("to_user_sno", args[0]);
            params.put("to_message", args[1]);
            sentMessage = args[1];
            params.put("user_device", "A");
            // Written to the activity field, not a local variable, because onPostExecute tests
            // this field for null.
            json = JBConn.httpRequest("https://app.chatservice.example/chat/talk_2send.php", params);
            if(json!=null) {
                try {
                    // Reading stops at the first missing key, and any fields not reached keep
                    // their values from an earlier send.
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
            // A null reply shows a network toast. Code 2 shows the server message and offers
            // PointBill. Code 1 saves the text, updates the balance, closes the dialog and toasts.
            // Any other code shows the server message.
            if(json==null) {
                JBfunction.Toast(PhotoTalk.this, getString(R.string.internet_nogood));
            }else if(suPay==2) { //포인트 부족
                android.app.AlertDialog.Builder ab = new android.app.AlertDialog.Builder(context);
                ab.setTitle(R.string.infor);
                ab.setMessage(Html.fromHtml(message));
                ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // PointBill opens only when checkPlayService returns true. Otherwise an
                        // info dialog is shown.
                        if(JBfunction.checkPlayService(context)==true){
                            Intent billIntent = new Intent(PhotoTalk.this, PointBill.class);
                            startActivity(billIntent);
                        }else{
                            new android.app.AlertDialog.Builder(PhotoTalk.this)
                                    .setTitle(R.string.infor)
                                    .setMessage(R.string.info_google)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    })
                                    .show();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                ab.show();

            } else if(suPay==1){
                SharedPreferences firstPref = getSharedPreferences("chat_talk", MODE_PRIVATE);
                SharedPreferences.Editor firstPrefEdit = firstPref.edit();
                firstPrefEdit.putString("last_talk", sentMessage);
                // commit writes synchronously, so the next send dialog is filled in with this
                // delivered text.
                firstPrefEdit.commit();
                // Replaces the stored balance with the server's value, so the next send dialog
                // shows the updated points.
                JBfunction.setMemberInt(context, "user_point", user_point);
                if(mSupportInfoDialog!=null){
                    mSupportInfoDialog.dismiss();
                }
                JBfunction.JBToast(context, getResources().getString(R.string.info_mess_ok));

            }else{
                new android.app.AlertDialog.Builder(context)
                        .setTitle(R.string.infor)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }

        }

    }
}
