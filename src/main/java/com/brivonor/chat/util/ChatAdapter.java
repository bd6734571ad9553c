/*
 * Turns a list of MessageItem objects into chat rows for a ListView, choosing each row's layout
 * among a date separator, an outgoing message and an incoming message. getView inflates a fresh
 * row on every call, loads avatars and media with Picasso, and wires taps on images to open
 * PhotoViewAc. The list is shared with the caller and add only appends to it, so callers must call
 * notifyDataSetChanged afterwards for the list to redraw. Drawing a date row also writes its clock
 * into ChatActivity.lastWdate, so that value depends on which rows were rendered.
 */
package com.brivonor.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.brivonor.chat.R;
import com.brivonor.chat.activity.ChatActivity;
import com.brivonor.chat.activity.PhotoViewAc;
import com.brivonor.chat.item.MessageItem;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * Holds the caller's list by reference; a null list makes getCount return 0, so getView is
	 * never asked for a row.
	 */
	private final List<MessageItem> chatMessages;

	public ChatAdapter(Activity context, List<MessageItem> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	@Override
	public int getCount() {
		return chatMessages != null ? chatMessages.size() : 0;
	}

	@Override
	public MessageItem getItem(int position) {
		return chatMessages != null ? chatMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids shift whenever items are inserted earlier in the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vprofile;
		final MessageItem chatMessage = getItem(position);

		// An empty MessWdate marks a date separator row, whose text comes from MessMess and which
		// shows no avatar or sender.
		if(chatMessage.getMessWdate().equals("")) {
			vprofile = vi.inflate(R.layout.list_item_chat_date, null);
			TextView txtInfo = (TextView) vprofile.findViewById(R.id.txtInfo);
			txtInfo.setText(chatMessage.getMessMess());
			// Overwritten every time a separator is drawn, so it holds the most recently rendered
			// separator's clock, not necessarily the newest one.
			ChatActivity.lastWdate = chatMessage.getMessClock();
		} else {
			if(chatMessage.getIsMe()) {
				vprofile = vi.inflate(R.layout.list_item_chat_right, null);
			} else {
				vprofile = vi.inflate(R.layout.list_item_chat_left, null);
			}

			TextView txtMessage = (TextView) vprofile.findViewById(R.id.txtMessage);
			TextView txtInfo = (TextView) vprofile.findViewById(R.id.txtInfo);
			TextView txtName = (TextView) vprofile.findViewById(R.id.txtName);
			ImageView imgFile = (ImageView) vprofile.findViewById(R.id.imgFile);
			ImageView imgMess = (ImageView) vprofile.findViewById(R.id.imgMess);
			LinearLayout layMessage = (LinearLayout) vprofile.findViewById(R.id.layMessage);
			LinearLayout layGift = (LinearLayout) vprofile.findViewById(R.id.layGift);
			TextView txtGiftMessage = (TextView) vprofile.findViewById(R.id.txtGiftMessage);
			ImageView imgGiftMess = (ImageView) vprofile.findViewById(R.id.imgGiftMess);
			ImageView imgOK = (ImageView) vprofile.findViewById(R.id.imgOK);

			txtInfo.setText(chatMessage.getMessWdate());
			txtName.setText(chatMessage.getUserName());

			// Avatar choice: the user's thumbnail if there is one, otherwise a stock image chosen
			// by user_sex. Only "F" gets the female image; every other value, including empty,
			// gets the male one.
			if (!chatMessage.getUserThum().equals("")) {
				Picasso.with(context).load(chatMessage.getUserThum())
						.resize(200, 200).centerCrop()
						.transform(new BitmapBorderTrans(1, 15, Color.parseColor("#999999")))
						.into(imgFile);

				// The avatar responds to taps only when a full image exists, and a tap opens that
				// image in PhotoViewAc.
				if (!chatMessage.getUserImage().equals("")) {
					imgFile.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent pview = new Intent(context, PhotoViewAc.class);
							pview.putExtra("image_url", chatMessage.getUserImage());
							context.startActivity(pview);
						}
					});
				}
			} else if(chatMessage.getUserSex().equals("F")) {
				Picasso.with(context).load(JBConn.serverUrl("https://img.messenger.example/files/woman4.png"))
						.resize(200, 200).centerCrop()
						.transform(new BitmapBorderTrans(1, 15, Color.parseColor("#999999")))
						.into(imgFile);
			} else {
				Picasso.with(context).load(JBConn.serverUrl("https://img.messenger.example/files/man4.png"))
						.resize(200, 200).centerCrop()
						.transform(new BitmapBorderTrans(1, 15, Color.parseColor("#999999")))
						.into(imgFile);
			}

			// MessGubun picks the message body: "M" is a picture, "G" and "V" share the gift
			// layout, and anything else is shown as text.
			if (chatMessage.getMessGubun().equals("M")) {

				// The list loads the file with a thum_ prefix from the sender's folder, while a
				// tap opens the name without the prefix; for user 7 and file a.jpg that is
				// chat/7/thum_a.jpg in the row versus chat/7/a.jpg on tap.
				Picasso.with(context)
						.load(JBConn.serverUrl("https://img.messenger.example/files/chat/"+chatMessage.getUserSno()+"/thum_"+chatMessage.getMessMess()))
						.transform(new BitmapBorderTrans(1, 10, Color.parseColor("#444444")))
						.placeholder(R.drawable.loading)
						.into(imgMess);

				imgMess.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent pview = new Intent(context, PhotoViewAc.class);
						pview.putExtra("image_url", JBConn.serverUrl("https://img.messenger.example/files/chat/"+chatMessage.getUserSno()+"/"+chatMessage.getMessMess()));
						context.startActivity(pview);
					}
				});

				// Every branch sets all three body views explicitly, so exactly one is visible
				// whatever the layout's defaults are.
				layMessage.setVisibility(View.GONE);
				layGift.setVisibility(View.GONE);
				imgMess.setVisibility(View.VISIBLE);

			} else if (chatMessage.getMessGubun().equals("G")) {

				// The message is parsed as HTML, so markup in MessMess is rendered rather than
				// shown as text.
				txtGiftMessage.setText(Html.fromHtml(chatMessage.getMessMess()));

				Picasso.with(context)
						.load(JBConn.serverUrl("https://img.messenger.example/files/gift/"+chatMessage.getMessAdd1()))
						.into(imgGiftMess);

				layGift.setVisibility(View.VISIBLE);
				layMessage.setVisibility(View.GONE);
				imgMess.setVisibility(View.GONE);

			} else if (chatMessage.getMessGubun().equals("V")) {

				txtGiftMessage.setText(Html.fromHtml(chatMessage.getMessMess()));

				// Unlike "G", the file named in MessAdd1 is loaded from the files root instead of
				// the gift folder.
				Picasso.with(context)
						.load(JBConn.serverUrl("https://img.messenger.example/files/"+chatMessage.getMessAdd1()))
						.into(imgGiftMess);

				layGift.setVisibility(View.VISIBLE);
				layMessage.setVisibility(View.GONE);
				imgMess.setVisibility(View.GONE);

			} else {

				txtMessage.setText(chatMessage.getMessMess());

				// Linkify runs only when the text contains "http", and even then it marks only web
				// addresses.
				if(chatMessage.getMessMess().contains("http")) {
					Linkify.addLinks(txtMessage, Linkify.WEB_URLS);
				}

				layGift.setVisibility(View.GONE);
				layMessage.setVisibility(View.VISIBLE);
				imgMess.setVisibility(View.GONE);
			}
		}

		return vprofile;
	}

	public void add(MessageItem message) {
		chatMessages.add(message);
	}

	public void add(List<MessageItem> messages) {
		chatMessages.addAll(messages);
	}
}
