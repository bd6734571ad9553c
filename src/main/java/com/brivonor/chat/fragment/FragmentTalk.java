/*
 * Shows a tabbed talk screen. A row of tab buttons picks a distance filter, and each tab swaps a
 * child list or thumbnail fragment into a container; the list-or-grid choice is kept in the
 * "chat_order" shared preferences. When the view is created, it reads the device location once,
 * posts it to the server, and fetches a notice banner. While the fragment is resumed, it also
 * polls an ad banner every eight seconds. Each network call runs in an AsyncTask subclass that
 * writes the fragment's fields, and the task's UI-thread callback then renders them.
 * mCurrentFragmentIndex and view_grid must be set before fragmentReplace runs, because getFragment
 * reads both.
 */
package com.brivonor.chat.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.ProfileActivity;
import com.brivonor.chat.activity.TalkWrite;
import com.brivonor.chat.activity.WebContents;
import com.brivonor.chat.util.GpsInfo;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.JBlog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTalk extends Fragment implements View.OnClickListener {
    
	/**
	 * String forms of the coordinates, set once in onCreateView and sent by HttpGPS. Both are
	 * "0.0" when no location was available.
	 */
	private String user_lat = "";
	private String user_lng = "";
	public Context context;

	private GpsInfo gps; 
	private double latitude, longitude;
	
	private LinearLayout layNotice;
	private TextView txtNotice;

	/**
	 * Written by HttpNotice.doInBackground and read by its onPostExecute. AsyncTask runs these in
	 * that order, so the UI thread sees the parsed values.
	 */
	private int success;
	private String message, backColor, linkUrl, title;
	private Boolean viewOk = false;
    
    /**
     * Index of the tab currently shown. The grid toggle reuses it to rebuild the same tab with the
     * other layout.
     */
    public int mCurrentFragmentIndex;
	private Button bt_fragment_0, bt_fragment_1, bt_fragment_2, bt_fragment_3, bt_fragment_4, bt_fragment_5;

	/**
	 * Tab indices that match the tab0 to tab5 buttons. onClick never stores FRAGMENT_4, because
	 * tab4 opens the write screen instead of showing content.
	 */
	public final int FRAGMENT_0 = 0;
	public final int FRAGMENT_1 = 1;
	public final int FRAGMENT_2 = 2;
	public final int FRAGMENT_3 = 3;
	public final int FRAGMENT_4 = 4;
	public final int FRAGMENT_5 = 5;
	
	private LinearLayout layAD;
	private ImageView imgAD;	
	private String ad_url;
	/**
	 * Last notice response from HttpNotice, or null when that request returned nothing;
	 * onPostExecute shows the connectivity toast in the null case. ADloader's onPostExecute takes
	 * a parameter with the same name and does not touch this field.
	 */
	private JSONObject json = null;
	
	public FragmentActivity activity;
	/**
	 * "Y" selects the thumbnail fragment; any other value, including the default "", selects the
	 * list fragment.
	 */
	public String view_grid = "";
	private ImageButton imgView;
	
    /**
     * Recreated in every onResume and cancelled in every onPause, so ad polling happens only while
     * the fragment is resumed.
     */
    private Timer timer;
    private TimerTask myTask;
    
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on the Timer's own thread: the first run is after 1 second, then every 8 seconds.
		// The online check is repeated on each tick, so offline ticks send no request.
		myTask = new TimerTask() {
	        @Override
	        public void run() {
	    		if (JBfunction.jbIsOnline(getActivity())) {
	    			new ADloader().execute();
	    		}	
	        }
	    };
	    timer = new Timer(); // Timer 생성
	    timer.schedule(myTask, 1000, 8000); // Timer 예약
	}
	
	@Override
	public void onPause() {
		// cancel stops future runs. Setting the field to null makes a repeated onPause skip this
		// block.
		if (timer!=null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Also assigned in onCreateView. The async tasks read context for member lookups and for
		// starting activities.
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View v = inflater.inflate(R.layout.fragment_talk, container, false);       
		
		activity = getActivity();
		context = getActivity();		

		layNotice = (LinearLayout) v.findViewById(R.id.layNotice);
		txtNotice = (TextView) v.findViewById(R.id.txtNotice);
		
		layAD = (LinearLayout) v.findViewById(R.id.layAD);
		imgAD = (ImageView) v.findViewById(R.id.imgAD);
		
		imgView = (ImageButton) v.findViewById(R.id.imgView);
		// Flips view_grid between "Y" and "" and updates the icon. It then commits the choice to
		// preferences and rebuilds the current tab so the new layout takes effect at once.
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (view_grid.equals("Y")) {
					view_grid = "";
				} else {
					view_grid = "Y";
				}
				UIupdate();
				
				SharedPreferences firstPref = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = firstPref.edit();
				editor.putString("view_grid",view_grid);
				editor.commit();
				
				fragmentReplace(mCurrentFragmentIndex);
			}
		});
		
		// The saved layout is restored before the tabs are built, so the first fragmentReplace
		// below already uses it.
		SharedPreferences pref = getActivity().getSharedPreferences("chat_order", Context.MODE_PRIVATE);
		view_grid = pref.getString("view_grid", "");
		UIupdate();


        // Fragment 화면 초기화
        bt_fragment_0 = (Button) v.findViewById(R.id.tab0);
        bt_fragment_0.setOnClickListener(this);
        bt_fragment_1 = (Button) v.findViewById(R.id.tab1);
        bt_fragment_1.setOnClickListener(this);
        bt_fragment_2 = (Button) v.findViewById(R.id.tab2);
        bt_fragment_2.setOnClickListener(this);
        bt_fragment_3 = (Button) v.findViewById(R.id.tab3);
        bt_fragment_3.setOnClickListener(this);
        bt_fragment_4 = (Button) v.findViewById(R.id.tab4);
        bt_fragment_4.setOnClickListener(this);		
        bt_fragment_5 = (Button) v.findViewById(R.id.tab5);
        bt_fragment_5.setOnClickListener(this);

        // The buttons must be bound before this call, because getFragment sets their selected
        // state.
        mCurrentFragmentIndex = FRAGMENT_0;
        fragmentReplace(mCurrentFragmentIndex);	
		
		// When GpsInfo reports no location, both values become 0, so the server receives "0.0" and
		// "0.0".
		gps = new GpsInfo(getActivity());		
		if (gps.isGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();	   
        } else {
            latitude = 0;
            longitude = 0;
        }
		
		user_lat = String.valueOf(latitude);
		user_lng = String.valueOf(longitude); 			

	    // Both startup requests depend on being online. When offline, no location update is sent
	    // and no notice toast appears.
	    if (JBfunction.jbIsOnline(getActivity())) {
	    	new HttpGPS().execute();
	    }

	    if (JBfunction.jbIsOnline(getActivity())) {
	    	new HttpNotice().execute();
	    }  
	    
		return v;

	}    

	/**
	 * Builds a fresh child fragment for the index and puts it in the container in place of
	 * whatever was there. The tag is "tName555" plus the index, so index 2 gets "tName5552".
	 * commitAllowingStateLoss lets the swap go through even if the activity's state has already
	 * been saved.
	 */
	public void fragmentReplace(int reqNewFragmentIndex) {
        Fragment newFragment = null;
        newFragment = getFragment(reqNewFragmentIndex);
        
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        String tname = "tName555"+Integer.toString(reqNewFragmentIndex);
        // Replace whatever is in the fragment container with this fragment
        transaction.replace(R.id.ll_fragment333, newFragment, tname);
        transaction.commitAllowingStateLoss();        
    }
 
    /**
     * Maps the tab index to a distance argument and marks the matching button as selected: 0 gives
     * "", 1 gives "100", 2 gives "20", 3 gives "10", and 5 gives "me". An unknown index is logged,
     * gets distance "", and leaves the button states as they were.
     */
    private Fragment getFragment(int idx) {
        Fragment newFragment = null;
        String distance = "";

        switch (idx) {
        case FRAGMENT_0:
        	distance = "";
        	
        	bt_fragment_0.setSelected(true);
        	bt_fragment_1.setSelected(false);
    		bt_fragment_2.setSelected(false);
    		bt_fragment_3.setSelected(false);
    		bt_fragment_4.setSelected(false);
    		bt_fragment_5.setSelected(false);
            break;
        case FRAGMENT_1:
        	distance = "100";
        	
        	bt_fragment_0.setSelected(false);
        	bt_fragment_1.setSelected(true);
    		bt_fragment_2.setSelected(false);
    		bt_fragment_3.setSelected(false);
    		bt_fragment_4.setSelected(false);
    		bt_fragment_5.setSelected(false);
            break;
        case FRAGMENT_2:
        	distance = "20";
        	
        	bt_fragment_0.setSelected(false);
        	bt_fragment_1.setSelected(false);
        	bt_fragment_2.setSelected(true);
        	bt_fragment_3.setSelected(false);
        	bt_fragment_4.setSelected(false);
    		bt_fragment_5.setSelected(false);
            break;            
        case FRAGMENT_3:
        	distance = "10";
        	
        	bt_fragment_0.setSelected(false);
        	bt_fragment_1.setSelected(false);
        	bt_fragment_2.setSelected(false);
        	bt_fragment_3.setSelected(true);
        	bt_fragment_4.setSelected(false);
    		bt_fragment_5.setSelected(false);
            break;   

        // Index 4 changes no button state, but a fragment with distance "" is still built if this
        // case is reached.
        case FRAGMENT_4:
			// 글쓰기는 화면전환이 없습니다.
			distance = "";	
            break;    
		case FRAGMENT_5:
			distance = "me";
			bt_fragment_0.setSelected(false);
			bt_fragment_1.setSelected(false);
			bt_fragment_2.setSelected(false);
			bt_fragment_3.setSelected(false);
			bt_fragment_4.setSelected(false);
			bt_fragment_5.setSelected(true);
			break;
        default:
        	JBlog.d("Unhandle case");
            break;
        }
         
        // The fragment class depends only on view_grid, not on the tab, so every tab can appear in
        // either layout.
        if (view_grid.equals("Y")) {
            newFragment = new FragmentTalkThum();         	
        } else {
        	newFragment = new FragmentTalkList();
        }
           
        // The child fragment receives its filter under the "distance" argument key.
        Bundle args = new Bundle();
        args.putString("distance", distance); 
        newFragment.setArguments(args);            	
        
        return newFragment;
    }
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab0:
	    	mCurrentFragmentIndex = FRAGMENT_0;
	        fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab1:
	    	mCurrentFragmentIndex = FRAGMENT_1;
	        fragmentReplace(mCurrentFragmentIndex);
			break;
		case R.id.tab2:
	    	mCurrentFragmentIndex = FRAGMENT_2;
	        fragmentReplace(mCurrentFragmentIndex);
			break;                     
		case R.id.tab3:
	    	mCurrentFragmentIndex = FRAGMENT_3;
	        fragmentReplace(mCurrentFragmentIndex);
			break;
		// Clears view_grid before the swap, so the "me" tab always opens as a list. The change is
		// held in memory only; the preferences keep their saved value and the icon is not
		// refreshed here.
		case R.id.tab5:
			view_grid = "";
			mCurrentFragmentIndex = FRAGMENT_5;
			fragmentReplace(mCurrentFragmentIndex);
			break;
		// Leaves mCurrentFragmentIndex unchanged. A user who is not logged in gets a dialog
		// offering ProfileActivity, and the return stops the write screen from opening.
		case R.id.tab4:

			if (!JBfunction.checkLogin(context)) {
				   // 글쓰기를 사용하려면 회원이어야 합니다.
			    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			    ab.setMessage(R.string.info_join_go);
			    ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {	
			   
				        // 회원가입 페이지로 이동
				        Intent intent = new Intent(getActivity(), ProfileActivity.class);
				        startActivity(intent);   
				        return;
				   }})
				   .setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					   @Override
				   public void onClick(DialogInterface dialog, int whichButton) {	
							   	return;
			   }});
			    ab.show();
				return;
			}

	        // 글쓰기 페이지로 이동
            Intent writeIntent = new Intent(getActivity(), TalkWrite.class);
            startActivity(writeIntent);   			
			break;
		}
	}
	
	/**
	 * Sets the toggle icon from view_grid: the module icon when the value is "Y", the list icon
	 * otherwise.
	 */
	private void UIupdate() {
		if (view_grid.equals("Y")) {
			imgView.setImageResource(R.drawable.ic_view_module_white_24dp);
		} else {
			imgView.setImageResource(R.drawable.ic_view_list_white_24dp);
		}			
	}

		//AD
	private class ADloader extends AsyncTask<String, String, JSONObject> {
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}	

		/**
		 * Sends the member's sno and uuid with device "A". onPostExecute does nothing when the
		 * result is null.
		 */
		@Override
		protected JSONObject doInBackground(String... args) {
	        // Building Parameters
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("user_sno", JBfunction.getMember(context, "user_sno"));
	        params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
	        params.put("user_device", "A");

	        String URL_data = "https://app.chatservice.example/chat/ad_banner.php";
	        return JBConn.httpRequest(URL_data,params);
		}		
 
		@Override
		protected void onPostExecute(JSONObject json) {			
	        // An empty ad_image leaves the banner as it was. A missing key throws a JSONException
	        // that is ignored, which also leaves the earlier banner in place. Every successful
	        // tick replaces the click listener, and the listener reads the shared ad_url field, so
	        // a click uses the latest value.
	        if(json != null) {
	            try {
	            	String ad_image = json.getString("ad_image");
	            	if (!ad_image.equals("")) {
		            	ad_url = json.getString("ad_url");	    
		            	String ad_backcolor = json.getString("ad_backcolor");
		            	JBfunction.setBackgroundColor(layAD, ad_backcolor);
		                Glide.with(context).load(ad_image).into(imgAD);	
		                
		                layAD.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View v) {
		                    	// A value containing a market, http or https scheme is opened with
		                    	// ACTION_VIEW after appending "&usno=" and the member sno; for
		                    	// example, "...?id=3" becomes "...?id=3&usno=" followed by the
		                    	// sno. Any other value is treated as a class name and started as
		                    	// an activity, and failures are only printed.
		                    	if (ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {
		                    		String url = ad_url + "&usno=" + JBfunction.getMember(context, "user_sno");  
		                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                    		context.startActivity(browserIntent);  
		                    	} else {
		                    		try {
		                    			Class<?> testClass = Class.forName(ad_url);
		                    			Intent intent = new Intent(context,testClass);
		                    			startActivity(intent);
		                    		} catch (Exception e) {
		                    			e.printStackTrace();
		                    		}
		                    	}
		                    }
		                });	            		
	            	}
	            	 
	            } catch (JSONException e) {
	            }    
	        }			
		}		
	}	
	
	private class HttpNotice extends AsyncTask<String, String, String> {
     
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}	
 
		@Override
		protected String doInBackground(String... args) {
            // Building Parameters
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_sex", JBfunction.getMember(context, "user_sex"));
            params.put("user_device", "A");

            String URL_data = "https://app.chatservice.example/chat/talk_notice.php";
            // Assigns the outer json field so onPostExecute can test it. A missing key throws
            // partway through parsing, so later fields keep their earlier values. For example, if
            // "backColor" is missing, linkUrl and title keep theirs and viewOk stays false unless
            // set by an earlier request.
            json = JBConn.httpRequest(URL_data,params);
			
			if(json != null) {
				try {
		            success = json.getInt("success");			
		            message = json.getString("message");
		            backColor = json.getString("backColor");
		            linkUrl = json.getString("linkUrl");
		            viewOk = json.getBoolean("viewOk");
		            title = json.getString("title");
		            
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}		

		@Override
		protected void onPostExecute(String file_url) {	
            // The fragment may have been detached before the response arrives, and getString and
            // getActivity need it to be attached.
            if (!isAdded()) return;
            if(json == null) {
                JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));    
            } else {
            	// The notice appears only when viewOk is true, and the message is rendered as
            	// HTML.
            	if (viewOk) {
            		layNotice.setVisibility(View.VISIBLE);
            		JBfunction.setBackgroundColor(layNotice, backColor);
            		txtNotice.setText(Html.fromHtml(message));
            		// An empty linkUrl means the notice gets no click action. Otherwise, an http
            		// or https link opens WebContents with the notice title, a market link opens
            		// through ACTION_VIEW, and any other value is started as an activity class.
            		if (!linkUrl.equals("")) {
            			layNotice.setOnClickListener(new View.OnClickListener() {
            				@Override
            				public void onClick(View v) {
 
            					if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
            						Intent intent = new Intent(getActivity(), WebContents.class);
            	    				intent.putExtra("goTitle", title);
            	    				intent.putExtra("goUrl", linkUrl);
            	    				startActivity(intent);
				    			} else {
				    				if (linkUrl.contains("market://")) {
				    					Intent intent = new Intent(Intent.ACTION_VIEW);
		    					        intent.setData(Uri.parse(linkUrl));
		    					        startActivity(intent);	
				    				} else {
		                    			try {
		                    				Class<?> testClass = Class.forName(linkUrl);
		                    				Intent intent = new Intent(context,testClass);
		                    				startActivity(intent);
		                    			} catch (Exception e) {
		                    				e.printStackTrace();
		                    			}
		                    		}										
				    			}
        					}			            				
            			});
            		}
            	}
            }
			
		}
	}	
		
	private class HttpGPS extends AsyncTask<String, String, String> {
     
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}	
 
		/**
		 * Sends the coordinate strings captured when the view was created, plus member uuid, sno
		 * and device "A". The result is only logged, and onPostExecute is empty, so nothing on
		 * screen changes.
		 */
		@Override
		protected String doInBackground(String... args) {
            // Building Parameters
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user_lat", user_lat);
            params.put("user_lng", user_lng);
            params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
            params.put("user_sno", JBfunction.getMember(context, "user_sno"));
            params.put("user_device", "A");

            String URL_data = "https://app.chatservice.example/chat/gps_update.php";
            JSONObject json = JBConn.httpRequest(URL_data,params);
 
 			if(json!=null) {
				try {
					int success = json.getInt("success");	
					
					if (success == 1) {
						Log.e("applog", "GPS DB update ------------ " + user_lat + " / " + user_lng);
					} else {
			            Log.e("applog", "GPS DB update 실패!!!");						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}		

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(String file_url) {				
		}
	}	

}
