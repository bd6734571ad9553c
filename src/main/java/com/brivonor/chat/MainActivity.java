/*
 * Hosts the four tabs in one fragment frame and keeps the live instance in a static field. Other
 * code can then switch tabs, finish the screen or raise a video invite alert through static
 * methods, which do nothing while no instance exists. onCreate wires the tab views and shows the
 * people tab. On a fresh start it also opens an EventPopup for each splash event not marked "never
 * again" and for an event push. Static flags report whether the screen exists, is in front, or
 * whether another app screen is in front; onResume asks for the unread badge count when logged in.
 */
package com.brivonor.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brivonor.chat.activity.EventPopup;
import com.brivonor.chat.fragment.FragmentBangList;
import com.brivonor.chat.fragment.FragmentMore;
import com.brivonor.chat.fragment.FragmentTalk;
import com.brivonor.chat.fragment.FragmentUser;
import com.brivonor.chat.lock.PinLockActivity;
import com.brivonor.chat.util.GetBadge;
import com.brivonor.chat.util.JBfunction;

import java.util.ArrayList;

/**
 * The main screen: four tabs (people, talk, chat rooms, more) over one content frame.
 */
public class MainActivity extends PinLockActivity implements View.OnClickListener {

    /* true from onCreate to onDestroy of the main screen */
    public static boolean active = false;
    /* true while the main screen is in the foreground */
    public static boolean focused = false;
    /* true while another screen of the app is in the foreground (set by those screens) */
    public static boolean another = false;
    /* logged in (a member has signed up) */
    public static Boolean flagLogin = false;
    /* unread count badge on the chat tab; null while there is no main screen */
    public static Badge bag;

    /**
     * The instance the static methods act on: set in onCreate, and cleared in onDestroy only by
     * that same instance.
     */
    private static MainActivity main;
    /**
     * Ordered to match fragmentReplace's indexes: 0 people, 1 talk, 2 chat rooms, 3 more.
     */
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        main = this;
        active = true;
        // Read once per creation; onResume calls checkLogin again instead of relying on this
        // field.
        flagLogin = JBfunction.checkLogin(this);

        bag = (Badge) findViewById(R.id.bag);

        tabs = new TextView[] {
                (TextView) findViewById(R.id.tab_user),
                (TextView) findViewById(R.id.tab_talk),
                (TextView) findViewById(R.id.tab_chat),
                (TextView) findViewById(R.id.tab_more) };
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setOnClickListener(this);
        }

        // Runs on every creation, a recreate included, so the people tab always shows first and
        // any restored fragment in the frame is replaced.
        fragmentReplace(0);

        // Only a fresh start opens popups; a recreate, such as after rotation, carries the same
        // intent and would otherwise open them again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            // events from the splash, unless "never again" was ticked in EventPopup
            ArrayList<String> eventSno = intent.getStringArrayListExtra("event");
            if (eventSno != null) {
                SharedPreferences pref = getSharedPreferences("chat_event", MODE_PRIVATE);
                for (int i = 0; i < eventSno.size(); i++) {
                    // An event is skipped only when its stored flag is exactly "Y"; every other
                    // one starts its own EventPopup, so several may stack. Example: events 3 and 7
                    // with pref_event_3 = "Y" open one popup, for 7.
                    if (!pref.getString("pref_event_" + eventSno.get(i), "").equals("Y")) {
                        Intent eventIntent = new Intent(this, EventPopup.class);
                        eventIntent.putExtra("eventSno", eventSno.get(i));
                        // 0 here marks an event from the splash; the push branch below passes 1.
                        eventIntent.putExtra("eventPush", 0);
                        startActivity(eventIntent);
                    }
                }
            }

            // an event push opened the app
            String gcmSno = intent.getStringExtra("gcmSno");
            String gcmGubun = intent.getStringExtra("gcmGubun");
            // Both extras must be present and non-empty; gcmGubun is only checked and is not
            // passed to the popup.
            if (gcmSno != null && !gcmSno.equals("") && gcmGubun != null && !gcmGubun.equals("")) {
                Intent eventIntent = new Intent(this, EventPopup.class);
                eventIntent.putExtra("eventSno", gcmSno);
                eventIntent.putExtra("eventPush", 1);
                startActivity(eventIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        focused = true;
        // the chat tab's unread count, each time the main screen comes to the front
        if (JBfunction.checkLogin(this)) {
            new GetBadge().execute(JBfunction.getMember(this, "user_sno"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        focused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have taken main when an older one is destroyed; this check
        // keeps that instance's references and flags.
        if (main == this) {
            main = null;
            bag = null;
            active = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_user:
                fragmentReplace(0);
                break;
            case R.id.tab_talk:
                fragmentReplace(1);
                break;
            case R.id.tab_chat:
                fragmentReplace(2);
                break;
            case R.id.tab_more:
                fragmentReplace(3);
                break;
            default:
                break;
        }
    }

    /**
     * Shows tab 0 people, 1 talk, 2 chat rooms, 3 more.
     */
    public static void fragmentReplace(int reqNewFragmentIndex) {
        // Called statically from other screens, so it does nothing once the main screen is gone.
        if (main == null) {
            return;
        }

        Fragment newFragment;
        // Any index other than 1 to 3 falls to the people fragment; a new fragment is built on
        // each call, so the tab's content is rebuilt every time.
        switch (reqNewFragmentIndex) {
            case 1:
                newFragment = new FragmentTalk();
                break;
            case 2:
                newFragment = new FragmentBangList();
                break;
            case 3:
                newFragment = new FragmentMore();
                break;
            default:
                newFragment = new FragmentUser();
                break;
        }

        // may run while another screen is on top (after sign-up)
        FragmentTransaction transaction = main.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_main, newFragment);
        transaction.commitAllowingStateLoss();

        // Highlights only the tab whose index equals the request, in the accent colour, and turns
        // the rest white. An out-of-range index such as 5 shows the people fragment with no tab
        // highlighted.
        for (int i = 0; i < main.tabs.length; i++) {
            main.tabs[i].setSelected(i == reqNewFragmentIndex);
            main.tabs[i].setTextColor(i == reqNewFragmentIndex ? ContextCompat.getColor(main, R.color.colorAccent) : Color.WHITE);
        }
    }

    /**
     * Closes the main screen.
     */
    public static void mainFinish() {
        if (main != null) {
            main.finish();
        }
    }

    /**
     * Video chat invite: the caller's name and message. Confirm opens the invite when it is a
     * web address, otherwise the alert just closes.
     */
    public static void alertVideo(String name, String message, String ch_id, String user_thum, final String invite) {
        if (main == null) {
            return;
        }
        // Captured once so the dialog's listener uses the activity it was shown on, even if main
        // changes later.
        final Activity activity = main;
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (invite != null && (invite.startsWith("http://") || invite.startsWith("https://"))) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(invite)));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * The unread count badge.
     */
    public static class Badge extends TextView {
        /**
         * The two-argument constructor lets the badge be inflated from the layout, as onCreate
         * finds it under R.id.bag.
         */
        public Badge(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void show() {
            setVisibility(View.VISIBLE);
        }

        public void hide() {
            // GONE also frees the badge's space in the layout, unlike INVISIBLE.
            setVisibility(View.GONE);
        }
    }
}
