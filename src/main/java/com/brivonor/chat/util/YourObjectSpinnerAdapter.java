/*
 * Backs a Spinner with a plain list of strings. The closed spinner and its drop-down use different
 * row layouts, and both put the text in android.R.id.text1. Items are only ever appended, and each
 * item's id is its position.
 */
package com.brivonor.chat.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivonor.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter over a list of labels, drawn with the app's spinner rows.
 */
public class YourObjectSpinnerAdapter extends BaseAdapter {
	private List<String> mItems = new ArrayList<String>();
	private LayoutInflater inflater;

	public YourObjectSpinnerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addItems(String string) {
		mItems.add(string);
	}

	@Override
	public int getCount() { return mItems.size(); }

	@Override
	public Object getItem(int position) { return mItems.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getDropDownView(int position, View view, ViewGroup parent) {
		// Tags mark which layout a recycled view came from, so a closed-spinner row is never
		// reused in the drop-down or the other way round; any untagged view is replaced by a
		// freshly inflated one.
		if (view == null || !"DROPDOWN".equals(view.getTag())) {
			view = inflater.inflate(R.layout.custom_spinner_down, parent, false);
			view.setTag("DROPDOWN");
		}
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(mItems.get(position));
		return view;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null || !"NON_DROPDOWN".equals(view.getTag())) {
			view = inflater.inflate(R.layout.custom_spinner, parent, false);
			view.setTag("NON_DROPDOWN");
		}
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		textView.setText(mItems.get(position));
		return view;
	}
}
