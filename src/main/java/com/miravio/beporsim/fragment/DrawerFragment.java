/*
 * Builds the navigation drawer: the user's avatar, name and mobile number, plus a six-row menu
 * whose first three rows show counts. Values travel from newInstance through the arguments Bundle
 * into fields in onCreate, and onCreateView then reads those fields. Each menu row index maps to
 * one action: the archive, points or invite screens, the host DashboardActivity's account screen,
 * an FAQ page in a custom tab, or a feedback email draft.
 */
package com.miravio.beporsim.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miravio.beporsim.ArchiveActivity;
import com.miravio.beporsim.DashboardActivity;
import com.miravio.beporsim.InviteActivity;
import com.miravio.beporsim.PointActivity;
import com.miravio.beporsim.R;
import com.miravio.beporsim.b.DrawerAdapter;
import com.miravio.beporsim.model.DrawerItem;
import com.miravio.beporsim.ui.ListDividerDecoration;
import com.miravio.beporsim.ui.RecyclerViewEmptySupport;
import com.miravio.beporsim.g.CustomTabHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DrawerFragment extends Fragment {

    //------------------------------------Variables-----------------------------------
    ImageView avatarView;
    TextView nameView;
    TextView mobileView;
    Typeface typeface;
    private String avatarUrl;
    private String userName;
    private String mobile;
    private int questionCount;
    private int pointCount;
    private int inviteCount;


    //------------------------------------Functions-----------------------------------
    public static DrawerFragment newInstance(String avatar, String name, String mobile, int questionCount, int point, int invite) {
        DrawerFragment df = new DrawerFragment();
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("avatar", avatar);
        fragmentBundle.putString("name", name);
        fragmentBundle.putString("mobile", mobile);
        fragmentBundle.putInt("question_count", questionCount);
        fragmentBundle.putInt("point", point);
        fragmentBundle.putInt("invite_count", invite);
        df.setArguments(fragmentBundle);

        return df;
    }

    /**
     * Reads the version name of the app's own package; the NameNotFoundException is rethrown
     * unchecked.
     */
    private String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Drafts a problem-report email whose body carries the app version, device maker and model,
     * SDK level and the ANDROID_ID. ACTION_SENDTO with a mailto URI limits handlers to email apps,
     * offered through a chooser.
     */
    private void sendFeedbackEmail() {
        String phoneModel = Build.MANUFACTURER + " " + Build.MODEL;
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
        String appVersion = getAppVersion(getActivity());

        String emailText = "سلام، " +
                "\n" +
                "من مشکلی در اپلیکیشن بپرسیم نسخه " + appVersion + " دیدم که به شرح زیر است :" +
                "\n\n" +
                "..." + "\n\n\n" +
                "______" + "\n" + phoneModel + " - Android V" + androidVersion + " - " + androidId;

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "گزارش ایراد");
        intent.putExtra(Intent.EXTRA_TEXT, emailText);

        startActivity(Intent.createChooser(intent, "Send email..."));
    }


    //------------------------------------Methods-----------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

        //Avatar
        avatarView = (ImageView) rootView.findViewById(R.id.ivDrawerAvatar);
        // The avatar is loaded only when the URL is non-null and not the literal text "null";
        // otherwise the layout's own image stays.
        if (avatarUrl != null && !avatarUrl.equals("null")) {
            Picasso.with(getContext()).load(avatarUrl).placeholder(R.drawable.icon_place_holder).into(avatarView);
        }

        //Name
        nameView = (TextView) rootView.findViewById(R.id.tvDrawerName);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/BYekan.ttf");
        nameView.setTypeface(typeface);
        nameView.setText(userName);

        //Mobile
        mobileView = (TextView) rootView.findViewById(R.id.tvDrawerMobile);
        mobileView.setTypeface(typeface);
        mobileView.setText(mobile);

        //List content
        List<DrawerItem> drawerItems = new ArrayList<>();
        // The boolean marks rows that display a count. The order of these adds fixes the indices
        // the click handler below relies on.
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_questions, getString(R.string.drawer_questions), questionCount, true));
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_points, getString(R.string.drawer_points), pointCount, true));
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_invites, getString(R.string.drawer_invites), inviteCount, true));
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_settings, getString(R.string.drawer_settings), 0, false));
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_faq, getString(R.string.drawer_faq), 0, false));
        drawerItems.add(new DrawerItem(R.drawable.icon_drawer_reports, getString(R.string.drawer_report), 0, false));

        //RecyclerView
        RecyclerViewEmptySupport rv = (RecyclerViewEmptySupport) rootView.findViewById(R.id.rvDrawer);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(llm);
        DrawerAdapter adapter = new DrawerAdapter(getContext(), drawerItems, new DrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Indices 0 to 5 match the order of drawerItems; any other index does nothing.
                if (position == 0) {
                    //Questions
                    Intent intent = new Intent(getContext(), ArchiveActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    //Points
                    Intent intent = new Intent(getContext(), PointActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    //Invites
                    Intent intent = new Intent(getContext(), InviteActivity.class);
                    startActivity(intent);
                } else if (position == 3) {
                    //Settings
                    ((DashboardActivity) getActivity()).openAccountForResult();
                } else if (position == 4) {
                    //FAQ
                    CustomTabHelper.openUrl(getActivity(), "https://app.example/faq");
                } else if (position == 5) {
                    // Index 5 is the report row, which opens the feedback email draft.
                    sendFeedbackEmail();
                }
            }
        });
        // A vertical divider is drawn between rows before the adapter is attached.
        rv.addItemDecoration(new ListDividerDecoration(getContext(), ListDividerDecoration.VERTICAL));
        rv.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key leaves the strings null and the counts 0.
            avatarUrl = getArguments().getString("avatar");
            userName = getArguments().getString("name");
            mobile = getArguments().getString("mobile");
            questionCount = getArguments().getInt("question_count");
            pointCount = getArguments().getInt("point");
            inviteCount = getArguments().getInt("invite_count");
        }
    }

}
