/*
 * Binds navigation drawer entries to RecyclerView rows with a title, an icon resource and a count
 * that each item can hide. Every row uses the same layout, and the holder wires its click once,
 * when it is created.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.DrawerItem;

import java.util.List;

/**
 * RecyclerView adapter for drawer entries. Clicks are reported to OnItemClickListener as the
 * holder's getAdapterPosition() position.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

	Context context;
	Typeface typeface;
	List<DrawerItem> items;
	/**
	 * May be null, in which case clicks are ignored.
	 */
	OnItemClickListener listener;

	public DrawerAdapter(Context context, List<DrawerItem> items, OnItemClickListener listener) {
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(DrawerViewHolder viewHolder, int position) {
		DrawerItem item = items.get(position);
		viewHolder.titleView.setTypeface(typeface);
		viewHolder.countView.setTypeface(typeface);
		viewHolder.titleView.setText(item.getTitle());
		// String.valueOf matters if getCount() returns an int: setText(int) would take the number
		// as a string resource id.
		viewHolder.countView.setText(String.valueOf(item.getCount()));
		// getIconRes() must be a valid drawable resource id.
		viewHolder.iconView.setImageResource(item.getIconRes());
		// The count view is hidden when isCountVisible() is false, and shown again otherwise,
		// since a recycled row may come with it hidden.
		if (!item.isCountVisible()) {
			viewHolder.countView.setVisibility(View.GONE);
		} else {
			viewHolder.countView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public DrawerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.layout_drawer_item, viewGroup, false);
		return new DrawerViewHolder(itemView);
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView titleView;
		TextView countView;
		ImageView iconView;

		DrawerViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.tvDrawerItemTitle);
			countView = (TextView) itemView.findViewById(R.id.tvDrawerItemCount);
			iconView = (ImageView) itemView.findViewById(R.id.ivDrawerItemIcon);
			// Set once per holder, so rebinding the row to another item keeps the same listener.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row's position waits
			// on an adapter update; that value is passed on unchecked.
			if (listener != null)
				listener.onItemClick(getAdapterPosition());
		}
	}


}
