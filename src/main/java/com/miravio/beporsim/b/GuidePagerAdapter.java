/*
 * Builds the three pages of a guide ViewPager, each inflated from one layout and filled with the
 * title, text and image for its position. instantiateItem delegates to createGuideView, which adds
 * the page to the container and returns the view itself as the page key. isViewFromObject
 * therefore compares by identity, and destroyItem removes that same view.
 */
package com.miravio.beporsim.b;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miravio.beporsim.R;

public class GuidePagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;
    Typeface typeface;

    public GuidePagerAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createGuideView(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the guide layout's root to be a RelativeLayout; otherwise a
        // ClassCastException is thrown here.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    @Override
    public int getCount() {
        // Must match the three positions, 0 to 2, that createGuideView fills in.
        return 3;
    }

    public View createGuideView(ViewGroup parent, int position) {
        final View v = inflater.inflate(R.layout.layout_viewpager_guide, parent, false);
        TextView titleView = (TextView) v.findViewById(R.id.tvViewPagerGuideTitle);
        TextView bodyView = (TextView) v.findViewById(R.id.tvViewPagerGuideDesc);
        ImageView logoView = (ImageView) v.findViewById(R.id.ivViewPagerGuideLogo);
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);
        // A position other than 0, 1 or 2 keeps the text and image the layout itself defines.
        if (position == 0) {
            titleView.setText(R.string.guide_section1_title);
            bodyView.setText(R.string.guide_section1_desc);
            logoView.setImageResource(R.drawable.guide1);
        } else if (position == 1) {
            titleView.setText(R.string.guide_section2_title);
            bodyView.setText(R.string.guide_section2_desc);
            logoView.setImageResource(R.drawable.guide2);
        } else if (position == 2) {
            titleView.setText(R.string.guide_section3_title);
            bodyView.setText(R.string.guide_section3_desc);
            logoView.setImageResource(R.drawable.guide3);
        }
        // The page is attached here because instantiateItem must add it to its container before
        // returning it.
        parent.addView(v);
        return v;
    }

}
