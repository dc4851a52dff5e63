/*
 * Shows a ListView row per AdItem with its points and an image loaded by Glide with disk caching.
 * Type 1 loads as a still image and type 2 as an animated GIF. Each row's progress bar is hidden
 * by the Glide listener once its image is ready. Rows are recycled through a ViewHolder kept in
 * the view's tag, and the font is read from assets once per adapter and shared by every row.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.AdItem;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.List;

/*
 Adapter for ad list
 */
public class AdListAdapter extends BaseAdapter {

	Context context;
	List<AdItem> items;
	Typeface typeface;

	public AdListAdapter(Context context, List<AdItem> items) {
		this.context = context;
		this.items = items;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
	}

	/**
	 * Indexes items directly, so a position outside 0..getCount()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public AdItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an id names a different item after the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Views are inflated and looked up only for a new row; a recycled row gets the same holder
		// back from its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_listview_ads_item, parent, false);

			holder = new ViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.tvListviewAdsItem);
			holder.points = (TextView) convertView.findViewById(R.id.tvListviewAdsPoint);
			holder.pointsDesc = (TextView) convertView.findViewById(R.id.tvListviewAdsPointDesc);
			holder.progressBar = (CircularProgressBar) convertView.findViewById(R.id.cpListviewAdsItem);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.points.setTypeface(typeface);
		holder.pointsDesc.setTypeface(typeface);

		// String.valueOf matters if getPoint returns an int: setText(int) would treat the number
		// as a string resource id.
		holder.points.setText(String.valueOf(items.get(position).getPoint()));

		// Type 1 and type 2 take different loader chains. Type 2 adds asGif() and its listener gets a
		// different resource class. Any other type loads no image.
		if (items.get(position).getType() == 1) {
			Glide.with(context)
					.load(items.get(position).getImageUrl())
					.placeholder(R.drawable.icon_place_holder)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
							// Returning false leaves the failure to Glide's default handling; the
							// progress bar is not hidden here, so it stays visible after a failed
							// load.
							return false;
						}

						@Override
						public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							// Returning false lets Glide still place the drawable into the
							// ImageView.
							holder.progressBar.setVisibility(View.GONE);
							return false;
						}
					})
					.into(holder.image);
		} else if (items.get(position).getType() == 2) {
			// asGif() makes Glide decode the URL as an animated GIF; a resource that isn't a GIF
			// fails and goes to onException.
			Glide.with(context)
					.load(items.get(position).getImageUrl())
					.asGif()
					.placeholder(R.drawable.icon_place_holder)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.gif.GifDrawable>() {
						@Override
						public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource, String model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.gif.GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							holder.progressBar.setVisibility(View.GONE);
							return false;
						}
					})
					.into(holder.image);
		}
		return convertView;
	}

	/**
	 * Holds a row's views so getView skips findViewById on recycled rows; the listeners reach
	 * progressBar through the final holder.
	 */
	static class ViewHolder {
		ImageView image;
		TextView points;
		TextView pointsDesc;
		CircularProgressBar progressBar;
	}

}
