/*
 * Shows a picture from the image_url extra in a zoomable PhotoView, loaded by Glide, with a
 * spinner until the load ends either way. It also sets MainActivity.another while in front.
 */
package com.brivonor.chat.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.brivonor.chat.MainActivity;
import com.brivonor.chat.R;
import com.brivonor.chat.lock.PinLockActivity;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen zoomable picture from the "image_url" extra.
 */
public class PhotoViewAc extends PinLockActivity {

    private ProgressBar progress;

    @Override
    protected void onPause() {
        super.onPause();
        MainActivity.another = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.another = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view_ac);

        String image_url = getIntent().getStringExtra("image_url");

        PhotoView mImageView = (PhotoView) findViewById(R.id.iv_photo);
        progress = (ProgressBar) findViewById(R.id.pro);
        // Shown before the request starts; both listener callbacks hide it, so it does not stay up
        // after a failed load.
        progress.setVisibility(View.VISIBLE);

        Glide.with(this).load(image_url).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                // Returning false leaves Glide's normal handling in place, so it goes on to update
                // the target as usual after a failure.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progress.setVisibility(View.GONE);
                // false again: the listener only hides the spinner and lets Glide put the image
                // into the view.
                return false;
            }
        }).into(mImageView);
    }
}
