/*
 * Shows the signed-in user's chat rooms, loaded from the server one page at a time, with a notice
 * strip, a banner that is reloaded on a timer, and actions to delete one room, delete all rooms,
 * mark all read or show friends only. A full reload goes through refresh(), which resets the page
 * counter and starts HttpProcess. Scrolling to the bottom starts HttpProcess again without a
 * reset, so it fetches the next page and appends it. The flags flagIng and loadingMore are shared
 * by the UI callbacks and the tasks, and they keep these loads from starting twice. onResume
 * registers a receiver and starts the banner timer, and onPause must undo both; each task that
 * changes data ends by calling refresh() so the list matches the server.
 */
package com.brivonor.chat.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.ChatActivity;
import com.brivonor.chat.activity.ChatGroup;
import com.brivonor.chat.activity.WebContents;
import com.brivonor.chat.item.BangItem;
import com.brivonor.chat.util.GetBadge;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;
import com.brivonor.chat.util.RoundedTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBangList extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the hosting activity in onCreateView before any task starts. The tasks and the
     * adapter read it for member lookups, dialogs and image loading, so being static it holds the
     * activity of the most recently created view.
     */
    public static Context context;
    /**
     * message, success and pageEnd are written by HttpProcess on its background thread and read in
     * its onPostExecute. HttpNotice shadows success and message with its own fields.
     */
    private String message;
    private int success;
    private int pageEnd;
    /**
     * page is the number of the last page requested. refresh() sets it to 0 and each HttpProcess
     * adds one before sending, so a reload asks for page 1 and a scroll asks for the page after
     * the last one. recent_version_code comes from the list reply and is compared with the
     * installed versionCode.
     */
    private int page, recent_version_code;
    private ListView listView;
    /**
     * The adapter holds this same list reference. Clearing and adding to it, followed by
     * notifyDataSetChanged, is how the rows change.
     */
    private List<BangItem> talks;
    private LinearLayout layList, layInfo, layLogin, layTop, layNotice, layAD;
    /**
     * Shared by all the tasks so that at most one progress dialog is shown. A task shows one only
     * when this is null, and every onPostExecute dismisses it and sets it back to null.
     */
    private JBProgressDialog progressDialog;
    private SaleListAdapter listAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    public static TextView img_fragment_0, img_fragment_1, img_fragment_2;
    private ImageView imgAD;
    private TextView txtNotice, txtFriend;
    /**
     * backColor, linkUrl and title come from the notice reply and are read later by its click
     * listener. ad_url holds the latest banner target, so the banner listener always opens the
     * newest one.
     */
    private String bcount, backColor, linkUrl, title, ad_url;
    /**
     * flagIng is true while a list load runs, and refresh() does nothing while it is set. viewOk
     * comes from the notice reply and decides whether the notice strip is shown.
     */
    private Boolean flagIng = false, viewOk = false;
    /**
     * Created in onResume and cancelled in onPause. A cancelled Timer cannot be scheduled again,
     * which is why onResume builds a new one each time.
     */
    private Timer timer;
	private TimerTask myTask;
	/**
	 * The list-load progress dialog appears only while this is true. A successful load sets it to
	 * false, so later reloads show only the swipe indicator.
	 */
	private Boolean flagFirst = true;
	/**
	 * Cached login state taken from JBfunction.checkLogin in onCreate.
	 */
	public static Boolean flagLogin = false;
	/**
	 * Stays null if the package lookup fails. In that case HttpProcess skips the forced-update
	 * check.
	 */
	private PackageInfo pi = null;
	/**
	 * flagFriend is "Y" for the friends-only view and "" for all rooms, and it is sent to the list
	 * request as view_friend. The other strings are filled from the list reply for the update
	 * dialog.
	 */
	private String openApp = "", storeUrl = "", updateMess = "", updateMode = "", flagFriend = "";
	/**
	 * True while a next-page load runs, and also left true after the last page arrives. Either
	 * way, scrolling cannot start another load.
	 */
	boolean loadingMore = false;
	/**
	 * json holds the last list reply and json2 the last notice reply. A null value tells the
	 * task's onPostExecute that the request failed.
	 */
	private JSONObject json = null, json2 = null;
	
	/**
	 * Reloads the list whenever a matching broadcast arrives while the fragment is resumed.
	 */
	private BroadcastReceiver broadcastRecevier = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.brivonor.chat.view")) {
				refresh();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brivonor.chat.view");
		// Because a data scheme is added to the filter, an intent matches only if its data URI
		// uses that scheme as well as having the action.
		filter.addDataScheme("honeytalk");
		getActivity().registerReceiver(broadcastRecevier, filter);
		
		// Reloads each time the fragment comes back into view. If the load started by onCreateView
		// is still running, flagIng makes this call a no-op.
		refresh();
		
		// Runs on the timer's own thread and requests a banner only when the device is online.
		myTask = new TimerTask(){
            public void run(){
            	if (JBfunction.jbIsOnline(getActivity())) {
					new ADloader().execute();
				}
            }
        };
        timer = new Timer();
        // Runs after a first delay of 1000 ms, then every 8000 ms until onPause cancels it.
        timer.schedule(myTask, 1000, 8000);
		
	}
	@Override
	public void onPause() {
		// Pairs with the registration in onResume. Leaving it registered while paused would keep
		// broadcast reloads coming to a hidden fragment.
		getActivity().unregisterReceiver(broadcastRecevier);
		// Cancelling here stops banner requests while paused. Nulling the timer lets the check
		// tolerate a pause without a matching resume.
		if (timer != null) {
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
        // Stores the login state in the static flagLogin, which can then be read without calling
        // checkLogin again.
        if(JBfunction.checkLogin(getActivity())) {
    		flagLogin = true;
    	} else {
    		flagLogin = false;
    	}
        
		try{	
			// Reads this app's own package info; its versionCode is used for the forced-update
			// comparison. If the lookup throws, pi stays null.
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		 } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		 }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_bang, container,
                false);
        
        // Must be assigned before init() and the tasks below run, because they all read context.
        context = getActivity();
        
        layList = (LinearLayout)v.findViewById(R.id.lay_list);
        layInfo = (LinearLayout)v.findViewById(R.id.lay_info);
		layLogin = (LinearLayout)v.findViewById(R.id.lay_login); 
		layTop = (LinearLayout)v.findViewById(R.id.layTop);
		layNotice = (LinearLayout)v.findViewById(R.id.layNotice);
		txtNotice = (TextView)v.findViewById(R.id.txtNotice);
		layAD = (LinearLayout)v.findViewById(R.id.layAD);
        imgAD = (ImageView)v.findViewById(R.id.imgAD);
		// When logged out, the list is hidden, the login panel is shown and the top bar is
		// removed. refresh() also does nothing when logged out, so no list request is made.
		if(JBfunction.checkLogin(context) == true) {
    		layList.setVisibility(View.VISIBLE);
    		layLogin.setVisibility(View.INVISIBLE);
    	} else {
    		layList.setVisibility(View.INVISIBLE);
    		layLogin.setVisibility(View.VISIBLE);
    		layTop.setVisibility(View.GONE);
    	}
        
        LinearLayout layDelAll = (LinearLayout)v.findViewById(R.id.layDelAll);
        // Asks for confirmation first. If online it runs HttpDeleteTalk; if offline it only shows
        // the no-connection notice, and nothing is sent.
        layDelAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    			ab.setTitle(R.string.confirm_del);
    			ab.setMessage(R.string.str_del_all_bang);
    			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					if (JBfunction.jbIsOnline(getActivity())) {
							new HttpDeleteTalk().execute();
						} else {
							new AlertDialog.Builder(getActivity())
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
    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			});
    			ab.show();
            }
        });        
        LinearLayout layReadAll = (LinearLayout)v.findViewById(R.id.layReadAll);
        // Same confirm-then-check-connection pattern as delete-all, but it runs HttpReadAll.
        layReadAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    			ab.setTitle(R.string.confirm);
    			ab.setMessage(R.string.str_read_all_bang);
    			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					if (JBfunction.jbIsOnline(getActivity())) {
							new HttpReadAll().execute();
						} else {
							new AlertDialog.Builder(getActivity())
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
    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			});
    			ab.show();
            }
        });
        txtFriend = (TextView)v.findViewById(R.id.txtFriend);
        LinearLayout layReadFriend = (LinearLayout)v.findViewById(R.id.layReadFriend);
        // Toggles the friends filter. The label then names the view a tap would switch to: after
        // choosing friends-only it offers "all". refresh() then reloads from page 1 with the new
        // view_friend value.
        layReadFriend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (flagFriend.equals("Y")) {
            		flagFriend = "";
                	txtFriend.setText(R.string.bang_friend);
                } else {
                	flagFriend = "Y";
                	txtFriend.setText(R.string.str_bang_all);
                }
				refresh();
            }
        });
        // Opens the group chat screen; no data is passed.
        v.findViewById(R.id.layGroup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	startActivity(new Intent(getActivity(), ChatGroup.class));
            }
        });
        listView = (ListView) v.findViewById(R.id.list);
        // Passes the room number and the other user's number, age and distance to ChatActivity in
        // a Bundle under "INFO". The name is converted from HTML to plain text first.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				BangItem o = (BangItem) parent.getAdapter().getItem(position);
				Bundle args = new Bundle();
				
				args.putString("gcm_fuser_sno", o.getUserSno());
				args.putString("gcm_fuser_name", Html.fromHtml(o.getUserName()).toString());
				args.putString("gcm_fuser_age", o.getUserAge());
				args.putString("gcm_fuser_distance", o.getUserDistance());
				args.putString("gcm_bang_sno", o.getBangSno());

				Intent chat = new Intent(getActivity(), ChatActivity.class);
				chat.putExtra("INFO", args);
				// With CLEAR_TOP and SINGLE_TOP, an existing ChatActivity in the task is brought
				// forward and receives this intent, instead of a second copy being stacked.
				chat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(chat);
			}
		});
        // A long press asks for confirmation and then deletes just this room by its bang_sno.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				final BangItem o = (BangItem) parent.getAdapter().getItem(position);
				final AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    			ab.setTitle(R.string.confirm_del);
    			ab.setMessage(R.string.str_bang_delete);
    			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    					if (JBfunction.jbIsOnline(getActivity())) {
							new HttpDeleteOne().execute(o.getBangSno());
						} else {
							new AlertDialog.Builder(getActivity())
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
    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    				}
    			});
    			ab.show();
				// Returning true consumes the long press, so the normal item click does not also
				// open the chat.
				return true;
			}
		});
        mSwipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // A swipe calls onRefresh, which goes through refresh(). The indicator is stopped in
        // HttpProcess.onPostExecute.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, 
        	android.R.color.holo_red_light, android.R.color.holo_green_light, 
            android.R.color.holo_blue_bright);
        
		// init() must run before refresh(), because it creates the talks list and the adapter that
		// HttpProcess fills.
		init();
		refresh();
		// AsyncTask.execute runs onPreExecute at once on this thread, so the load just started has
		// already checked flagFirst. This value applies to loads started later, until one of them
		// succeeds.
		flagFirst = true;
		// The notice is fetched once per view creation, not on each resume or refresh.
		if (JBfunction.jbIsOnline(getActivity())) {
			new HttpNotice().execute();
		}
		
        return v;
    }
    
    /**
     * Skipped while a load is running or when logged out. Resetting page to 0 makes the task
     * request page 1, and its post step then clears the old rows before adding the new ones.
     */
    private void refresh() {
    	if(flagIng == false && JBfunction.checkLogin(context) == true) {
			if (JBfunction.jbIsOnline(getActivity())) {
				page = 0;
				new HttpProcess().execute();
			} else {
				new AlertDialog.Builder(
						getActivity())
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
	}
    /**
     * Builds an empty list and adapter, and adds the scroll listener that loads further pages.
     */
    private void init() {
		page = 0;
		talks = new ArrayList<BangItem>();
		listAdapter = new SaleListAdapter(getActivity(), talks);
		listView.setAdapter(listAdapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView vieww, int scrollState) {

		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem,
		                         int visibleItemCount, int totalItemCount) {
		        // One past the last visible row. For example, with 20 rows, firstVisibleItem 12
		        // and 8 visible, lastInScreen is 20, which equals the total, so the bottom has
		        // been reached.
		        int lastInScreen = firstVisibleItem + visibleItemCount;
		        // Requiring firstVisibleItem > 0 means a list that fits on one screen, or sits at
		        // the top, never triggers a next-page load.
		        if ((firstVisibleItem > 0)
		           && (lastInScreen == totalItemCount)) {

		            // Reached the end of the list: load the next page
		            if(loadingMore == false) {
		            	// Set before the task starts so the many scroll events during the load do
		            	// not start duplicates. It is reset at once if offline, so a later scroll
		            	// can try again.
		            	loadingMore = true;
		            	if (JBfunction.jbIsOnline(getActivity())) {
							// page is not reset here, so this request continues from the last page
							// loaded.
							new HttpProcess().execute();
						} else {
							loadingMore = false;
							new AlertDialog.Builder(
									getActivity())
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
		        }
		    }
		});
	}
    @Override
    public void onRefresh() {
        refresh();
    }
    
    /**
     * Fetches the notice strip once and shows it with its own colour, text and link.
     */
    private class HttpNotice extends AsyncTask<String, String, String> {
    	// the notice's own reply fields: the list task reads the fragment's
    	private int success;
    	private String message;
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_sex", JBfunction.getMember(context, "user_sex"));
			params.put("user_device", "A");

			// Stored in the json2 field so onPostExecute can detect failure. If a key is missing,
			// the JSONException stops the reading, and fields read before it keep their new
			// values.
			json2 = JBConn.httpRequest("https://app.chatservice.example/chat/bang_notice.php", params);
			if (json2 != null) {
				try {
					// A missing key throws here, so the fields after it keep their earlier values.
					success = json2.getInt("success");
					message = json2.getString("message");
					backColor = json2.getString("backColor");
					linkUrl = json2.getString("linkUrl");
					viewOk = json2.getBoolean("viewOk");
					title = json2.getString("title");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(String result) {
			// The fragment may have been detached while the request ran. Touching views or
			// resources then would fail, so the task stops here.
			if (!isAdded()) return;

			if (json2 == null) {
				JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				if (viewOk == true) {
					layNotice.setVisibility(View.VISIBLE);
					JBfunction.setBackgroundColor(layNotice, backColor);
					txtNotice.setText(Html.fromHtml(message));
					if(linkUrl.equals("") == false) {
						layNotice.setOnClickListener(new View.OnClickListener() {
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
											// A linkUrl that is not a loadable activity class
											// throws, and the error is only printed.
											Class<?> testClass = Class.forName(linkUrl);
											Intent intent = new Intent(context, testClass);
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
    /**
     * Started by the timer every eight seconds while the fragment is resumed. It returns the raw
     * reply for onPostExecute to apply.
     */
    private class ADloader extends AsyncTask<String, String, JSONObject> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected JSONObject doInBackground(String... args) {
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");
			
			// This returns null when the request fails, and onPostExecute then leaves the banner
			// as it was.
			return JBConn.httpRequest("https://app.chatservice.example/chat/ad_banner.php", params);
		}

		protected void onPostExecute(JSONObject json) {
			// No isAdded check here, so a banner may arrive after pause. Only a reply with a
			// non-empty ad_image changes the banner.
			if (json != null) {
				try {
					String ad_image = json.getString("ad_image"); 
					// An empty ad_image leaves the banner and its click target as they were.
					if (!ad_image.equals("")) {
						ad_url = json.getString("ad_url");
						String ad_backcolor = json.getString("ad_backcolor");
						JBfunction.setBackgroundColor(layAD, ad_backcolor);
						
						Glide.with(context)
						.load(ad_image)
						.into(imgAD);
						
						layAD.setOnClickListener(new View.OnClickListener() {
				            public void onClick(View v) {
				            	if (ad_url.contains("market://") || ad_url.contains("http://") || ad_url.contains("https://")) {
				            		// Appends the user number as a query parameter. For example, a
				            		// link ending in ?id=3 becomes ?id=3&usno= followed by the
				            		// stored user_sno.
				            		String url = ad_url + "&usno=" + JBfunction.getMember(context, "user_sno");
							    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							    	context.startActivity(browserIntent);
				            	} else {
				            		try {
										Class<?> testClass = Class.forName(ad_url);
										Intent intent = new Intent(context, testClass);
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
    
    /**
     * Deletes one room whose bang_sno is passed as the first execute argument. success1 belongs to
     * the task and is read in onPostExecute.
     */
    private class HttpDeleteOne extends
			AsyncTask<String, String, JSONObject> {
    	private int success1;
		protected void onPreExecute() {
			super.onPreExecute();
			
			// If another task already shows the dialog, it is reused, and whoever finishes first
			// dismisses it.
			if(progressDialog == null) {
				progressDialog = JBProgressDialog.show(context, true);
			}
		}

		protected JSONObject doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			// args[0] is the room number passed in by the long-press handler.
			params.put("bang_sno", args[0]);
			params.put("user_device", "A");

			JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/bang_delete.php", params);
			if (json != null) {
				try {
					success1 = json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			// Dismissed before the result is checked, so the dialog closes on failure too.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (result == null) {
				JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				// A success of 1 shows a confirmation, recounts the unread badge and reloads the
				// list. Any other value shows the generic error dialog.
				if (success1 == 1) {
					
					JBfunction.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));
					if(JBfunction.checkLogin(context) == true && JBfunction.jbIsOnline(getActivity())) {
						// Recounts the unread badge for the stored user after the change, but only
						// while logged in and online.
						new GetBadge().execute(JBfunction.getMember(context, "user_sno"));
					}
					refresh();
					
				} else {
					new AlertDialog.Builder(context)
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
	}
    /**
     * Marks every room as read and follows the same show-dialog, post, check-success1,
     * recount-and-reload steps as HttpDeleteOne.
     */
    private class HttpReadAll extends
			AsyncTask<String, String, JSONObject> {
    	private int success1;
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog == null) {
				progressDialog = JBProgressDialog.show(context, true);
			}
		}

		protected JSONObject doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");

			JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/bang_read_all.php", params);
			if (json != null) {
				try {
					success1 = json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (result == null) {
				JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				if (success1 == 1) {
					
					JBfunction.JBToast(getActivity(), getResources().getString(R.string.str_real_all));
					if(JBfunction.checkLogin(context) == true && JBfunction.jbIsOnline(getActivity())) {
						new GetBadge().execute(JBfunction.getMember(context, "user_sno"));
					}
					refresh();
					
				} else {
					new AlertDialog.Builder(context)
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
	}
    /**
     * Deletes all of the user's rooms, using the same flow as HttpDeleteOne without a room number.
     */
    private class HttpDeleteTalk extends
			AsyncTask<String, String, JSONObject> {
    	private int success1;
		protected void onPreExecute() {
			super.onPreExecute();
			
			if(progressDialog == null) {
				progressDialog = JBProgressDialog.show(context, true);
			}
		}

		protected JSONObject doInBackground(String... args) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("user_device", "A");
			
			JSONObject json = JBConn.httpRequest("https://app.chatservice.example/chat/bang_delete_all.php", params);
			if (json != null) {
				try {
					success1 = json.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return json;
		}

		protected void onPostExecute(JSONObject result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (result == null) {
				JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
			} else {
				if (success1 == 1) {
					
					JBfunction.JBToast(getActivity(), getResources().getString(R.string.str_del_ok));
					if(JBfunction.checkLogin(context) == true && JBfunction.jbIsOnline(getActivity())) {
						new GetBadge().execute(JBfunction.getMember(context, "user_sno"));
					}
					refresh();
					
				} else {
					new AlertDialog.Builder(context)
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
	}
    
    /**
     * Loads one page of rooms and also reads the update and account-status fields that come in the
     * same reply.
     */
    private class HttpProcess extends
			AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			
			// Set on the main thread before the background work starts, so a refresh() arriving
			// meanwhile is ignored.
			flagIng = true;
			if (progressDialog == null && flagFirst) {
				progressDialog = JBProgressDialog.show(
						getActivity(), true);
			}
		}

		protected String doInBackground(String... args) {

			// Increments page before sending: after refresh() it goes from 0 to 1, and after a
			// scroll from n to n+1.
			page = page + 1;

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", Integer.toString(page));
			params.put("user_sno", JBfunction.getMember(context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(context, "user_uuid"));
			params.put("view_friend", flagFriend);
			params.put("user_device", "A");

			// If any key is missing from the reply, the fields after it keep their previous
			// values.
			json = JBConn.httpRequest("https://app.chatservice.example/chat/bang_list.php", params);
			if (json != null) {
				try {
					success = json.getInt("success");
					message = json.getString("message");
					pageEnd = json.getInt("pageEnd");
					
					bcount = json.getString("bcount");
					recent_version_code = json.getInt("recent_version_code");
					openApp = json.getString("openApp");
					storeUrl = json.getString("storeUrl");
					updateMess = json.getString("updateMess");
					updateMode = json.getString("updateMode");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// Stops the swipe indicator before the isAdded check, so it never stays spinning.
			mSwipeLayout.setRefreshing(false);
			if (!isAdded()) return;
			
			// On failure, page is rolled back so the next attempt asks for the same page again,
			// and both flags are cleared to allow it.
			if (json == null) {
				JBfunction.Toast(getActivity(), getString(R.string.internet_nogood));
				flagIng = false;
				page = page - 1;
				loadingMore = false;
			} else {
				
				// app update check
        		boolean falgUpdate = false;
				// A forced update is offered only when updateMode is "F", pi is known and the
				// server's code is higher. For example, installed 40 and server 41 shows the
				// dialog; 41 and 41 does not.
				if(updateMode.equals("F") == true && pi != null && recent_version_code > pi.versionCode) {
					falgUpdate = true;
				}
				
				if(falgUpdate == true) {
					final AlertDialog.Builder ab = new AlertDialog.Builder(context);
	    			ab.setTitle(R.string.info_update_title);
	    			ab.setMessage(Html.fromHtml(updateMess));
	    			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	    			// storeUrl is used only if it looks like a link; otherwise the store
	    	    			// page for this package is opened. Either way the activity then
	    	    			// finishes.
	    	    			if (storeUrl.contains("market://") || storeUrl.contains("http://") || storeUrl.contains("https://")) {
	    	    				intent.setData(Uri.parse(storeUrl));
	    	    			} else {
	    	    				intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
	    	    			}
	    	    			startActivity(intent);
	    	            	getActivity().finish();
	    				}
	    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int whichButton) {
	    					// Declining closes the activity unless the server sent openApp "Y".
	    					if (!openApp.equals("Y")) {
	    		            	getActivity().finish();
	    		            }
	    				}
	    			});
	    			ab.show();
				}
				
				// A success of 4 shows the server message in a dialog that cannot be cancelled.
				// Confirming deletes the stored member data and closes the main activity.
				if (success == 4) {
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.infor)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							JBfunction.delMember(context);
							MainActivity.mainFinish();
						}
					}).show();
				} else {
					try {
						// Page 1 means a fresh load, so the old rows are cleared first; later
						// pages are appended.
						if (page == 1) talks.clear();
						JSONArray feedArray = json.getJSONArray("data_list");

						for (int i = 0; i < feedArray.length(); i++) {
							JSONObject feedObj = (JSONObject) feedArray.get(i);

							BangItem item = new BangItem();
							item.setBangSno(feedObj.getString("bang_sno"));
							item.setNoread(feedObj.getInt("noread"));
							item.setBangUdate(feedObj.getString("bang_udate"));
							item.setUserSno(feedObj.getString("user_sno"));
							item.setUserName(feedObj.getString("user_name"));
							item.setUserSex(feedObj.getString("user_sex"));
							item.setUserDistance(feedObj.getString("user_distance"));
							item.setUserAge(feedObj.getString("user_age"));
							item.setUserThum(feedObj.getString("user_thum"));
							item.setBangMemo(feedObj.getString("bang_memo"));
							item.setIsFriend(feedObj.getString("is_friend"));
							
							item.setUserAuth(feedObj.getString("user_auth"));
							

							talks.add(item);
							
						}
						layList.setVisibility(View.VISIBLE);
						layInfo.setVisibility(View.GONE);
						listAdapter.notifyDataSetChanged();
						// Cleared first so an ordinary page makes scrolling available again. A
						// pageEnd of 1 then sets it back.
						loadingMore = false;
						if (pageEnd == 1) {
							loadingMore = true; // the last page: no more until a refresh
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						layList.setVisibility(View.GONE);
						layInfo.setVisibility(View.VISIBLE);
						loadingMore = false;
					}
				}
				// Both are cleared only after a reply that was not an error. After this, the
				// progress dialog is no longer shown for later loads.
				flagIng = false;
				flagFirst = false;
			}
		}
	}

    /**
     * Backed by the fragment's own talks list, so it always shows whatever HttpProcess last put
     * there.
     */
    private class SaleListAdapter extends BaseAdapter {
		private Activity activity;
		private List<BangItem> talks;

		public SaleListAdapter(Activity activity, List<BangItem> talks) {
			this.activity = activity;
			this.talks = talks;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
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
			// The row position is used as the id, since rooms have no numeric id here.
			return position;
		}

		@SuppressLint({ "SimpleDateFormat", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// A new row is inflated only when there is no recycled view. Its child views are
			// cached in a ViewHolder stored as the tag and reused later.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_bang, null);

				holder = new ViewHolder();
				holder.txtMemo = (TextView) convertView.findViewById(R.id.txtMemo);
				holder.txtWdate = (TextView) convertView.findViewById(R.id.txtWdate);
				holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				holder.txtNoread = (TextView) convertView.findViewById(R.id.txtNoread);
				holder.txtFriend = (TextView) convertView.findViewById(R.id.txtFriend);
				holder.imgProfile = (ImageView)convertView.findViewById(R.id.imgProfile);
				holder.imgOK = (ImageView)convertView.findViewById(R.id.imgOK);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				final BangItem item = talks.get(position);
				// A memo containing ".jpg" is shown as the photo label. A memo containing "<font"
				// is rendered as HTML, and any other memo is shown as plain text.
				if(item.getBangMemo().contains(".jpg")) {
					holder.txtMemo.setText(R.string.str_photo);
				} else {
					if(item.getBangMemo().contains("<font")){
						holder.txtMemo.setText(Html.fromHtml(item.getBangMemo()));
					} else {
						holder.txtMemo.setText(item.getBangMemo());
					}
				}
				holder.txtWdate.setText(item.getBangUdate());
				holder.txtFriend.setText(Html.fromHtml(item.getIsFriend()));
				// The unread count shows only when it is positive; otherwise it is hidden so a
				// recycled row does not keep an old number.
				if (item.getNoread() > 0) {
					holder.txtNoread.setText(Integer.toString(item
							.getNoread()));
					holder.txtNoread.setVisibility(View.VISIBLE);
				} else {
					holder.txtNoread.setVisibility(View.GONE);
				}
				holder.txtNoread.setTag(item);

				// The age and distance suffix is added only when an age is present. For example,
				// age "25" and distance "3" give " (label 25, 3Km)" after the bold name.
				String agew = "";
				if (item.getUserSex().equals("F")) {
					if(item.getUserAge().equals("") == false) {
						agew = " (" + getString(R.string.str_woman) + " " + item.getUserAge() + ", " + item.getUserDistance() + "Km)";
					}
					// The name and suffix are wrapped in a font tag using the colour resource for
					// that sex, then rendered through Html.fromHtml.
					holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_woman) + "'><b>" + item.getUserName() + "</b>" + agew + "</font>"));
					
				} else {
					if(item.getUserAge().equals("") == false) {
						agew = " (" + getString(R.string.str_man) + " " + item.getUserAge() + ", " + item.getUserDistance() + "Km)";
					}
					holder.txtName.setText(Html.fromHtml("<font color='" + getResources().getColor(R.color.color_man) + "'><b>" + item.getUserName() + "</b>" + agew + "</font>"));
				}
				// A user with no thumbnail gets a default picture chosen by sex, loaded through
				// JBConn.serverUrl and cropped round like the others.
				if(item.getUserThum().equals("") == false) {
					Picasso.with(getActivity())
					.load(item.getUserThum())
					.transform(new RoundedTransform())
					.into(holder.imgProfile);
					holder.imgProfile.setVisibility(View.VISIBLE);
				} else {
					if (item.getUserSex().equals("F")) {
						Picasso.with(getActivity())
						.load(JBConn.serverUrl("https://img.chatservice.example/files/woman4.png"))
						.fit()
						.transform(new RoundedTransform())
						.into(holder.imgProfile);
					} else {
						Picasso.with(getActivity())
						.load(JBConn.serverUrl("https://img.chatservice.example/files/man4.png"))
						.fit()
						.transform(new RoundedTransform())
						.into(holder.imgProfile);
					}
				}
				holder.imgProfile.setTag(item);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView txtMemo, txtWdate, txtName, txtNoread, txtFriend;
			ImageView imgProfile, imgOK;
		}

	}
    
}
