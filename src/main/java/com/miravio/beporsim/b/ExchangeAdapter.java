/*
 * Binds a list of ExchangeItem objects to ListView rows, each inflated from one green layout and
 * drawn in a font loaded from the app's assets. The constructor loads the font and the localized
 * strings once, so getView, which runs for every visible row, only reads them. getView reuses
 * recycled rows through a ViewHolder kept in the view's tag. It then fills the title, description
 * and point button, and picks a green or red button background from the item's status.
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
import com.miravio.beporsim.model.ExchangeItem;

import java.util.List;

public class ExchangeAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to fetch the drawables and theme for the button backgrounds.
     */
    Context context;
    List<ExchangeItem> items;
    Typeface typeface;

    /**
     * Read once in the constructor; getView only uses rialText, which it appends after the price
     * in the title.
     */
    String rialText, pointText, equalText;

    public ExchangeAdapter(Context context, List<ExchangeItem> items) {
        this.context = context;
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
        this.items = items;
        this.pointText = context.getString(R.string.point);
        this.equalText = context.getString(R.string.equal);
        this.rialText = context.getString(R.string.rial);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1; getItem delegates here
     * and inherits that.
     */
    public ExchangeItem getExchange(int pos){return items.get(pos);}

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getExchange(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they are not stable when the list changes.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups run only when the ListView has no row to recycle;
        // a recycled row brings its holder back from the tag.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.layout_listview_exchanges_green, parent, false);
            holder = new ViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.tvListviewExchangeItemTitle);
            holder.descView = (TextView) v.findViewById(R.id.tvListviewExchangeItemDesc);
            holder.pointButton = (Button) v.findViewById(R.id.btnListviewExchangeItemPoint);

            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        final ExchangeItem item = items.get(position);

        holder.titleView.setTypeface(typeface);
        holder.descView.setTypeface(typeface);
        holder.pointButton.setTypeface(typeface);

        holder.pointButton.setText(item.getPoint());

        // For example, title "Gift" and price 5000 give "Gift - 5000 " followed by the rial
        // string.
        holder.titleView.setText(item.getTitle() + " - " + item.getPrice() + " " + rialText);
        holder.descView.setText(item.getDescription() + " - " + item.getDetail());

        // status 1 is shown green, anything else red
        if (item.getStatus() == 1) {
            // Both status branches set a background, so a recycled row never keeps the colour of
            // the item it showed before. The version checks use the themed getDrawable from
            // Lollipop, setBackground from Jelly Bean, and setBackgroundDrawable on older
            // releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_green, context.getTheme()));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_green));
            else
                holder.pointButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_circle_invite_green));

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_red, context.getTheme()));
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.pointButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_invite_red));
            else
                holder.pointButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_circle_invite_red));
        }
        return v;
    }

    static class ViewHolder {
        TextView titleView;
        TextView descView;
        Button pointButton;
    }
}
