/*
 * Shows a paged grid of photo talk posts loaded from a server, with pull-to-refresh and load-more
 * on scroll. Each row lets the member delete their own post or send a short paid message to
 * another poster. refresh rebuilds the list state through init, then starts an HttpProcess that
 * asks for the next page and appends its rows to the list the adapter draws from. Each row, built
 * by SaleListAdapter, can open a photo or profile viewer, a delete confirm that runs
 * HttpDeleteTalk, or the send box from callTalkSendBox that runs HttpMessage. Vertical drags on
 * the grid slide the layBan panel out or back in. The page counter, the loading flag and the
 * progress dialog are fragment fields shared by these tasks.
 */
package com.brivonor.chat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.PhotoTalk;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.activity.PointBill;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.activity.TalkWrite;
import com.brivonor.chat.item.TalkItem;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;
import com.brivonor.chat.util.RoundedTransform;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTalkThum extends Fragment implements
 SwipeRefreshLayout.OnRefreshListener {

 public Context context;
 /**
  * Set on every onCreateView from JBfunction.checkLogin. It is static, so all instances share it,
  * and the write button reads it.
  */
 public static Boolean flagLogin=false;
 public ViewGroup layBan;
 /**
  * Static record of whether layBan is shown. adShowTalk and adHideTalk animate only when it
  * differs from the wanted state, so repeated drags in the same direction do nothing.
  */
 public static Boolean isBanshow;
 public static Boolean isBanuse;
 private JBProgressDialog progressDialog;
 private Dialog mSupportInfoDialog;
 private SaleListAdapter listAdapter;
 private List<TalkItem> talks;
 private GridView listView;
 private LinearLayout layList,layInfo;
 private SwipeRefreshLayout mSwipeLayout;
 private Boolean queOk = false;
 /**
  * page is the last page asked for. init sets it to 0, each HttpProcess raises it before its
  * request, and a load with no reply lowers it again. pageEnd is the server's last-page flag, and
  * 1 stops further loads. suPay holds the send result code that HttpMessage reads.
  */
 private int page,pageEnd,suPay;
 /**
  * Filled from the send reply in HttpMessage.doInBackground and read in its onPostExecute. They
  * keep the values from an earlier send when a reply lacks those keys.
  */
 private String message="";
 private int user_point=0;
 private String search_str="";
 /**
  * Guards load-more so a burst of scroll callbacks at the list end starts only one request. It is
  * cleared when a load ends either way, or when the device is offline.
  */
 boolean loadingMore;
 /**
  * Used for the send reply only. HttpProcess declares its own field with this name, so list loads
  * never write this one.
  */
 private JSONObject json = null;
 /**
  * Taken from the "distance" argument and sent with every list request as view_mode.
  */
 private String view_mode = "";

  @Override
 public void onResume() {
  super.onResume();
  JBlog.i("onResume");
}

 @Override
   public void onPause() {
  super.onPause();
  JBlog.i("onPause");
}

 @Override
   public void onDestroy() {
  super.onDestroy();
  JBlog.i("onDestroy");
}

 @Override
 public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);
   // getArguments must be non-null here, so the fragment has to be created with a Bundle. A
   // missing "distance" key leaves view_mode null.
   view_mode = getArguments().getString("distance");
 }

 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  JBlog.i("onCreateView");
  final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_talkthum, container, false);
  context = getActivity();

  // Captured once per view creation; the write button uses this value and does not check again.
  if(JBfunction.checkLogin(getActivity())){
   flagLogin = true;
  }else{
   flagLogin = false;
  }

  layBan=(ViewGroup)v.findViewById(R.id.layBan);
  // The panel starts as shown, so the first upward drag hides it.
  isBanshow=true;

  layList=(LinearLayout)v.findViewById(R.id.lay_list);
  layInfo=(LinearLayout)v.findViewById(R.id.lay_info);
  listView=(GridView)v.findViewById(R.id.list);

  mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
  // A pull-down calls onRefresh, which restarts the list from page 1.
  mSwipeLayout.setOnRefreshListener(this);
  mSwipeLayout.setColorSchemeResources(
    android.R.color.holo_orange_light,
    android.R.color.holo_red_light,
    android.R.color.holo_green_light,
    android.R.color.holo_blue_bright);
  mSwipeLayout.post(new Runnable() {
   @Override
   public void run() {
   }
  });

  ImageView btnWrite=(ImageView)v.findViewById(R.id.btnWrite);
  btnWrite.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    // Guests get only an info dialog; logged-in members open the write screen with an empty "bbs"
    // extra.
    if(flagLogin){
     Intent intent=new Intent(context, TalkWrite.class);
     intent.putExtra("bbs", "");
     context.startActivity(intent);
    }else{
     new AlertDialog.Builder(context)
       .setTitle(R.string.infor)
       .setMessage(R.string.info_join)
       .setPositiveButton(R.string.confirm,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
          }
         }).show();
    }
   }
  });

  // Starts the first load as soon as the view exists.
  refresh();
  return v;
 }

 /**
  * Throws away the current rows and restarts paging, then asks for page 1 when online. Offline,
  * the grid stays empty and a notice is shown.
  */
 private void refresh(){
  init();
  if (JBfunction.jbIsOnline(getActivity())){ // 인터넷이 연결되어 있을때 프로세스.
   new HttpProcess().execute();
  } else {
   new AlertDialog.Builder(getActivity())
     .setTitle(R.string.infor)
     .setMessage(R.string.internet)
     .setPositiveButton(R.string.confirm,
       new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
              int whichButton) {
        }
       }).show();
  }
 }

 /**
  * 리스트 초기화.
  */
 private void init() {
  // Reset before the load so the first HttpProcess asks for page 1.
  page = 0;
  // A new list and adapter are made instead of clearing the old list. An HttpProcess that is
  // already running keeps the list it captured and appends its rows there, not to this one.
  talks = new ArrayList<TalkItem>();
  listAdapter = new SaleListAdapter(getActivity(), talks);
  listView.setAdapter(listAdapter);

  //리스트 스크롤 이벤트 (끝도달여부)
  listView.setOnScrollListener(new AbsListView.OnScrollListener() {

   public void onScrollStateChanged(AbsListView view, int scrollState) {}

   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    //다 읽었을때 처리
    final int lastItem = firstVisibleItem + visibleItemCount;

    // The end is reached when first plus visible equals the count. For example, first 4 and
    // visible 6 with total 10 gives 10, so a load starts. firstVisibleItem > 0 keeps a grid that
    // fits on screen, or has not been scrolled, from loading more.
    if(firstVisibleItem > 0 && lastItem == totalItemCount){  // 최대 갯수값.
     if(!loadingMore){
      loadingMore = true;
      // 인터넷이 되어있다면...
      if (JBfunction.jbIsOnline(getActivity())){
       new HttpProcess().execute();
      } else {
       // Cleared so the next scroll to the end can try again.
       loadingMore = false;
       new AlertDialog.Builder(getActivity())
         .setTitle(R.string.infor)
         .setMessage(R.string.internet)
         .setPositiveButton(R.string.confirm,
           new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                  int whichButton) {
            }
           }).show();
      }
     }
    }
   }
  });
  // Follows one drag per gesture to slide the panel. It returns false, so the grid still gets the
  // events for scrolling and clicks.
  listView.setOnTouchListener(new View.OnTouchListener() {
   boolean motionFlag;
   boolean firstDragFlag = true;
   boolean dragFlag = false; //드래그 했냐?
   float startYPosition = 0; //드래그 시작지점
   public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction()) {

     // 손가락이 화면을 터치했을 때
     case MotionEvent.ACTION_DOWN: {
      break;
     }

     // 손가락이 화면에서 움직였을 때
     case MotionEvent.ACTION_MOVE: {
      dragFlag = true; //움직이면 드래그.

      if (firstDragFlag) { //첫번째로 터치하면..
       // The start point comes from the first MOVE event, not from DOWN, so it is slightly past
       // where the finger landed.
       startYPosition = event.getY(); //y값담기
       firstDragFlag =false;
      }
      break;
     }

     // 손가락이 화면에 닿았다 떼어졌을 때
     case MotionEvent.ACTION_UP: {
      float endYPosition = event.getY();
      firstDragFlag = true;
      if (dragFlag) { //드래그 된 상태이면
       // A move of more than 10 pixels upward hides the panel; for example, start 300 and end 250
       // gives 50. A move of more than 10 pixels downward shows it again. Moves of 10 pixels or
       // less change nothing.
       if (startYPosition > endYPosition && (startYPosition - endYPosition) > 10f) {    // 손가락 눌린 y 값이 뗀 값보다 크면 위로 올라감.
        adHideTalk(layBan, context);
       } else if (startYPosition < endYPosition && (endYPosition - startYPosition) > 10f) {   // 손가락 눌린 y 값이 뗀 값보다 작으면 아래로 내려감.
        adShowTalk(layBan, context);
       }
      }
      // Reset so the next gesture records a new start point.
      startYPosition =0f;
      motionFlag = false;
      break;
     }
    }
    return false;
   }
  });
 }

 @Override
 public void onRefresh() {
  refresh();
 }

 /**
  * Builds and shows a custom dialog for sending a message to member uso. mContent is HTML naming
  * the recipient, and the current point balance is shown. The dialog is kept in mSupportInfoDialog
  * so the cancel button and a successful HttpMessage can close it.
  */
 private void callTalkSendBox(String mContent,final String uso ) {

  LinearLayout lin = (LinearLayout) View.inflate(context,R.layout.custom_dialog_talk, null);
  final EditText edtMessage = (EditText) lin.findViewById(R.id.edtMessage);
  TextView mContentView = (TextView) lin.findViewById(R.id.tv_content);
  TextView txtPoint = (TextView) lin.findViewById(R.id.txtPoint);
  Button mLeftButton = (Button)lin.findViewById(R.id.bt_left);
  Button mRightButton = (Button)lin.findViewById(R.id.bt_right);

  mLeftButton.setOnClickListener(new Button.OnClickListener(){
   public void onClick(View v) {
    if (mSupportInfoDialog != null) {
     mSupportInfoDialog.dismiss();
    }
   }
  });

  mRightButton.setOnClickListener(new Button.OnClickListener(){
   public void onClick(View v) {
    String mess = edtMessage.getText().toString().trim();

    // The text is trimmed first, so whitespace alone counts as empty. Accepted lengths run from 1
    // to 400 characters; 401 shows the length notice with the count.
    if(mess.length()==0){
     new AlertDialog.Builder(getActivity())
       .setTitle(R.string.infor)
       .setMessage(R.string.info_no_message)
       .setPositiveButton(R.string.confirm,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
           edtMessage.requestFocus();
          }
         }).show();
    }else if(mess.length()>400){
     new AlertDialog.Builder(context)
       .setTitle(R.string.infor)
       .setMessage(getString(R.string.info_200) + " " + String.format(getString(R.string.now_length),  Integer.toString( mess.length() ) ))
       .setPositiveButton(R.string.confirm,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
           edtMessage.requestFocus();
          }
         }).show();
    }else{
     if (JBfunction.jbIsOnline(getActivity())){
      // uso and the text become args[0] and args[1] of the task.
      new HttpMessage().execute(uso,mess);
     } else {
      new AlertDialog.Builder(getActivity())
        .setTitle(R.string.infor)
        .setMessage(R.string.internet)
        .setPositiveButton(R.string.confirm,
          new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,
                 int whichButton) {
           }
          }).show();
     }
    }
   }
  });

  mContentView.setText(Html.fromHtml(mContent));
  // Groups thousands; for example, 1234567 becomes 1,234,567.
  DecimalFormat formatter = new DecimalFormat("#,###,###");
  String yourFormattedString = formatter.format(JBfunction.getMemberInt(context, "user_point"));
  txtPoint.setText(getString(R.string.point_in) + " : " + yourFormattedString );

  // Prefills the box with the last text sent successfully, which HttpMessage saves.
  SharedPreferences prefs = context.getSharedPreferences("chat_talk", Activity.MODE_PRIVATE);
  String edmess= prefs.getString("last_talk", "");
  edtMessage.setText(edmess);

  mSupportInfoDialog = new Dialog(context);
  mSupportInfoDialog.setCancelable(true);
  mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  mSupportInfoDialog.setContentView(lin);
  mSupportInfoDialog.show();
  // A dim amount of 0.8 darkens most of what is behind the box.
  WindowManager.LayoutParams lp = mSupportInfoDialog.getWindow().getAttributes();
  lp.dimAmount=0.8f;
  mSupportInfoDialog.getWindow().setAttributes(lp);
 }

 /**
  * Slides layBan in with move_up and marks it shown. It does nothing if the panel is already
  * shown.
  */
 private void adShowTalk(View view,Context ctx) {
  if(!isBanshow) {
   Animation bottomUp = AnimationUtils.loadAnimation(ctx,R.anim.move_up);
   layBan.startAnimation(bottomUp);
   layBan.setVisibility(View.VISIBLE);
   isBanshow=true;
  }
 }

 /**
  * Slides layBan out with move_down. INVISIBLE keeps its space in the layout.
  */
 private void adHideTalk(View view,Context ctx) {
  if(isBanshow) {
   Animation bottomDown = AnimationUtils.loadAnimation(ctx,R.anim.move_down);
   layBan.startAnimation(bottomDown);
   layBan.setVisibility(View.INVISIBLE);
   isBanshow=false;
  }
 }

 /**********************************************
  * 리스트 어댑터
  **********************************************/
 private class SaleListAdapter extends BaseAdapter {

  private Activity activity;
  private List<TalkItem> talks;

  /**
   * Holds the same list object the fragment fills, so new rows appear only after
   * notifyDataSetChanged.
   */
  public SaleListAdapter(Activity activity, List<TalkItem> talks) {
   this.activity = activity;
   this.talks = talks;
  }

  @Override
  public int getCount() {
   return talks.size();
  }

  @Override
  public Object getItem(int location) {
   return talks.get(location);
  }

  @Override
  public long getItemId(int position) {
   // The position serves as the id, so ids follow rows as they shift.
   return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
   ViewHolder holder = null;
   if (convertView == null) {
    LayoutInflater inflater = (LayoutInflater) activity
      .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    convertView = inflater.inflate(R.layout.row_talk_thum, null);
    holder = new ViewHolder();
    holder.txtWdate = (TextView)convertView.findViewById(R.id.txtWdate);
    holder.txtAge = (TextView)convertView.findViewById(R.id.txtAge);
    holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
    holder.txtNation = (TextView)convertView.findViewById(R.id.txtNation);
    holder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
    holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
    holder.btnChat = (ImageView) convertView.findViewById(R.id.btnChat);
    holder.btnDel = (ImageView) convertView.findViewById(R.id.btnDel);
    convertView.setTag(holder);
   } else {
    holder = (ViewHolder) convertView.getTag();
   }

   final TalkItem item = talks.get(position);

   //이름 색상,남녀 구분
   if(item.getUserSex().equals("F")){

    holder.txtName.setText(Html.fromHtml("<font color='"+ getResources().getColor(R.color.color_woman) +"'>" + item.getUserName() + "</font>"));
    holder.txtAge.setText(Html.fromHtml("<font color='"+ getResources().getColor(R.color.color_woman) +"'>" + getResources().getString(R.string.str_woman) + "/"+ item.getUserAge() + "</font>"));
   } else {

    holder.txtName.setText(Html.fromHtml("<font color='"+ getResources().getColor(R.color.color_man) +"'>" + item.getUserName() + "</font>"));
    holder.txtAge.setText(Html.fromHtml("<font color='"+ getResources().getColor(R.color.color_man) +"'>" + getResources().getString(R.string.str_man) + "/"+ item.getUserAge() + "</font>"));

   }

   // Shows the date above the distance; for example, a distance of 3.2 appears as 3.2Km on the
   // second line.
   holder.txtWdate.setText(item.getTalkUdate() + "\n" + item.getTalkDistance() + "Km");
   holder.txtNation.setText(item.getUserNation());

   //썸네일
   Picasso.with(getActivity()).load(item.getTalkThum())
    .into(holder.imgFile);

   // The photo opens full size only when the post has a full image; the thumbnail alone is just
   // shown.
   if(!item.getTalkImage().equals("")) {
    //대화글 클릭
    holder.imgFile.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      Intent pview = new Intent(context, PhotoTalk.class);
      pview.putExtra("image_url", item.getTalkImage());
      pview.putExtra("view_name", item.getUserName());
      pview.putExtra("view_sex", item.getUserSex());
      pview.putExtra("view_age", item.getUserAge());
      pview.putExtra("view_memo", item.getTalkMemo());
      pview.putExtra("view_usersno", item.getUserSno());
      context.startActivity(pview);
     }
    });
   }
   holder.imgFile.setTag(item);

   // Compares the poster id with the stored member id. On a match, the row offers delete instead
   // of chat.
   if (item.getUserSno().equals(JBfunction.getMember(context, "user_sno"))) {
    // 나의 글에서만 삭제버튼이 보임.
    holder.btnDel.setVisibility(View.VISIBLE);
    holder.btnChat.setVisibility(View.GONE);
    // 삭제 버튼 클릭 시.
    holder.btnDel.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View arg0) {
      AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
      ab.setTitle(R.string.confirm_del);
      ab.setMessage(R.string.talk_del);
      ab.setPositiveButton(R.string.confirm,
        new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog,
               int whichButton) {
          if (JBfunction.jbIsOnline(getActivity())){
           // Runs with no arguments; the request is built from stored member data.
           new HttpDeleteTalk().execute();

          } else {
           new AlertDialog.Builder(getActivity())
             .setTitle(R.string.infor)
             .setMessage(R.string.internet)
             .setPositiveButton(R.string.confirm,
               new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                      int whichButton) {
                }
               }).show();
          }
         }
        }).setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog,
               int whichButton) {
         }
        });
      ab.show();
     }

    });

   } else {

    holder.btnDel.setVisibility(View.GONE);
    holder.btnChat.setVisibility(View.VISIBLE);
    //성별에 따라 말풍선 이미지 구분
    if(item.getUserSex().equals("F")){
     holder.btnChat.setImageResource(R.drawable.talk_bal_woman);
    }else{
     holder.btnChat.setImageResource(R.drawable.talk_bal_man);
    }
    holder.btnChat.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      // Login is checked fresh here, unlike the write button, which uses the value captured at
      // view creation.
      if (JBfunction.checkLogin(context)){
       String sendName="";
       //성별에 따라 이름 색상 구분
       if(item.getUserSex().equals("F")){
        // Builds the send box heading: the name with sex and age in the sex color, followed by the
        // distance in Km.
        sendName = "<font color='"+ getResources().getColor(R.color.color_woman) +"'>" + item.getUserName() + " ("+ getResources().getString(R.string.str_woman) + "/" + item.getUserAge() +")</font> " + item.getTalkDistance() +"Km";
       }else{
        sendName = "<font color='"+ getResources().getColor(R.color.color_man) +"'>" + item.getUserName() + " ("+ getResources().getString(R.string.str_man) + "/" + item.getUserAge() +")</font> " + item.getTalkDistance() +"Km";
       }
       callTalkSendBox(sendName, item.getUserSno());
      } else {
       AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
       ab.setMessage(R.string.info_join_go);
       ab.setPositiveButton(R.string.confirm,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
           Intent intent = new Intent(getActivity(),
             ProfileActivity.class);
           // Guests who confirm are taken to the profile screen.
           startActivity(intent);
          }
         }).setNegativeButton(R.string.cancel,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
          }
         });
       ab.show();
      }
     }

    });

   }
   holder.btnChat.setTag(item);
   holder.btnDel.setTag(item);

   //프로필이미지
   if(!item.getUserThum().equals("")) {
    Picasso.with(getActivity()).load(item.getUserThum())
      .transform(new RoundedTransform())
      .into(holder.imgProfile);
    holder.imgProfile.setVisibility(View.VISIBLE);

   }else{
    holder.imgProfile.setImageResource(R.drawable.blank_dot);
    holder.imgProfile.setVisibility(View.GONE);
   }

   //프로필클릭
   if(!item.getUserImage().equals("")) {
    holder.imgProfile.setOnClickListener(new View.OnClickListener() {
     @Override
     public void onClick(View v) {
      Intent pview = new Intent(context, PhotoViewAc.class);
      pview.putExtra("image_url", item.getUserImage());
      context.startActivity(pview);
     }
    });
   } else {
    // Cleared because a recycled row may still carry the previous member's click listener.
    holder.imgProfile.setOnClickListener(null);
   }
   holder.imgProfile.setTag(item);
   return convertView;
  }

  private class ViewHolder {
   TextView txtWdate, txtAge, txtName, txtNation;
   ImageView imgFile,imgProfile,btnChat,btnDel;

  }
 }

 /**
  * Posts a delete request and, on success code 1, reloads the list from page 1.
  */
 private class HttpDeleteTalk extends AsyncTask<String, String, JSONObject> {

  /**
   * Stays 0 when the reply lacks a numeric success value, and 0 counts as failure.
   */
  private int success1;
  @Override
  protected void onPreExecute() {
   super.onPreExecute();
   progressDialog = JBProgressDialog.show(getActivity(),	true);
  }

  @Override
  protected JSONObject doInBackground(String... args) {
   HashMap<String, String> params = new HashMap<String, String>();
   params.put("user_sno", JBfunction.getMember(getContext(), "user_sno"));
   params.put("user_uuid", JBfunction.getMember(getContext(), "user_uuid"));
   params.put("user_device", "A");
   JSONObject json = JBConn.httpRequest("https://app.chatapp.example/chat/talk_delete.php", params);

   if (json != null){
    try {
     success1 = json.getInt("success");

    } catch (JSONException e) {
     e.printStackTrace();
    }
   }
   return json;
  }

  @Override
  protected void onPostExecute(JSONObject result) {
   if(progressDialog != null)
    progressDialog.dismiss();

   // null means no reply at all, which is shown as a connection notice.
   if (result == null) {
    JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
   } else {

    if(success1 == 1){
     JBfunction.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));
     refresh();
    }else{
     new AlertDialog.Builder(context)
       .setTitle(R.string.infor)
       .setMessage(R.string.str_error)
       .setPositiveButton(R.string.confirm,
         new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
                int whichButton) {
          }
         }).show();

    }
   }
  }
 }

 /**
  * Sends text args[1] to member args[0] and acts on the success code. Code 2 shows the server
  * message and offers the point purchase screen. Code 1 saves the text and the new balance and
  * closes the send box. Any other code shows the server message.
  */
 private class HttpMessage extends AsyncTask<String, String, String> {

  @Override
  protected void onPreExecute() {
   super.onPreExecute();
   progressDialog = JBProgressDialog.show(context,	true);
  }

  @Override
  protected String doInBackground(String... args) {

   HashMap<String, String> params = new HashMap<String, String>();
   params.put("from_user_sno", JBfunction.getMember(context, "user_sno"));
   params.put("user_uuid", JBfunction.getMember(getContext(), "user_uuid"));
   params.put("to_user_sno", args[0]);
   params.put("to_message", args[1]);
   params.put("user_device", "A");
   json = JBConn.httpRequest("https://app.chatapp.example/chat/talk_2send.php", params);

   if (json != null){
    try {
     // A missing key stops parsing at that point, so later fields keep values from an earlier
     // send.
     suPay = json.getInt("success");
     message = json.getString("message");
     user_point = json.getInt("user_point");
    } catch (JSONException e) {
     e.printStackTrace();
    }
   }

   return args[1]; // the text sent, kept as the last message
  }

  @Override
  protected void onPostExecute(String result) {
   if(progressDialog != null)
    progressDialog.dismiss();

   // Checks the fragment field that doInBackground filled, not the returned text.
   if (json == null) {
    JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
   } else {
    if(suPay==2){

     AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
     ab.setTitle(R.string.infor);
     ab.setMessage(Html.fromHtml(message));
     ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

       // The purchase screen opens only when checkPlayService passes; otherwise an info dialog is
       // shown.
       if (JBfunction.checkPlayService(context)){ //구글결제 가능 여부 점검(안드로이드만 사용)
        Intent billIntent= new Intent(getActivity(), PointBill.class);
        startActivity(billIntent);
       }else{
        new AlertDialog.Builder(getActivity())
          .setTitle(R.string.infor)
          .setMessage(R.string.info_google)
          .setPositiveButton(R.string.confirm,
            new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,
                   int whichButton) {
             }
            }).show();
       }
      }
     }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
     });
     ab.show();

    }else{

     if(suPay==1) {

      SharedPreferences firstPref = getActivity().getSharedPreferences("chat_talk", Activity.MODE_PRIVATE);
      SharedPreferences.Editor editor = firstPref.edit();
      // Stored so the next send box opens with this text.
      editor.putString("last_talk", result );
      editor.commit();

      // Keeps the stored balance matched to the server, so the next send box shows it.
      JBfunction.setMemberInt(context, "user_point", user_point );
      if (mSupportInfoDialog != null) {
       mSupportInfoDialog.dismiss();
      }
      JBfunction.JBToast(getActivity(), getResources().getString(R.string.info_mess_ok));

     }else{
      new AlertDialog.Builder(context)
        .setTitle(R.string.infor)
        .setMessage(message)
        .setPositiveButton(R.string.confirm,
          new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog,
                 int whichButton) {
           }
          }).show();
     }
    }
   }
  }
 }

 private class HttpProcess extends AsyncTask<String, String, String> {
  // each load keeps its own reply and the list it was started for
  private JSONObject json;
  /**
   * Read when the task object is built on the UI thread, before execute is called.
   */
  private List<TalkItem> talks = FragmentTalkThum.this.talks;

  @Override
  protected void onPreExecute() {
   super.onPreExecute();
   // Stored in the shared field, so a later task's dialog replaces this reference.
   progressDialog = JBProgressDialog.show(context,	true);
  }

  @Override
  protected String doInBackground(String... args) {

   // Runs on the background thread; page 0 after init becomes 1 for the first request.
   page = page + 1;
   JBlog.i("" + page);

   HashMap<String, String> params = new HashMap<String, String>();
   params.put("page", Integer.toString(page));
   params.put("user_sno", JBfunction.getMember(context, "user_sno"));
   params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
   params.put("view_mode", view_mode);
   params.put("user_device", "A");
   //사진만
   params.put("photo_only", "Y");
   json = JBConn.httpRequest("https://app.chatapp.example/chat/talk_list.php", params);

   if (json != null){
    try {
     json.getInt("success");
     // pageEnd keeps its previous value if the reply lacks it or if success is missing.
     pageEnd = json.getInt("pageEnd");
    } catch (JSONException e) {
     e.printStackTrace();
    }
   }

   return null;
  }

  @Override
  protected void onPostExecute(String result) {
   if(progressDialog != null)
    progressDialog.dismiss();

   // The spinner and the dialog stop even when the fragment is no longer attached; the rest is
   // skipped in that case.
   mSwipeLayout.setRefreshing(false);
   if (!isAdded()) return;

   if (json == null) {
    JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
    // Undoes the page step so the next try asks for the same page.
    page = page - 1;
    loadingMore = false;
   } else {
    try {
     // A reply without data_list, or with a row missing any key, jumps to the catch. Rows parsed
     // before the failing one stay in the list.
     JSONArray feedArray = json.getJSONArray("data_list");
     for (int i = 0; i < feedArray.length(); i++) {
      JSONObject feedObj = (JSONObject) feedArray.get(i);
      TalkItem item = new TalkItem();
      item.setTalkSno(feedObj.getString("talk_sno"));
      item.setTalkMemo(feedObj.getString("talk_memo"));
      item.setTalkUdate(feedObj.getString("talk_udate"));
      item.setTalkImage(feedObj.getString("talk_image"));
      item.setTalkThum(feedObj.getString("talk_thum"));
      item.setTalkDistance(feedObj.getString("talk_distance"));
      item.setUserSno(feedObj.getString("user_sno"));
      item.setUserName(feedObj.getString("user_name"));
      item.setUserSex(feedObj.getString("user_sex"));
      item.setUserAge(feedObj.getString("user_age"));
      item.setUserImage(feedObj.getString("user_image"));
      item.setUserThum(feedObj.getString("user_thum"));
      item.setUserNation(feedObj.getString("user_nation"));

      talks.add(item);
     }

     layInfo.setVisibility(View.GONE);
     listAdapter.notifyDataSetChanged();
     loadingMore = false;

     // On the last page the scroll listener is removed, so no more loads happen until refresh
     // calls init.
     if(pageEnd == 1){
      listView.setOnScrollListener(null);
     }

    } catch (JSONException e) {
     // Treated as no results: the info layout is shown and loading is unlocked.
     JBlog.i("검색 결과 없음.");
     e.printStackTrace();
     layInfo.setVisibility(View.VISIBLE);
     loadingMore = false;
    }
   }
  }
 }

}
