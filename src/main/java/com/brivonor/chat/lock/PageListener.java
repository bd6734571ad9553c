/*
 * Declares one callback per activity lifecycle event, each receiving only the Activity involved;
 * unlike the platform's own lifecycle callbacks, onActivitySaveInstanceState gets no Bundle.
 */
package com.brivonor.chat.lock;

import android.app.Activity;

public interface PageListener {

    public void onActivityCreated(Activity activity);

    public void onActivityDestroyed(Activity activity);

    public void onActivityPaused(Activity activity);

    public void onActivityResumed(Activity activity);

    public void onActivitySaveInstanceState(Activity activity);

    public void onActivityStarted(Activity activity);

    public void onActivityStopped(Activity activity);
}
