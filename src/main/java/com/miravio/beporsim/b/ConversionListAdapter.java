/*
 * Fills a ListView in a dialog with one row per ConversionItem. Each row shows a title, a
 * description reduced from HTML to plain text, a rate followed by a multiplication sign, and a
 * round logo Picasso loads from the image host. Unlike ArchiveAdapter, the http or https scheme is
 * read from preferenceSSL each time a row is bound. Rows are recycled through a ViewHolder kept in
 * the view's tag.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.ConversionItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/*
 Adapter for list of conversions shown in a dialog
 */
public class ConversionListAdapter extends BaseAdapter {

	private final Context context;
	private final List<ConversionItem> items;
	private final Typeface typeface;

	public ConversionListAdapter(Context context, List<ConversionItem> items) {
		this.context = context;
		this.items = items;
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
	}

	public ConversionItem getItemAt(int position) {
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_dialog_list_conversions_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvListDialogConversionsItemTitle);
			holder.desc = (TextView) convertView.findViewById(R.id.tvListDialogConversionsItemDesc);
			holder.rate = (TextView) convertView.findViewById(R.id.tvListDialogConversionsItemRate);
			holder.logo = (CircleImageView) convertView.findViewById(R.id.ivListDialogConversionsItem);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setTypeface(typeface);
		holder.desc.setTypeface(typeface);
		holder.rate.setTypeface(typeface);

		holder.title.setText(items.get(position).getTitle());
		// Html.fromHtml parses the markup, and toString() drops the styling spans so only the text
		// remains.
		holder.desc.setText(Html.fromHtml(items.get(position).getDescription()).toString());
		// E.g. a rate of 3 shows as "3 × ", with a trailing space.
		holder.rate.setText(items.get(position).getRate() + " " + "×" + " ");

		try {
			String scheme = "http";
			// Defaults to http when the key was never written.
			boolean useSsl = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferenceSSL", false);
			if (useSsl) {
				scheme = "https";
			}
			// The text "null" counts as no icon, just like a null reference.
			if (items.get(position).getIcon() != null && !items.get(position).getIcon().equals("null")) {
				Picasso
						.with(context)
						.load(scheme + "://app-host.example/assets/images/" + items.get(position).getIcon())
						.placeholder(R.drawable.icon_place_holder)
						.into(holder.logo);
				// Returning here skips the fallback logo.
				return convertView;
			}
			holder.logo.setImageResource(R.drawable.actionbar_logo);
		} catch (NullPointerException e) {
			// A NullPointerException in the block above shows the same fallback logo instead of
			// failing the row.
			holder.logo.setImageResource(R.drawable.actionbar_logo);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Holds a row's views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView desc;
		TextView rate;
		CircleImageView logo;
	}

}
