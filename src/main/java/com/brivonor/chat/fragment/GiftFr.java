/*
 * Shows the gifts from parallel resource arrays in a grid, each with its image loaded by Picasso,
 * its name and its point price. Tapping one sets the host activity's result to that gift's name,
 * code and image file, then finishes the host; the point price is only displayed. The arrays are
 * read in onCreateView and shared by the adapter and the click handler through the same position.
 */
package com.brivonor.chat.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonor.chat.R;
import com.brivonor.chat.util.JBConn;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The gifts to send (res/values/gifts.xml). A tap hands giftMess, giftCode and giftImage back to
 * the chat through GiftAc's result; the server charges the gift's points when the chat sends it.
 */
public class GiftFr extends Fragment {

	/**
	 * Parallel arrays: one index describes one gift, so each resource array needs at least as many
	 * items as gift_code, whose length the adapter uses as its count.
	 */
	private String[] giftCode;
	private String[] giftName;
	private String[] giftImage;
	private int[] giftPoint;

	public GiftFr() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gift, container, false);

		giftCode = getResources().getStringArray(R.array.gift_code);
		giftName = getResources().getStringArray(R.array.gift_name);
		giftImage = getResources().getStringArray(R.array.gift_image);
		// Reloaded each time the view is created, before the adapter that reads them is attached.
		giftPoint = getResources().getIntArray(R.array.gift_point);

		GridView gridView = (GridView) v.findViewById(R.id.grid_gift);
		gridView.setAdapter(new GiftAdapter(getActivity()));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: tapping position 2 returns giftName[2] as giftMess, giftCode[2] as
				// giftCode and giftImage[2] as giftImage.
				Intent data = new Intent();
				data.putExtra("giftMess", giftName[position]);
				data.putExtra("giftCode", giftCode[position]);
				data.putExtra("giftImage", giftImage[position]);
				// Sets the result on the host and finishes it, so this fragment only returns a
				// gift inside an activity started for a result.
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});

		return v;
	}

	private class GiftAdapter extends BaseAdapter {
		private Activity activity;

		GiftAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return giftCode.length;
		}

		@Override
		public Object getItem(int position) {
			// The code serves as the item; the click handler uses the position, not this value.
			return giftCode[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and its ViewHolder only when no recycled view is given; a recycled
			// view keeps its holder in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_gift, parent, false);
				holder = new ViewHolder();
				holder.imgGift = (ImageView) convertView.findViewById(R.id.img_gift);
				holder.txtName = (TextView) convertView.findViewById(R.id.txt_gift_name);
				holder.txtPoint = (TextView) convertView.findViewById(R.id.txt_gift_point);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// same image path the chat shows a gift message with
			Picasso.with(activity)
					.load(JBConn.serverUrl("https://img.messenger.example/files/gift/" + giftImage[position]))
					.placeholder(R.drawable.loading)
					.into(holder.imgGift);
			holder.txtName.setText(giftName[position]);
			// The same US-grouped format as other point amounts, e.g. 3000 shows as 3,000 inside
			// point_unit.
			holder.txtPoint.setText(getString(R.string.point_unit,
					NumberFormat.getNumberInstance(Locale.US).format(giftPoint[position])));
			return convertView;
		}

		private class ViewHolder {
			ImageView imgGift;
			TextView txtName;
			TextView txtPoint;
		}
	}
}
