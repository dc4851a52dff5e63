/*
 * Feeds the bank spinner from a list of names where position 0 can't be picked. isEnabled reports
 * that position as disabled, and both the closed view and the dropdown rows draw it in the
 * disabled color, centered and in the app font.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miravio.beporsim.R;

import java.util.List;

/**
 * adapter for bank spinner to disable the first item of list
 */
public class BankSpinnerAdapter extends ArrayAdapter<String> {

	Typeface typeface;

	public BankSpinnerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/BYekan.ttf");
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// An ArrayAdapter built with only a layout needs that layout's root to be a TextView,
		// which is also what this cast relies on.
		TextView mTextView = (TextView) super.getDropDownView(position, convertView, parent);
		// A new row keeps its own colors in its tag, so that a reused row gives them back to an enabled bank.
		if (convertView == null) mTextView.setTag(mTextView.getTextColors());
		if (!isEnabled(position)) {
			mTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(mTextView.getContext(), R.color.ColorSpinnerBankDisable));
		} else {
			mTextView.setTextColor((android.content.res.ColorStateList) mTextView.getTag());
		}
		mTextView.setTypeface(typeface);
		mTextView.setGravity(Gravity.CENTER);
		return mTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView mTextView = (TextView) super.getView(position, convertView, parent);
		// Only position 0, when shown as the selection, is recolored.
		if (!isEnabled(position)) {
			mTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(mTextView.getContext(), R.color.ColorSpinnerBankDisable));
		}
		mTextView.setTypeface(typeface);
		mTextView.setGravity(Gravity.CENTER);
		return mTextView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Other positions defer to ArrayAdapter, which leaves them enabled.
		if (position == 0) {
			return false;
		} else {
			return super.isEnabled(position);
		}
	}
}
