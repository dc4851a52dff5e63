/*
 * Lists point transactions in a ListView, one row per Transaction with its title, date and signed
 * point value on a circle button coloured by sign. The font is loaded once in the constructor and
 * applied to every row in getView. Rows are recycled through a TransactionViewHolder kept in the
 * view tag, so inflation runs only when no row is available for reuse.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.Transaction;

import java.util.List;

public class TransactionAdapter extends BaseAdapter {

    Context context;
    Typeface typeface;
    List<Transaction> items;

    /**
     * Creating the Typeface here means the font asset is read once per adapter instead of once per
     * row.
     */
    public TransactionAdapter(Context context, List<Transaction> items) {
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        this.items = items;
    }

    public Transaction getTransaction(int pos){return items.get(pos);}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getTransaction(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift if the list changes.
        return i;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        TransactionViewHolder holder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the same row layout as unwon matches in MatchAdapter and reads the same three
            // ids.
            v = inflater.inflate(R.layout.layout_listview_transaction_matches, parent, false);
            holder = new TransactionViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.tvListviewTransactionItemName);
            holder.dateView = (TextView) v.findViewById(R.id.tvListviewTransactionItemDate);
            // The point id must be a Button in this layout, or the cast fails.
            holder.pointButton = (Button) v.findViewById(R.id.btnListviewTransactionItemPoint);
            v.setTag(holder);
        }
        else {
            holder = (TransactionViewHolder) v.getTag();
        }

        final Transaction item = items.get(position);

        holder.titleView.setTypeface(typeface);
        holder.dateView.setTypeface(typeface);
        holder.pointButton.setTypeface(typeface);

        holder.titleView.setText(item.getTitle());
        holder.dateView.setText(item.getDate());
        // String.valueOf keeps the minus sign, so -20 shows as "-20".
        holder.pointButton.setText(String.valueOf(item.getPoint()));

        // negative points are shown red, the rest green
        if (item.getPoint() < 0) {
            // A point of -20 takes this branch; 0 and 15 go to the green one. Setting a background
            // in both branches keeps a recycled row from showing its previous item's colour. The
            // version checks use the themed getDrawable from Lollipop, setBackground from Jelly
            // Bean, and setBackgroundDrawable on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_red, context.getTheme()));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_red));
            else
                holder.pointButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_circle_invite_red));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_green, context.getTheme()));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_green));
            else
                holder.pointButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_circle_invite_green));
        }
        return v;
    }

    static class TransactionViewHolder {
        TextView titleView;
        TextView dateView;
        Button pointButton;
    }
}
