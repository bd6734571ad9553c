/*
 * Builds a translucent, full-window chat action dialog with six tappable rows: gallery, camera,
 * gift, friend, block and police. The caller passes in six click listeners through the
 * constructor. onCreate inflates the layout, looks up the rows in setLayout, and only then
 * attaches the stored listeners, because the views exist only after setContentView.
 */
package com.brivonor.chat.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brivonor.chat.R;

public class CustomDialogChat extends Dialog {


 private LinearLayout layGallery;
 private LinearLayout layCamera;
 private LinearLayout layGift;
 private LinearLayout layFriend;
 private LinearLayout layBlock;
 private LinearLayout layPolice;
 
 private View.OnClickListener mGalleryClickListener;
 private View.OnClickListener mCameraClickListener;
 private View.OnClickListener mGiftClickListener;
 private View.OnClickListener mFriendClickListener;
 private View.OnClickListener mBlockClickListener;
 private View.OnClickListener mPoliceClickListener;
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     // Allows back-press and outside-touch dismissal.
     super.setCancelable(true);
     
     WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
     // Replacing the window attributes with FLAG_DIM_BEHIND and a dim amount of 0.6 darkens
     // whatever is behind the dialog.
     lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
     lpWindow.dimAmount = 0.6f;
     getWindow().setAttributes(lpWindow);
      
     setContentView(R.layout.custom_dialog_chat);
     setLayout();
  
     // Must follow setLayout, because the row fields are null until it runs.
     setClickListener(mGalleryClickListener, mCameraClickListener, mGiftClickListener, mFriendClickListener, mBlockClickListener, mPoliceClickListener) ;
 }
 
 /**
  * With this constructor every listener stays null, so no row does anything when tapped.
  */
 public CustomDialogChat(Context context) {
     super(context, android.R.style.Theme_Translucent_NoTitleBar);
 }

 public CustomDialogChat(Context context,
         View.OnClickListener gallery,
         View.OnClickListener camera,
         View.OnClickListener gift,
         View.OnClickListener friend,
         View.OnClickListener block,
         View.OnClickListener police
         ) {
     super(context, android.R.style.Theme_Translucent_NoTitleBar);  
     this.mGalleryClickListener = gallery;
     this.mCameraClickListener = camera;
     this.mGiftClickListener  = gift;
     this.mFriendClickListener = friend;
     this.mBlockClickListener = block;
     this.mPoliceClickListener = police;
    
 }
 
 private void setClickListener(View.OnClickListener gallery, 
		 					   View.OnClickListener camera,
		 					   View.OnClickListener gift,
		 					   View.OnClickListener friend,
		 					   View.OnClickListener block,
		 					   View.OnClickListener police){
	 
	 
	 //set button click listener
	 layGallery.setOnClickListener(gallery);
	 layCamera.setOnClickListener(camera);
	 layGift.setOnClickListener(gift);
	 layFriend.setOnClickListener(friend); 
	 layBlock.setOnClickListener(block);
	 layPolice.setOnClickListener(police);
     
 }
 
 /**
  * Valid only after setContentView; called earlier, each lookup returns null.
  */
 private void setLayout(){
    
	 layGallery = (LinearLayout)findViewById(R.id.layGallery);
	 layCamera = (LinearLayout)findViewById(R.id.layCamera);
	 layGift = (LinearLayout)findViewById(R.id.layGift);
	 layFriend = (LinearLayout)findViewById(R.id.layFriend);
	 layBlock = (LinearLayout)findViewById(R.id.layBlock);
	 layPolice = (LinearLayout)findViewById(R.id.layPolice);
 }
  
 
 
 
}
