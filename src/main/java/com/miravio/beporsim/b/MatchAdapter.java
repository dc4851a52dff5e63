/*
 * Lists matches in a ListView and marks those the user won. getItemViewType returns 1 when
 * getWin() is 1 and 0 otherwise. getView inflates a different layout for each type but reads the
 * name, date and point views by the same ids from both. The ListView hands back recycled rows only
 * of the same type, so a recycled row's layout fits the item's type and its tagged MatchViewHolder
 * can be reused.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.MatchItem;

import java.util.List;

public class MatchAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    Typeface typeface;
    List<MatchItem> matches;
    String pointText, prizeText, dateText, winnerText;

    public MatchAdapter(Context context, List<MatchItem> matches) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        this.matches = matches;
        this.pointText = context.getString(R.string.point);
        this.prizeText = context.getString(R.string.prize);
        this.dateText = context.getString(R.string.date);
        this.winnerText = context.getString(R.string.matches_you_are_winner);
    }

    public MatchItem getMatch(int pos){return matches.get(pos);}

    @Override
    public int getCount() {
        return matches.size();
    }

    @Override
    public Object getItem(int i) {
        return getMatch(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, 0 and 1, the range that getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only a win value of exactly 1 counts as won; any other value, such as 0 or 2, gives type
        // 0.
        if (matches.get(position).getWin() == 1)
            return 1;
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final int type = getItemViewType(position);
        MatchViewHolder holder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both layouts must contain the three ids looked up below, or the holder gets null
            // views.
            if(type == 0)
                v = inflater.inflate(R.layout.layout_listview_transaction_matches, parent, false);
            else
                v = inflater.inflate(R.layout.layout_listview_matches_2, parent, false);
            holder = new MatchViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.tvListviewTransactionItemName);
            holder.dateView = (TextView) v.findViewById(R.id.tvListviewTransactionItemDate);
            holder.pointView = (TextView) v.findViewById(R.id.btnListviewTransactionItemPoint);
            v.setTag(holder);
        }
        else {
            holder = (MatchViewHolder) v.getTag();
        }

        final MatchItem item = matches.get(position);

        holder.nameView.setTypeface(typeface);
        holder.dateView.setTypeface(typeface);
        holder.pointView.setTypeface(typeface);

        // For example, sid 12 and prize "Book" give the match string followed by " 12 : Book".
        holder.nameView.setText(context.getString(R.string.match) + " " + item.getSid() + " : " + item.getPrize());

        // Won matches add the winner line on a second line under the start date.
        if (type == 0)
            holder.dateView.setText(item.getDateStart());
        else
            holder.dateView.setText(item.getDateStart() + "\n" + winnerText);
        // Concatenating with an empty string turns the point value into text.
        holder.pointView.setText(item.getPoint() + "");
        return v;
    }

    static class MatchViewHolder {
        TextView nameView;
        TextView dateView;
        TextView pointView;
    }
}
