/*
 * Shows invites in a ListView, one row per InviteItem with the invited email, the status and date,
 * and a state icon on a coloured circle chosen from the status text. getItemViewType maps the
 * status string to a type from 0 to 3, and getView uses that type to pick the icon and background.
 * Every type uses the same layout, and rows are recycled through a holder kept in the view tag.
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
import com.miravio.beporsim.model.InviteItem;

import java.util.List;

public class InviteAdapter extends BaseAdapter {

    Context context;
    List<InviteItem> items;
    Typeface typeface;

    public InviteAdapter(Context context, List<InviteItem> items) {
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        this.items = items;
    }

    public InviteItem getInvite(int pos){return items.get(pos);}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getInvite(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Compares exact strings with equals: the first status gives 0, the second 1 and the third
        // 2. Any other text, even a small variant, falls to 3, and a null status throws
        // NullPointerException.
        if (items.get(position).getStatus().equals("ثبت نام نشده"))
            return  0;
        else if (items.get(position).getStatus().equals("ثبت نام معلق"))
            return 1;
        else if (items.get(position).getStatus().equals("ثبت نام ناقص"))
            return 2;
        else
            return 3;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The type is read once and drives both the icon and the background further down.
        final int type = getItemViewType(position);
        InviteViewHolder holder;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.layout_listview_invites_green, parent, false);
            holder = new InviteViewHolder();
            holder.emailView = (TextView) v.findViewById(R.id.tvListviewInvitesEmail);
            holder.dateView = (TextView) v.findViewById(R.id.tvListviewInvitesDate);
            // Kept as a plain View because only its background resource is set.
            holder.stateButton = v.findViewById(R.id.btnListviewInvitesState);
            holder.stateIcon = (ImageView) v.findViewById(R.id.ivListviewInvitesState);
            v.setTag(holder);
        }
        else {
            holder = (InviteViewHolder) v.getTag();
        }

        final InviteItem item = items.get(position);

        holder.emailView.setTypeface(typeface);
        holder.dateView.setTypeface(typeface);

        holder.emailView.setText(item.getEmail());
        holder.dateView.setText(item.getStatus() + " - " + item.getDate());

        // Every branch sets both the icon and the background, which a recycled row needs to drop
        // its previous item's look. Types 1 and 2 share the yellow circle and differ only in the
        // icon; type 3 and any unknown status get the green one.
        if (type == 0) {
            holder.stateIcon.setImageResource(R.drawable.close_button);
            holder.stateButton.setBackgroundResource(R.drawable.button_circle_invite_red);
        } else if (type == 1) {
            holder.stateIcon.setImageResource(R.drawable.ellipsis);
            holder.stateButton.setBackgroundResource(R.drawable.button_circle_invite_yellow);
        } else if (type == 2) {
            holder.stateIcon.setImageResource(R.drawable.check_symbol);
            holder.stateButton.setBackgroundResource(R.drawable.button_circle_invite_yellow);
        } else {
            holder.stateIcon.setImageResource(R.drawable.double_tick_indicator);
            holder.stateButton.setBackgroundResource(R.drawable.button_circle_invite_green);
        }
        return v;
    }

    static class InviteViewHolder {
        TextView emailView;
        TextView dateView;
        View stateButton;
        ImageView stateIcon;
    }
}
