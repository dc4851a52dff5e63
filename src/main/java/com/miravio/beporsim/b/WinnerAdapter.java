/*
 * Lists winners in a ListView, one row per WinnerItem showing its title, description and a rank
 * button. There is a single view type and one layout, and rows are recycled through a
 * WinnerViewHolder kept in the view tag. The rank comes from the row's position, not from the
 * item, so the order of the list is the ranking.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.WinnerItem;

import java.util.List;

public class WinnerAdapter extends BaseAdapter {

    Context context;
    Typeface typeface;
    List<WinnerItem> items;

    public WinnerAdapter(Context context, List<WinnerItem> items) {
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        this.items = items;
    }

    /**
     * Throws for an index outside the list; getItem delegates here.
     */
    public WinnerItem getWinner(int pos){return items.get(pos);}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getWinner(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // With a single type, any recycled row fits any item.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        getItemViewType(position);
        WinnerViewHolder holder;
        // Inflation and lookups run only for a new row; a recycled one returns its holder from the
        // tag.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.layout_listview_winners_item, parent, false);
            holder = new WinnerViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.tvListviewWinnersTitle);
            holder.descView = (TextView) v.findViewById(R.id.tvListviewWinnersDesc);
            holder.rankButton = (Button) v.findViewById(R.id.btnListviewWinners);
            v.setTag(holder);
        }
        else {
            holder = (WinnerViewHolder) v.getTag();
        }

        final WinnerItem item = items.get(position);

        holder.titleView.setTypeface(typeface);
        holder.descView.setTypeface(typeface);
        holder.rankButton.setTypeface(typeface);

        holder.titleView.setText(item.getTitle());
        holder.descView.setText(item.getDescription());
        // The rank is the position plus one: the first row shows 1 and the tenth shows 10.
        // Reordering or filtering the list changes the ranks shown.
        holder.rankButton.setText(String.valueOf(position + 1));

        return v;
    }

    static class WinnerViewHolder {
        TextView titleView;
        TextView descView;
        Button rankButton;
    }
}
