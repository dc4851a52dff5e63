/*
 * Binds cart entries to RecyclerView rows showing a title, a description and a logo. Picasso loads
 * the logo when the icon is a URL; otherwise it comes from a drawable resource. Every row uses the
 * same layout, and the holder wires its click once, when it is created.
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
import com.miravio.beporsim.model.CartItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over items. Clicks are reported to CartItemListener as the
 * holder's getAdapterPosition() position.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {

	Context context;
	Typeface typeface;
	List<CartItem> items;
	List<CartItem> filteredItems;
	/**
	 * May be null, in which case clicks are ignored.
	 */
	CartItemListener listener;

	public CartAdapter(Context context, List<CartItem> items, CartItemListener listener) {
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
		this.items = items;
		filteredItems = new ArrayList<>();
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(CartViewHolder viewHolder, int position) {
		CartItem item = items.get(position);
		viewHolder.titleView.setTypeface(typeface);
		viewHolder.descView.setTypeface(typeface);
		viewHolder.titleView.setText(item.getTitle());
		viewHolder.descView.setText(item.getDescription());
		// getIcon() must not be null here. Any value starting with "http", such as an https URL,
		// takes the Picasso path; e.g. "cart" uses getIconRes(), which must be a valid drawable
		// id.
		if (item.getIcon().startsWith("http")) {
			Picasso.with(context).load(item.getIcon()).placeholder(R.drawable.icon_place_holder).into(viewHolder.logoView);
		} else {
			viewHolder.logoView.setImageResource(item.getIconRes());
		}
	}

	@Override
	public CartViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.layout_listview_cart_item, viewGroup, false);
		return new CartViewHolder(itemView);
	}

	public interface CartItemListener {
		void onItemClick(int position);
	}

	class CartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView titleView;
		TextView descView;
		ImageView logoView;

		CartViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.tvDashboardCartTitle);
			descView = (TextView) itemView.findViewById(R.id.tvDashboardCartDesc);
			logoView = (ImageView) itemView.findViewById(R.id.ivDashboardCartLogo);
			// Set once per holder rather than per bind, so a rebound row keeps the same listener.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (listener != null) {
				// getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row's position
				// waits on an adapter update, and that value is passed on unchecked.
				listener.onItemClick(getAdapterPosition());
			}
		}
	}


}
