/*
 * Lists PackageItems in a ListView with name, points and an icon Picasso loads from the image
 * host. getItemViewType picks one of three layouts for each row from the package's status, its
 * type and the compact flag. Because getViewTypeCount reports all three, ListView only hands
 * getView a recycled row of the same layout. The URL scheme is fixed in the constructor from the
 * preferenceSSL setting.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.PackageItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArchiveAdapter extends BaseAdapter {

	/**
	 * View type ids; ListView needs them to run from 0 to getViewTypeCount() - 1.
	 */
	public static final int TYPE_ITEM1 = 0;
	public static final int TYPE_ITEM2 = 1;
	public static final int TYPE_ITEM3 = 2;
	private static final int TYPE_MAX_COUNT = TYPE_ITEM3 + 1;
	Context context;
	LayoutInflater inflater;
	Typeface typeface;
	List<PackageItem> items;
	String pointLabel;
	/**
	 * When true, type 2 packages fall back to the first layout.
	 */
	boolean compact;
	String scheme;
	boolean useSsl;

	public ArchiveAdapter(Context context, List<PackageItem> items, boolean compact) {

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
		this.items = items;
		pointLabel = context.getString(R.string.point);
		this.compact = compact;
		// Read once, so a later change to preferenceSSL only reaches adapters built after it; the
		// default false gives http.
		scheme = "http";
		useSsl = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferenceSSL", false);
		if (useSsl) {
			scheme = "https";
		}
	}

	public PackageItem getItemAt(int position) {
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
	public int getItemViewType(int position) {
		// uStatus 1 wins over type. E.g. type 2 with uStatus 0 gives TYPE_ITEM2 when not compact
		// and TYPE_ITEM1 when compact; type 2 with uStatus 1 gives TYPE_ITEM3.
		if (items.get(position).getUStatus() == 1) {
			return TYPE_ITEM3;
		} else if (items.get(position).getType() == 2 && !compact && items.get(position).getUStatus() == 0) {
			return TYPE_ITEM2;
		} else {
			return TYPE_ITEM1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		int type = getItemViewType(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(type == TYPE_ITEM3 ? R.layout.layout_listview_fragment_archive_3 : type == TYPE_ITEM2 ? R.layout.layout_listview_fragment_archive_2 : R.layout.layout_listview_fragment_archive_1, parent, false);
			holder = new ViewHolder();
			// All three layouts must hold these four ids, since the holder's views are used below
			// without a null check.
			holder.name = (TextView) convertView.findViewById(R.id.tvListviewArchiveItemName);
			holder.point = (TextView) convertView.findViewById(R.id.tvListviewArchiveItemPoint);
			holder.pointDesc = (TextView) convertView.findViewById(R.id.tvListviewArchiveItemPointDesc);
			holder.avatar = (ImageView) convertView.findViewById(R.id.ivDashboardAvatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PackageItem item = items.get(position);

		holder.name.setTypeface(typeface);
		holder.point.setTypeface(typeface);
		holder.pointDesc.setTypeface(typeface);
		holder.name.setText(item.getName());
		// Appending "" passes a String, so a numeric point is not read as a string resource id by
		// setText(int).
		holder.point.setText(item.getPoint() + "");

		try {
			// The literal text "null" counts as no icon, the same as a null reference.
			if (item.getIcon() != null && !item.getIcon().equals("null")) {
				Picasso
						.with(context)
						.load(scheme + "://app-host.example/assets/images/" + item.getIcon())
						.placeholder(R.drawable.icon_place_holder)
						.into(holder.avatar);
				// Returning here keeps the clearing below for rows with no icon.
				return convertView;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// No icon: a recycled row must not keep, or still load, another package's icon.
		Picasso.with(context).cancelRequest(holder.avatar);
		holder.avatar.setImageDrawable(null);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView point;
		TextView pointDesc;
		ImageView avatar;
	}
}
