/*
 * Gathers static helpers that share no state except two stores: the "member" preferences file,
 * which holds the signed-in member's fields, and the AppLock reached through LockManager. The
 * network helpers reuse JBConn's server redirection and body reader. The view helpers work on the
 * view passed in, so they must run on the UI thread.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.brivonor.chat.lock.LockManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Shared helpers: the member store, network and store checks, toasts, the multipart upload and
 * small view helpers.
 */
public class JBfunction {

	private static final String MEMBER = "member";

	private static SharedPreferences members(Context context) {
		return context.getSharedPreferences(MEMBER, Context.MODE_PRIVATE);
	}

	/** The stored value, "" when unset. */
	public static String getMember(Context context, String key) {
		return members(context).getString(key, "");
	}

	public static void setMember(Context context, String key, String value) {
		// commit blocks until the value is written, so it survives the process ending right
		// afterwards.
		members(context).edit().putString(key, value).commit();
	}

	/** The stored number, 0 when unset. */
	public static int getMemberInt(Context context, String key) {
		return members(context).getInt(key, 0);
	}

	public static void setMemberInt(Context context, String key, int value) {
		members(context).edit().putInt(key, value).commit();
	}

	/** Wipes the whole member store (the member left or was removed). */
	public static void delMember(Context context) {
		// Clearing drops every key, so checkLogin stays false until both user_sno and user_sex are
		// stored again.
		members(context).edit().clear().commit();
	}

	// A member has signed up: splash.php gives every device a user_sno, the sign-up gives it a gender
	public static boolean checkLogin(Context context) {
		// An empty string counts as unset, because getMember returns "" for a missing key.
		return !getMember(context, "user_sno").equals("") && !getMember(context, "user_sex").equals("");
	}

	public static boolean jbIsOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null and so false; a network that is still connecting is also
		// false.
		return info != null && info.isConnected();
	}

	/** True when Google Play services are here, so buying through the store is possible. */
	public static boolean checkPlayService(Context context) {
		// Any other status, including one that only needs an update, counts as unavailable.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	public static void Toast(Context context, String msg) {
		android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
	}

	/** A toast in the middle of the screen. */
	public static void JBToast(Context context, String msg) {
		android.widget.Toast toast = android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** A centred toast with an icon above the message. */
	public static void BookmarkToast(Context context, String msg, int iconRes) {
		// The padding is given in dp and scaled by density: at density 2 it is 48 px at the sides
		// and 32 px at top and bottom.
		float dp = context.getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding((int) (24 * dp), (int) (16 * dp), (int) (24 * dp), (int) (16 * dp));
		// The ARGB alpha of 0xCC leaves the black backdrop partly transparent.
		layout.setBackgroundColor(0xCC000000);

		ImageView icon = new ImageView(context);
		icon.setImageResource(iconRes);
		layout.addView(icon);

		TextView text = new TextView(context);
		text.setText(msg);
		text.setTextColor(0xFFFFFFFF);
		text.setGravity(Gravity.CENTER);
		layout.addView(text);

		// A Toast built with new has no view of its own, so setView must come before show.
		android.widget.Toast toast = new android.widget.Toast(context);
		toast.setView(layout);
		toast.setDuration(android.widget.Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * POSTs the multipart entity; returns the reply body, or null on failure.
	 */
	public static String multipost(String url, MultipartEntity entity) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(JBConn.serverUrl(url)).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The entity's content type carries the multipart boundary, so the header is taken
			// from the entity rather than written by hand.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();

			// Unlike JBConn.httpRequest, this returns the body as unparsed text.
			return JBConn.readBody(conn);
		} catch (Exception e) {
			JBlog.e("multipost " + url + " : " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Opens (expand) or closes the view by animating its height; closed, it is GONE.
	 */
	public static void expandOrCollapse(final View v, final boolean expand) {
		final int start;
		final int end;
		if (expand) {
			// Measuring at the parent's exact width gives wrapped text its real height; a parent
			// with no width yet measures the view unconstrained.
			int width = v.getParent() instanceof View ? ((View) v.getParent()).getWidth() : 0;
			v.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// A view that is already visible starts from its current height, so expanding during a
			// collapse continues from there instead of jumping to 0.
			start = v.getVisibility() == View.VISIBLE ? v.getHeight() : 0;
			end = v.getMeasuredHeight();
			// The height is pinned to the start value before the view is made VISIBLE, so it does
			// not appear at full size before the first frame.
			v.getLayoutParams().height = start;
			v.setVisibility(View.VISIBLE);
		} else {
			start = v.getHeight();
			end = 0;
		}

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime >= 1) {
					if (expand) {
						// Ending at WRAP_CONTENT lets the view resize later when its content
						// changes.
						v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					} else {
						// Collapsing only hides the view, and its height stays at the last frame's
						// value; the next expand starts from 0 because the view is then GONE.
						v.setVisibility(View.GONE);
					}
				} else {
					// The height moves linearly with the interpolated time: going from 0 to 200,
					// t=0.5 sets 100.
					v.getLayoutParams().height = start + (int) ((end - start) * interpolatedTime);
				}
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(300);
		v.startAnimation(anim);
	}

	/** Selects the spinner's item whose text equals the value. */
	public static void selectValue(Spinner spinner, String value) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Items are compared by their String.valueOf text and the first match wins; no match,
			// or a null value, leaves the selection unchanged.
			if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/** Sets the view's background to a server colour such as "#FF8800"; an empty or malformed one keeps the default. */
	public static void setBackgroundColor(View v, String color) {
		try {
			v.setBackgroundColor(android.graphics.Color.parseColor(color));
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
		}
	}

	/** Re-arms the app lock after the camera or gallery came back. */
	public static void pinStart(Context context) {
		// getAppLock is non-null only after some PinLockActivity's onCreate has run in this
		// process, so pinStart and pinStop need a screen to have opened. The context argument is
		// not used.
		LockManager.getInstance().getAppLock().enable();
	}

	/** Suspends the app lock while the camera or gallery is open. */
	public static void pinStop(Context context) {
		LockManager.getInstance().getAppLock().disable();
	}

	/**
	 * Value of the profile form's "pp" field. The code shows no source for it, so it stays empty.
	 */
	public static String jb_p(Context context) {
		return "";
	}

	/**
	 * Value of the profile form's "pe" field. The code shows no source for it, so it stays empty.
	 */
	public static String jb_e(Context context) {
		return "";
	}
}
