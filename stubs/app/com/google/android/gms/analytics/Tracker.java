// Stand-in for Google Analytics' Tracker, which is not served here.
// The app only declares Tracker fields and never obtains or calls one, so it has no members.
package com.google.android.gms.analytics;

/**
 * Has no members here, unlike Google Analytics' Tracker, which has set and send.
 */
public class Tracker {
}
