/*
 * Shows each BlogPost in a ListView row with its title, short description and an image Picasso
 * loads from the post's URL, falling back to splash_screen_logo. Rows are recycled through a
 * ViewHolder kept in the view's tag, and the font is read from assets once per adapter.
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

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.BlogPost;
import com.squareup.picasso.Picasso;

import java.util.List;

/*
 Adapter for list of blog posts
 */
public class BlogAdapter extends BaseAdapter {

	Context context;
	Typeface typeface;
	List<BlogPost> items;

	public BlogAdapter(Context context, List<BlogPost> items) {
		this.context = context;
		typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/BYekan.ttf");
		this.items = items;
	}

	public BlogPost getItemAt(int position) {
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
		// Ids are positions, so they don't follow a post when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows inflate the layout and find their views once; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_listview_blog_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.tvListviewBloglistTitle);
			holder.desc = (TextView) convertView.findViewById(R.id.tvListviewBloglistDesc);
			holder.image = (ImageView) convertView.findViewById(R.id.ivListviewBloglist);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BlogPost item = items.get(position);
		holder.title.setTypeface(typeface);
		holder.desc.setTypeface(typeface);
		holder.title.setText(item.getTitle());
		holder.desc.setText(item.getShortDescription());
		// The image URL is used exactly as the post gives it, with a placeholder until it loads. An
		// absent URL or the text "null" shows splash_screen_logo instead, and cancels a load still
		// pending for the recycled view.
		try {
			if (item.getImageUrl() != null && !item.getImageUrl().equals("null")) {
				Picasso
						.with(context)
						.load(item.getImageUrl())
						.placeholder(R.drawable.icon_place_holder)
						.into(holder.image);
				// Returning here skips the fallback below, which would cancel the load just
				// started.
				return convertView;
			}
		} catch (NullPointerException e) {
			// Execution then falls through to the fallback below, which cancels any pending load
			// and sets the same logo.
			holder.image.setImageResource(R.drawable.splash_screen_logo);
		}
		// Without the cancel, a load started for this view's earlier post could finish later and
		// replace the logo.
		Picasso.with(context).cancelRequest(holder.image);
		holder.image.setImageResource(R.drawable.splash_screen_logo);
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		ImageView image;
		TextView desc;
	}

}
