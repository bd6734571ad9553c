/*
 * Runs one chat room screen: it loads the room's history once, then keeps it current by polling
 * every six seconds and by reacting to local "Msg" broadcasts, appending each new message to a
 * list adapter. Text, a photo or a gift is posted as a multipart request, and the reply carries
 * the new messages and the user's point balance. Shared fields tie the parts together: flagRefresh
 * keeps the background loaders from overlapping, bitmap holds the pending photo from the picker
 * until it is sent, and flagFriend and flagBlock decide both the toolbar icon and which toggle
 * request goes out. Lifecycle order matters: onResume starts the timer and receiver, and onPause
 * stops them.
 */
package com.brivonor.chat.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.item.MessageItem;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.ChatAdapter;
import com.brivonor.chat.util.ImagePicker;
import com.brivonor.chat.util.JBConn;
import com.brivonor.chat.util.JBProgressDialog;
import com.brivonor.chat.util.JBfunction;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends PinLockActivity {
	/**
	 * Set in onCreate to this activity; the background tasks and dialogs build on it, so it holds
	 * the most recently created chat screen.
	 */
	public static Context context;
	/**
	 * True only between onResume and onPause, so other code can tell whether a chat screen is in
	 * the foreground.
	 */
	public static boolean active = false;
	/**
	 * Sent as last_wdate with every incremental poll; the shown code reads it but never reassigns
	 * it.
	 */
	public static String lastWdate = "";

	boolean loadingMore = false;
	/**
	 * True while HttpLoad or HttpLoadNotRead is running; the timer and the broadcast receiver both
	 * skip starting a new poll while it is set, so only one load runs at a time.
	 */
	private Boolean flagRefresh = false;

	private TimerTask myTask;
	private Timer timer;

	/**
	 * Handlers for the alarm panel: mHandlerInit slides it in after the first load, and mHandler2
	 * slides it out again; onDestroy clears both so neither fires on a dead screen.
	 */
	private Handler mHandlerInit;
	private Handler mHandler2;

	private Runnable mRunnableInit;
	private Runnable mRunnable2;

	/**
	 * A new intent can point at a different room, so the stored intent is replaced before
	 * callFirstLoading rereads the "INFO" bundle and reloads everything.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		callFirstLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler posts are removed after super.onDestroy, so a pending slide of the alarm
		// panel never runs once the screen is gone.
		JBfunction.pinStart(getApplicationContext());

		if (mHandlerInit != null) {
			mHandlerInit.removeCallbacks(mRunnableInit);
		}
		if (mHandler2 != null) {
			mHandler2.removeCallbacks(mRunnable2);
		}
	}

	@Override
	public void onBackPressed() {
		// MainActivity.active is that activity's own static flag; when it is false the chat was
		// opened with no main screen beneath it, so back would leave the app.
		if (MainActivity.active) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops anything above
			// it instead of stacking a second copy; finish then removes this chat.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatActivity.active = false;
		// The receiver and timer are torn down here so that no polling or list updates happen
		// while the screen is not visible; onResume sets both up again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		prefs = getSharedPreferences("Chat", Context.MODE_PRIVATE);
		Editor e = prefs.edit();
		// "0" marks that no room is open; commit writes synchronously, so the value is stored
		// before the next screen reads it.
		e.putString("CURRENT_ACTIVE", "0");
		e.commit();
	}

	@Override
	public void onResume() {
		super.onResume();

		ChatActivity.active = true;

		prefs = getSharedPreferences("Chat", Context.MODE_PRIVATE);
		// The bundle is reread on every resume because onNewIntent may have swapped the intent; a
		// missing "INFO" extra would fail on the next line.
		this.bundle = getIntent().getBundleExtra("INFO");

		Editor e = prefs.edit();
		// Stores the open room's number under CURRENT_ACTIVE while this screen is visible, paired
		// with the "0" written in onPause.
		e.putString("CURRENT_ACTIVE", this.bundle.getString("gcm_bang_sno"));
		e.commit();

		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice,
				new IntentFilter("Msg"));

		myTask = new TimerTask() {
			public void run() {
				// Runs on the Timer thread; it skips a tick when a load is already running or the
				// device is offline, so ticks never pile up requests.
				if (!ChatActivity.this.flagRefresh
						&& JBfunction.jbIsOnline(ChatActivity.this))
					new HttpLoadNotRead().execute();
			}
		};
		timer = new Timer();
		// First poll after 1000 ms, then one every 6000 ms until onPause or a success code of 99
		// cancels the timer.
		timer.schedule(myTask, 1000, 6000);

	}

	private String bang_sno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		context = this;
		callFirstLoading();
	}

	private void callFirstLoading() {

		// With user_enter set to "Y", typing a newline sends the message (see the watcher) and the
		// input box takes focus on open.
		if (JBfunction.getMember(context, "user_enter").equals("Y"))
			flagEnter = true;
		else
			flagEnter = false;

		this.bundle = getIntent().getBundleExtra("INFO");
		this.bang_sno = this.bundle.getString("gcm_bang_sno");

		TextView pageTitle = (TextView) findViewById(R.id.txt_page_title);
		String tempname = this.bundle.getString("gcm_fuser_name");
		// Age and distance are added only when non-empty, so a bundle with name "name", age "25"
		// and distance "3" gives the title "name (25) 3Km", and empty age and distance leave just
		// the name.
		if (!this.bundle.getString("gcm_fuser_age").equals("")) {
			tempname += " ("
					+ this.bundle.getString("gcm_fuser_age") + ")";
		}
		if (!this.bundle.getString("gcm_fuser_distance").equals("")) {
			tempname += " "
					+ this.bundle.getString("gcm_fuser_distance")
					+ "Km";
		}

		pageTitle.setText(tempname);

		RelativeLayout layBack = (RelativeLayout) findViewById(R.id.lay_back);
		layBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ChatActivity.this.onBackPressed();
			}
		});

		LinearLayout container = (LinearLayout) findViewById(R.id.container);
		layGraph = (RelativeLayout) findViewById(R.id.layGraph);
		layPoint = (LinearLayout) findViewById(R.id.layPoint);
		txtPayAdd = (TextView) findViewById(R.id.txtPayAdd);

		ImageButton imgDel = (ImageButton) findViewById(R.id.imgDel);
		imgDel.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.confirm_del);
				ab.setMessage(R.string.str_bang_delete);
				ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deleting the room needs the network; offline, only an information dialog
						// is shown and the room is kept.
						if (JBfunction.jbIsOnline(ChatActivity.this))
							new HttpDeleteTalk().execute();
						else {
							new AlertDialog.Builder(ChatActivity.this)
									.setMessage(R.string.internet)
									.setPositiveButton(R.string.confirm,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int whichButton) {
												}
											}).show();
						}
					}
				})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

				ab.show();
			}
		});

		imgIcon = (ImageButton) findViewById(R.id.imgIcon);
		imgIcon.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Block takes priority over friend, matching UIupdate, which paints the block icon
				// last; with neither flag set the tap does nothing.
				if (flagBlock) {
					ChatActivity.this.processBlock();
				} else if (flagFriend) {
					ChatActivity.this.processFriend();
				}
			}
		});

		messagesContainer = (ListView) findViewById(R.id.messagesContainer);
		user_photo = (ImageView) findViewById(R.id.user_photo);
		layPhoto = (FrameLayout) findViewById(R.id.layPhoto);
		layPhoto.setOnClickListener(new FrameLayout.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder ab = new AlertDialog.Builder(context);
				ab.setTitle(R.string.str_del_confirm);
				ab.setMessage(R.string.str_del_photo);
				ab.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Removing the preview also clears bitmap, so the next send goes out as
						// text only.
						layPhoto.setVisibility(View.GONE);
						bitmap = null;
					}
				})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				ab.show();
			}
		});

		ImageButton imgAdd = (ImageButton) findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.callChatBox();
			}
		});

		ImageButton imgGift = (ImageButton) findViewById(R.id.imgGift);
		imgGift.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.giftClickListener();
			}
		});

		chat_msg = (EditText) findViewById(R.id.chat_msg);
		// callFirstLoading runs again on every new intent, and watch is a single instance, so it
		// is removed before being added back on the next attach to avoid a double registration on
		// the same box.
		chat_msg.removeTextChangedListener(watch);
		send_btn = (Button) findViewById(R.id.sendbtn);
		chat_msg_count = (TextView) findViewById(R.id.chat_msg_count);
		send_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessageGo();
			}
		});
		chat_msg.addTextChangedListener(watch);

		hiddenPanel = (ViewGroup) findViewById(R.id.hiddenPanel);
		hiddenAlarm = (TextView) findViewById(R.id.hiddenAlarm);
		hiddenPoint = (TextView) findViewById(R.id.hiddenPoint);
		// The alarm panel starts hidden, and isPanelShown must match that state because
		// slideUpDown decides the direction from the flag alone.
		hiddenPanel.setVisibility(View.INVISIBLE);

		isPanelShown = false;
		hiddenPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.slideUpDown(hiddenPanel);
			}
		});

		this.init();

		// Posted 1200 ms after the first load when an alarm text arrived: it slides the panel in
		// if needed and schedules mRunnable2 six seconds later to slide it out.
		mRunnableInit = new Runnable() {
			@Override
			public void run() {
				if (!isPanelShown) {
					ChatActivity.this.slideUpDown(hiddenPanel);
				}
				// A new Handler is created on each run; onDestroy removes mRunnable2 through
				// whichever handler was set last.
				mHandler2 = new Handler();
				mHandler2.postDelayed(mRunnable2, 6000);
			}
		};

		mRunnable2 = new Runnable() {
			@Override
			public void run() {
				if (isPanelShown) {
					ChatActivity.this.slideUpDown(hiddenPanel);
				}
			}
		};

		// Focus goes to the input box only in newline-send mode; otherwise the container takes it,
		// which keeps the keyboard from opening at once.
		if (flagEnter) {
			chat_msg.requestFocus();
		} else {
			container.requestFocus();
		}

		// The graph and point areas are shown only when the stored member sex is "F".
		if (JBfunction.getMember(context, "user_sex").equals("F")) {
			layGraph.setVisibility(View.VISIBLE);
			layPoint.setVisibility(View.VISIBLE);
		} else {
			layGraph.setVisibility(View.GONE);
			layPoint.setVisibility(View.GONE);
		}
	}

	private void init() {
		// Each call starts an empty history and adapter, so a reload after onNewIntent replaces
		// the old room's list instead of adding to it.
		chatHistory = new ArrayList<MessageItem>();

		adapter = new ChatAdapter(ChatActivity.this,
				new ArrayList<MessageItem>());
		messagesContainer.setAdapter(adapter);

		messagesContainer
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// A long press copies the message text to the clipboard, and returning true
					// uses up the gesture so no click follows.
					@SuppressWarnings("deprecation")
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						JBfunction.JBToast(
								ChatActivity.this,
								ChatActivity.this.getResources().getString(
										R.string.str_copy));

						MessageItem item = (MessageItem) parent.getAdapter()
								.getItem(position);
						ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						clipboard.setText(item.getMessMess());

						return true;
					}
				});

		// Offline at first load, the screen cannot work, so the non-cancelable dialog closes the
		// activity on confirm.
		if (JBfunction.jbIsOnline(this)) {
			new HttpLoad().execute();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.infor).setMessage(R.string.internet)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ChatActivity.this.finish();
						}
					}).show();
		}

	}

	/**
	 * Adds one message, refreshes the list and jumps to the bottom; all three loaders and the
	 * sender call it once per message in server order.
	 */
	public void displayMessage(MessageItem message) {
		adapter.add(message);
		adapter.notifyDataSetChanged();
		scroll();
	}

	private void scroll() {
		// getCount() - 1 is the last row index; on an empty list this is -1.
		messagesContainer.setSelection(messagesContainer.getCount() - 1);
	}

	private void updatePoint(int point) {
		// Saves the balance as the member value user_point, then shows it with US grouping, so
		// 12345 shows as "12,345 P".
		JBfunction.setMemberInt(context, "user_point", point);
		this.hiddenPoint.setText(NumberFormat.getNumberInstance(Locale.US)
				.format(point) + " P");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Gallery and camera both use PICK_IMAGE_ID, and ImagePicker turns either result into
			// a bitmap; a null result leaves the preview and the send button as they were.
			case PICK_IMAGE_ID :
				bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
				if (bitmap != null) {
					layPhoto.setVisibility(View.VISIBLE);
					user_photo.setImageBitmap(bitmap);
					// A photo alone is enough to send, so the button is enabled even when the text
					// box is empty.
					send_btn.setEnabled(true);
				}
				break;

			case GIFT_ID:
				// The gift screen's extras go out as a normal message, in the order text, gift
				// code, gift image, which HttpMessageSend reads as args[0] to args[2]; only a
				// missing data intent is skipped.
				if (data != null) {
					new HttpMessageSend().execute(data.getStringExtra("giftMess"),
							data.getStringExtra("giftCode"),
							data.getStringExtra("giftImage"));
				}
				break;

			default :
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void UIupdate() {
		// The blank dot is the default; the block icon is set after the friend icon, so a user
		// flagged as both shows as blocked.
		this.imgIcon.setImageResource(R.drawable.blank_dot);
		if (flagFriend)
			this.imgIcon.setImageResource(R.drawable.ic_favorite_white_24dp);
		if (flagBlock)
			this.imgIcon.setImageResource(R.drawable.ic_block_white_24dp);
	}

	private void processBlock() {
		// Blocking asks for confirmation first, while unblocking (flagBlock already true) sends
		// the toggle request at once.
		if (!flagBlock) {
			AlertDialog.Builder ab = new AlertDialog.Builder(context);
			ab.setTitle(R.string.block_title);
			ab.setMessage(R.string.block_confirm);
			ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (JBfunction.jbIsOnline(ChatActivity.this)) {
						new HttpBlockTalk().execute();

						if (mSupportInfoDialog != null)
							mSupportInfoDialog.dismiss();
					} else {
						new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.infor)
								.setMessage(R.string.internet)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
				}
			})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			ab.show();
		} else {
			new HttpBlockTalk().execute();

			if (mSupportInfoDialog != null)
				mSupportInfoDialog.dismiss();
		}
	}

	private void processFriend() {
		// HttpFriendTalk itself decides add or remove from flagFriend; this only checks the
		// network and closes the options dialog.
		if (JBfunction.jbIsOnline(ChatActivity.this)) {
			new HttpFriendTalk().execute();

			if (mSupportInfoDialog != null)
				mSupportInfoDialog.dismiss();
		} else {
			new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.infor)
					.setMessage(R.string.internet)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
	}

	private void callChatBox() {
		// Builds the attachment and options menu each time it opens; every entry closes
		// mSupportInfoDialog itself, except video, which does nothing.
		LinearLayout linear = (LinearLayout) View.inflate(context,R.layout.custom_dialog_chat, null);

		LinearLayout layGallery = (LinearLayout) linear.findViewById(R.id.layGallery);
		layGallery.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.galleryClickListener();
			}
		});
		LinearLayout layCamera = (LinearLayout) linear.findViewById(R.id.layCamera);
		layCamera.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.cameraClickListener();
			}
		});
		LinearLayout layGift = (LinearLayout) linear.findViewById(R.id.layGift);
		layGift.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.giftClickListener();
			}
		});
		LinearLayout layVideo = (LinearLayout) linear.findViewById(R.id.layVideo);
		layVideo.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.videoClickListener();
			}
		});
		LinearLayout layFriend = (LinearLayout) linear.findViewById(R.id.layFriend);
		layFriend.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.friendClickListener();
			}
		});
		LinearLayout layBlock = (LinearLayout) linear.findViewById(R.id.layBlock);
		layBlock.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.blockClickListener();
			}
		});
		LinearLayout layPolice = (LinearLayout) linear.findViewById(R.id.layPolice);
		layPolice.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity.this.policeClickListener();
			}
		});

		// The dialog is stored in a field so that the click handlers and the block and friend
		// paths can dismiss it after acting.
		mSupportInfoDialog = new Dialog(context);
		mSupportInfoDialog.setCancelable(true);
		mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mSupportInfoDialog.setContentView(linear);
		mSupportInfoDialog.show();
	}

	private void giftClickListener() {
		Intent giftIntent = new Intent(context, GiftAc.class);
		// The gift screen gets the other user's number; its result comes back in onActivityResult
		// under GIFT_ID.
		giftIntent.putExtra("to_user_sno", this.bundle.getString("gcm_fuser_sno"));
		startActivityForResult(giftIntent, GIFT_ID);

		if (mSupportInfoDialog != null)
			mSupportInfoDialog.dismiss();
	}

	private void galleryClickListener() {
		if (mSupportInfoDialog != null)
			mSupportInfoDialog.dismiss();

		// ACTION_PICK on external images, wrapped in a chooser; the picked image comes back under
		// PICK_IMAGE_ID.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getResources().getString(
				R.string.gallery_app)), PICK_IMAGE_ID);
		// pinStop is called after the external picker has been started, the same as in the camera
		// path.
		JBfunction.pinStop(context);
	}

	private void cameraClickListener() {
		if (mSupportInfoDialog != null)
			mSupportInfoDialog.dismiss();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("return-data", true);
		// The capture is written to ImagePicker's temp file so that getImageFromResult can read it
		// back when the camera returns.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(ImagePicker.getTempFile(getApplicationContext())));

		startActivityForResult(intent, PICK_IMAGE_ID);
		JBfunction.pinStop(context);
	}

	private void videoClickListener() {
	}

	private void friendClickListener() {
		this.processFriend();
	}

	private void blockClickListener() {
		this.processBlock();
	}

	private void policeClickListener() {
		Intent policeIntent = new Intent(this, PoliceReport.class);
		policeIntent.putExtra("bang_sno", this.bang_sno);
		policeIntent.putExtra("user_sno2", this.bundle.getString("gcm_fuser_sno"));
		policeIntent.putExtra("user_name", this.bundle.getString("gcm_fuser_name"));
		startActivity(policeIntent);
		// The chat closes once the report screen is started, so back from the report does not
		// return here.
		ChatActivity.this.finish();
	}

	/**
	 * Keeps the send button in step with the input and, in newline-send mode, sends when a newline
	 * is typed.
	 */
	private final TextWatcher watch = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Enabled when the trimmed text has at least one character or a photo is attached;
			// whitespace alone with no photo disables it.
			if (chat_msg.getText().toString().trim().length() <= 0 && bitmap == null)
				send_btn.setEnabled(false);
			else
				send_btn.setEnabled(true);

			if (flagEnter) {
				checkForNewLine(s, start, count, chat_msg.getText().toString().trim());
			}
		}

		public void afterTextChanged(Editable s) {
		}

		// Sends the message when a newline was typed
		private void checkForNewLine(CharSequence s, int start, int count,
				String msg) {
			// Scans only the characters inserted by this change: typing one newline after "hi"
			// gives start 2 and count 1, so only index 2 is checked and one send occurs.
			int end = start + count;
			for (int i = start; i < end; i++) {
				if (s.charAt(i) == '\n') {
					sendMessageGo();
				}
			}
		}
	};

	public void slideUpDown(View view) {
		// The direction comes from isPanelShown, not from the view's real visibility, so every
		// show or hide of the panel must go through here to keep the flag true.
		if (!isPanelShown) {
			Animation bottomUp = AnimationUtils.loadAnimation(this, R.anim.ani_down);

			hiddenPanel.startAnimation(bottomUp);
			hiddenPanel.setVisibility(View.VISIBLE);
			isPanelShown = true;
		} else {
			Animation bottomDown = AnimationUtils.loadAnimation(this, R.anim.ani_up);

			hiddenPanel.startAnimation(bottomDown);
			hiddenPanel.setVisibility(View.INVISIBLE);
			isPanelShown = false;
		}
	}

	private void sendMessageGo() {
		// The text is trimmed first, so the 500-character limit and the empty check both ignore
		// leading and trailing whitespace.
		String mess = this.chat_msg.getText().toString().trim();
		// Blank text with no photo sends nothing and only clears the box.
		if (TextUtils.isEmpty(mess) && bitmap == null) {
			chat_msg.setText("");
		} else if (mess.length() > 500) {
			new AlertDialog.Builder(context).setTitle(R.string.infor).setMessage(R.string.word_long)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		} else {
			if (JBfunction.jbIsOnline(ChatActivity.this)) {
				// The button stays disabled until HttpMessageSend finishes, which keeps a second
				// tap from posting the same message twice.
				send_btn.setEnabled(false);
				new HttpMessageSend().execute(mess,"","");
			} else {
				new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.infor)
						.setMessage(R.string.internet)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		}
	}

	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String gcm_bang_sno = intent.getStringExtra("gcm_bang_sno");
			// A broadcast for the open room starts an incremental load; one for any other room
			// only shows a notice in the alarm panel.
			if (gcm_bang_sno.equals(ChatActivity.this.bundle
					.getString("gcm_bang_sno"))) {
				if (!flagRefresh && JBfunction.jbIsOnline(ChatActivity.this))
					new HttpLoadNotRead().execute();
			} else {
				ChatActivity.this.hiddenAlarm.setText(Html
						.fromHtml(ChatActivity.this.getResources().getString(
								R.string.str_chat_another)));

				// The panel slides in only when hidden, since calling slideUpDown on a shown panel
				// would hide it.
				if (!isPanelShown)
					ChatActivity.this.slideUpDown(hiddenPanel);
			}

		}
	};

	private ListView messagesContainer;
	private Button send_btn;
	private TextView chat_msg_count;
	private EditText chat_msg;
	private ArrayList<MessageItem> chatHistory;
	private ChatAdapter adapter;

	private LinearLayout layPoint;
	private TextView txtPayAdd;

	private RelativeLayout layGraph;

	private Dialog mSupportInfoDialog;

	private Bundle bundle;

	private String message;
	private int success;

	private String giftCode;
	private String giftImage;

	private SharedPreferences prefs;

	private ViewGroup hiddenPanel;

	private Boolean flagEnter = false;

	private Boolean isPanelShown;

	private TextView hiddenAlarm;
	private TextView hiddenPoint;

	private int pageEnd;
	private int page;

	private JSONObject json = null;

	private int user_point;
	private int suPay;

	private static final int GIFT_ID = 42377;
	private static final int PICK_IMAGE_ID = 58944;
	private ImageView user_photo;
	private FrameLayout layPhoto;
	private Bitmap bitmap;

	private Boolean flagFriend = false;
	private Boolean flagBlock = false;

	private Boolean flagHidden = false;

	private ImageButton imgIcon;

	private JBProgressDialog progressDialog;

	/**
	 * Fetches only the messages the server reports as new for this room, appends them, and updates
	 * the point balance.
	 */
	private class HttpLoadNotRead extends AsyncTask<String, String, JSONObject> {
		private String message;
		private int success;
		private int user_point;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Set before the request so that the timer and the receiver skip this room until
			// onPostExecute clears the flag.
			ChatActivity.this.flagRefresh = true;
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ChatActivity.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatActivity.context, "user_uuid"));
			params.put("bang_sno", ChatActivity.this.bang_sno);
			// lastWdate is the static shared by all chat screens.
			params.put("last_wdate", ChatActivity.lastWdate);

			JSONObject json = JBConn.httpRequest("https://app.service.example/chat/bang_message_2notread.php", params);

			// Values are read on the worker thread and kept in fields for onPostExecute; a parse
			// failure partway leaves the later fields at their defaults.
			if (json != null) {
				try {
					this.success = json.getInt("success");
					this.message = json.getString("message");
					this.user_point = json.getInt("user_point");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				// Code 99 closes the room: a non-cancelable dialog shows the server message and
				// finishes on confirm, and the timer is stopped so polling ends.
				if (this.success == 99) {
					new AlertDialog.Builder(ChatActivity.context).setTitle(R.string.str_bang_alert).setMessage(this.message)
							.setCancelable(false)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									ChatActivity.this.finish();
								}
							}).show();

					if (ChatActivity.this.timer != null) {
						ChatActivity.this.timer.cancel();
						ChatActivity.this.timer = null;
					}
				} else if (this.success == 1) {
					// The balance is shown before the messages are appended.
					ChatActivity.this.updatePoint(this.user_point);

					JSONArray feedArray;

					try {
						feedArray = json.getJSONArray("data_list");

						// Messages are appended in array order; a JSON error stops the loop, and
						// the messages already added stay in the list.
						for (int i = 0; i < feedArray.length(); i++) {
							JSONObject feedObj = (JSONObject) feedArray.get(i);
							MessageItem msg = new MessageItem();
							msg.setMessSno(feedObj.getString("mess_sno"));
							msg.setIsMe(feedObj.getBoolean("mess_isme"));
							msg.setMessMess(feedObj.getString("mess_mess"));
							msg.setMessGubun(feedObj.getString("mess_gubun"));
							msg.setMessWdate(feedObj.getString("mess_wdate"));
							msg.setUserThum(feedObj.getString("user_thum"));
							msg.setUserImage(feedObj.getString("user_image"));
							msg.setUserName(feedObj.getString("user_name"));
							msg.setUserSex(feedObj.getString("user_sex"));
							msg.setUserSno(feedObj.getString("user_sno"));
							msg.setMessAdd1(feedObj.getString("mess_add1"));
							msg.setMessAdd2(feedObj.getString("mess_add2"));
							msg.setMessAdd3(feedObj.getString("mess_add3"));
							msg.setUserAuth(feedObj.getString("user_auth"));
							msg.setMessClock(feedObj.getString("mess_clock"));

							ChatActivity.this.chatHistory.add(msg);
							ChatActivity.this.displayMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// This also dismisses a progress dialog left by HttpLoad or HttpDeleteTalk, since
				// all tasks share the field.
				if (ChatActivity.this.progressDialog != null)
					ChatActivity.this.progressDialog.dismiss();
			}

			// Reset even when the request failed, so the next timer tick can try again.
			ChatActivity.this.flagRefresh = false;
		}
	}

	private class HttpFriendTalk extends AsyncTask<String, String, String> {
		/**
		 * Stays 0 when there is no response or no success key, which leads to the error dialog.
		 */
		private int success1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ChatActivity.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatActivity.context, "user_uuid"));
			params.put("fr_user_sno", ChatActivity.this.bundle.getString("gcm_fuser_sno"));
			params.put("user_device", "A");
			// The request asks for the opposite of the current state: a friend gets "N", anyone
			// else "Y".
			if (flagFriend)
				params.put("flag_friend", "N");
			else
				params.put("flag_friend", "Y");

			JSONObject object = JBConn.httpRequest("https://app.service.example/chat/bang_friend.php", params);

			if (object != null) {
				try {
					this.success1 = object.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (ChatActivity.this.progressDialog != null)
				ChatActivity.this.progressDialog.dismiss();

			// Only code 1 flips the local flag, so the icon changes only after the server
			// confirms.
			if (this.success1 == 1) {
				if (flagFriend) {
					flagFriend = false;
					JBfunction.JBToast(ChatActivity.this, ChatActivity.this.getResources().getString(R.string.str_friend_free));
				} else {
					flagFriend = true;
					JBfunction.JBToast(ChatActivity.this, ChatActivity.this.getResources().getString(R.string.str_friend_ok));
				}

				ChatActivity.this.UIupdate();
			} else {
				new AlertDialog.Builder(ChatActivity.context).setTitle(R.string.infor).setMessage(R.string.str_error)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		}
	}

	private class HttpBlockTalk extends AsyncTask<String, String, String> {
		/**
		 * Stays 0 when the response is missing or unreadable, which leads to the error dialog.
		 */
		private int success1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ChatActivity.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatActivity.context, "user_uuid"));
			params.put("bl_user_sno", ChatActivity.this.bundle.getString("gcm_fuser_sno"));
			params.put("user_device", "A");
			// Same toggle rule as the friend request: currently blocked sends "N", otherwise "Y".
			if (flagBlock)
				params.put("flag_block", "N");
			else
				params.put("flag_block", "Y");


			JSONObject object = JBConn.httpRequest("https://app.service.example/chat/bang_block.php", params);

			if (object != null) {
				try {
					this.success1 = object.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (ChatActivity.this.progressDialog != null)
				ChatActivity.this.progressDialog.dismiss();

			if (this.success1 == 1) {
				// The flag flips only on code 1, then UIupdate repaints the icon from both flags.
				if (flagBlock) {
					flagBlock = false;
					JBfunction.JBToast(ChatActivity.this, ChatActivity.this.getResources().getString(R.string.str_block_free));
				} else {
					flagBlock = true;
					JBfunction.JBToast(ChatActivity.this, ChatActivity.this.getResources().getString(R.string.str_block_ok));
				}

				ChatActivity.this.UIupdate();
			} else {
				new AlertDialog.Builder(ChatActivity.context).setTitle(R.string.infor).setMessage(R.string.str_error)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		}
	}

	private class HttpDeleteTalk extends AsyncTask<String, String, String> {
		/**
		 * Stays 0 on a missing or unreadable response, so the room is kept and an error is shown.
		 */
		private int success1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field so onPostExecute can dismiss it.
			ChatActivity.this.progressDialog = JBProgressDialog.show(context, true);
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ChatActivity.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatActivity.context, "user_uuid"));
			params.put("bang_sno", ChatActivity.this.bang_sno);
			params.put("user_device", "A");

			JSONObject object = JBConn.httpRequest("https://app.service.example/chat/bang_delete.php", params);

			if (object != null) {
				try {
					this.success1 = object.getInt("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (ChatActivity.this.progressDialog != null)
				ChatActivity.this.progressDialog.dismiss();

			// After a confirmed delete the screen closes; on any other code the room stays open.
			if (this.success1 == 1) {
				JBfunction.JBToast(ChatActivity.this, ChatActivity.this.getResources().getString(R.string.str_del_ok));
				ChatActivity.this.finish();
			} else {
				new AlertDialog.Builder(ChatActivity.context).setTitle(R.string.infor).setMessage(R.string.str_error)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
			}
		}
	}

	/**
	 * First full load of the room: it fills the message list and sets the friend and block flags,
	 * the point balance and the alarm text.
	 */
	private class HttpLoad extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ChatActivity.this.progressDialog = JBProgressDialog.show(context, true);

			// Blocks polling until the full history is in, so incremental loads do not interleave
			// with it.
			ChatActivity.this.flagRefresh = true;
		}

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_sno", JBfunction.getMember(ChatActivity.context, "user_sno"));
			params.put("user_uuid", JBfunction.getMember(ChatActivity.context, "user_uuid"));
			params.put("user_sno2", ChatActivity.this.bundle.getString("gcm_fuser_sno"));
			params.put("bang_sno", ChatActivity.this.bang_sno);
			params.put("user_device", "A");

			// The response goes into the activity fields json, success and pageEnd instead of task
			// fields, and onPostExecute reads them from there.
			json = JBConn.httpRequest("https://app.service.example/chat/bang_2message.php", params);

			if (json != null) {
				try {
					success = json.getInt("success");
					pageEnd = json.getInt("pageEnd");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first, so polling can resume even when the response is missing.
			ChatActivity.this.flagRefresh = false;
			if (ChatActivity.this.progressDialog != null)
				ChatActivity.this.progressDialog.dismiss();
			// A null response only shows a toast; the list stays empty and the flags keep their
			// defaults.
			if (json == null) {
				JBfunction.Toast(ChatActivity.this, getString(R.string.internet_nogood));
			} else {
				int user_point;

				// Messages are listed only for code 1; the flags, the balance and the alarm below
				// are read for any non-null response.
				if (success == 1) {
					JSONArray feedArray;
					try {
						feedArray = json.getJSONArray("data_list");

						for (int i = 0; i < feedArray.length(); i++) {
							JSONObject feedObj = (JSONObject) feedArray.get(i);
							MessageItem msg = new MessageItem();
							msg.setMessSno(feedObj.getString("mess_sno"));
							msg.setIsMe(feedObj.getBoolean("mess_isme"));
							msg.setMessMess(feedObj.getString("mess_mess"));
							msg.setMessGubun(feedObj.getString("mess_gubun"));
							msg.setMessWdate(feedObj.getString("mess_wdate"));
							msg.setUserThum(feedObj.getString("user_thum"));
							msg.setUserImage(feedObj.getString("user_image"));
							msg.setUserName(feedObj.getString("user_name"));
							msg.setUserSex(feedObj.getString("user_sex"));
							msg.setUserSno(feedObj.getString("user_sno"));
							msg.setMessAdd1(feedObj.getString("mess_add1"));
							msg.setMessAdd2(feedObj.getString("mess_add2"));
							msg.setMessAdd3(feedObj.getString("mess_add3"));
							msg.setUserAuth(feedObj.getString("user_auth"));
							msg.setMessClock(feedObj.getString("mess_clock"));

							ChatActivity.this.chatHistory.add(msg);
							ChatActivity.this.displayMessage(msg);
						}

						ChatActivity.this.loadingMore = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				// A missing key here skips everything after it in the block, including the icon
				// and balance update.
				try {
					flagFriend = json.getBoolean("flag_friend");
					flagBlock = json.getBoolean("flag_block");
					user_point = json.getInt("user_point");

					ChatActivity.this.UIupdate();
					ChatActivity.this.updatePoint(user_point);

					String chatAlarm = json.getString("chatAlarm");
					ChatActivity.this.hiddenAlarm.setText(Html.fromHtml(chatAlarm));

					// An empty alarm text, or flagHidden already set by an earlier send, skips the
					// timed slide-in.
					if (!chatAlarm.equals("") && !flagHidden) {
						mHandlerInit = new Handler();
						mHandlerInit.postDelayed(mRunnableInit, 1200);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts one message as multipart form data, with an optional JPEG of the pending photo, and on
	 * success appends what the server returns.
	 */
	private class HttpMessageSend extends AsyncTask<String, String, String> {
		String sResponse = null;

		@Override
		protected String doInBackground(String... args) {
			// Every text part is encoded as UTF-8.
			Charset charset = Charset.forName("UTF-8");
			String requestURL = "https://app.service.example/chat/mess_2send.php";
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				StringBody user_uuid = new StringBody(JBfunction.getMember(ChatActivity.this, "user_uuid"), charset);
				StringBody from_user_sno = new StringBody(JBfunction.getMember(ChatActivity.this, "user_sno"), charset);
				StringBody to_user_sno = new StringBody(ChatActivity.this.bundle.getString("gcm_fuser_sno"), charset);
				// args must hold three strings: the message, the gift code and the gift image; a
				// plain text send passes "" for the last two.
				StringBody to_message = new StringBody(args[0], charset);
				StringBody giftCode = new StringBody(args[1], charset);
				StringBody giftImage = new StringBody(args[2], charset);
				StringBody user_device = new StringBody("A", charset);

				reqEntity.addPart("user_uuid", user_uuid);
				reqEntity.addPart("from_user_sno", from_user_sno);
				reqEntity.addPart("to_user_sno", to_user_sno);
				reqEntity.addPart("to_message", to_message);
				reqEntity.addPart("gift_code", giftCode);
				reqEntity.addPart("gift_image", giftImage);
				reqEntity.addPart("user_device", user_device);

				// bitmap is read on the worker thread; it is cleared only after a successful send,
				// so a failed send keeps the photo for a retry.
				if (ChatActivity.this.bitmap != null) {
					String filename = JBfunction.getMember(ChatActivity.context, "user_sno") + ".jpg";

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// options tracks the quality of the last pass: if quality 100 gives 800 KB, 90
					// gives 400 KB and 80 gives 300 KB, the loop stops at 80 and sends the 300 KB
					// version.
					int options = 100;

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

					// Lower the JPEG quality until the image is at most 350 KB, down to quality 0
					while((bos.toByteArray().length / 1024)> 350 && options > 0){
						options -= 10;

						bos.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, options, bos);
					}

					// The file name is the sender's user_sno with ".jpg", and the part name
					// carries the bf_file[] array form.
					ContentBody contentPart = new ByteArrayBody(bos.toByteArray(),filename);
					reqEntity.addPart("bf_file[]", contentPart);
				}

				// sResponse stays null when encoding fails, which onPostExecute treats as a
				// network failure.
				sResponse = JBfunction.multipost(requestURL, reqEntity);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			return sResponse;
		}

		@Override
		protected void onPostExecute(String sResponse) {
			// On a null response the button is enabled again so the user can retry; the text and
			// photo stay in place.
			if (sResponse == null) {
				JBfunction.JBToast(ChatActivity.this, getString(R.string.internet_nogood));
				send_btn.setEnabled(true);
			} else if (sResponse != null) {
				try {
					// success, message, user_point and chatAlarm are all read before any branch,
					// so a response missing any of them goes to the catch below even for codes 0
					// and 2.
					JSONObject JResponse = new JSONObject(sResponse);
					int success = JResponse.getInt("success");
					String message = JResponse.getString("message");
					int user_point = JResponse.getInt("user_point");
					String chatAlarm = JResponse.getString("chatAlarm");

					// Code 2 shows the server's HTML message with a choice to open PointBill,
					// which opens only when checkPlayService passes.
					if (success == 2) {
						AlertDialog.Builder ab = new AlertDialog.Builder(ChatActivity.this);
						ab.setTitle(R.string.infor);
						ab.setMessage(Html.fromHtml(message));
						ab.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (JBfunction.checkPlayService(ChatActivity.context)) {
									Intent intent = new Intent(ChatActivity.this, PointBill.class);
									ChatActivity.this.startActivity(intent);
								} else {
									new AlertDialog.Builder(ChatActivity.this)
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
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						ab.show();
						send_btn.setEnabled(true);
					} else if (success == 0) {
						new AlertDialog.Builder(ChatActivity.context).setTitle(R.string.fail)
								.setMessage(message)
								.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}).show();
						send_btn.setEnabled(true);
					} else {
						// Any other code counts as sent: the returned messages are appended, then
						// the balance, the alarm and the input are updated.
						JSONArray feedArray = JResponse.getJSONArray("data_list");
						for (int i = 0; i < feedArray.length(); i++) {
							JSONObject feedObj = (JSONObject) feedArray.get(i);
							MessageItem msg = new MessageItem();
							msg.setMessSno(feedObj.getString("mess_sno"));
							msg.setIsMe(feedObj.getBoolean("mess_isme"));
							msg.setMessMess(feedObj.getString("mess_mess"));
							msg.setMessGubun(feedObj.getString("mess_gubun"));
							msg.setMessWdate(feedObj.getString("mess_wdate"));
							msg.setUserThum(feedObj.getString("user_thum"));
							msg.setUserImage(feedObj.getString("user_image"));
							msg.setUserName(feedObj.getString("user_name"));
							msg.setUserSex(feedObj.getString("user_sex"));
							msg.setUserSno(feedObj.getString("user_sno"));
							msg.setMessAdd1(feedObj.getString("mess_add1"));
							msg.setMessAdd2(feedObj.getString("mess_add2"));
							msg.setMessAdd3(feedObj.getString("mess_add3"));
							msg.setUserAuth(feedObj.getString("user_auth"));
							msg.setMessClock(feedObj.getString("mess_clock"));

							ChatActivity.this.chatHistory.add(msg);
							ChatActivity.this.displayMessage(msg);
						}

						ChatActivity.this.updatePoint(user_point);

						if (!chatAlarm.equals(""))
							hiddenAlarm.setText(Html.fromHtml(chatAlarm));

						// flagHidden is set the first time an alarm comes back from a send, so
						// this slide-in and the one timed after the first load happen at most once
						// per screen.
						if (!chatAlarm.equals("") && !flagHidden) {
							flagHidden = true;

							if (!isPanelShown)
								ChatActivity.this.slideUpDown(hiddenPanel);
						}

						// The text is cleared before bitmap is nulled and the preview hidden.
						chat_msg.setText("");
						bitmap = null;
						layPhoto.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					// Any JSON or other error while handling the reply lands here; the button is
					// enabled again so the message can be resent.
					Toast.makeText(getApplicationContext(), "Message Send Error!", Toast.LENGTH_SHORT).show();
					send_btn.setEnabled(true);
				}
			}
		}
	}
}
