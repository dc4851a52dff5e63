package com.miravio.beporsim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.fragment.DrawerFragment;
import com.miravio.beporsim.model.Setting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen a signed-in user lands on: a drawer (DrawerFragment) with the user's name, mobile and
 * points, and one way in to each screen that nothing else opens.
 */
public class DashboardActivity extends AppCompatActivity {

    public static final int REQUEST_ACCOUNT = 1;

    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        drawerLayout = (DrawerLayout) findViewById(R.id.dlDashboard);

        findViewById(R.id.btnDashboardMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the drawer from the end side without animation.
                drawerLayout.openDrawer(GravityCompat.END, false);
            }
        });

        findViewById(R.id.btnDashboardSpin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, Spinner1Activity.class));
            }
        });

        findViewById(R.id.btnDashboardBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, BlogListActivity.class));
            }
        });

        findViewById(R.id.btnDashboardStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, StatsActivity.class));
            }
        });

        findViewById(R.id.btnDashboardMatches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, MatchesActivity.class));
            }
        });
    }

    /**
     * Builds the drawer from what is stored now, each time the dashboard comes into view: the name, mobile and
     * points, the unanswered packages, and the invited friends of the referral that InviteActivity cached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Everything is read again on each resume, so changes made on other screens show when the
        // user comes back. The database is closed before the fragment is built.
        DatabaseHelper db = new DatabaseHelper(this);
        // Setting rows by id: 3 name, 4 mobile, 10 balance and 20 the referral cache. These are
        // the ids SignupActivity writes for name, mobile and balance.
        String name = readSetting(db, 3);
        String mobile = readSetting(db, 4);
        String balance = readSetting(db, 10);
        String referral = readSetting(db, 20);
        int questions = db.getUnansweredPackages().size();
        db.close();

        // A missing or non-numeric balance shows as 0 points. Integer.parseInt(null) also throws
        // NumberFormatException, so a missing row is covered too.
        int point = 0;
        try {
            point = Integer.parseInt(balance);
        } catch (NumberFormatException e) {
            // no balance stored yet
        }
        int invited = 0;
        if (referral != null) {
            try {
                // The cache is read as {"referral": {"invited": n}}. A missing key or wrong type
                // throws JSONException and leaves 0.
                invited = new JSONObject(referral).getJSONObject("referral").getInt("invited");
            } catch (JSONException e) {
                // an unreadable cache counts none
            }
        }

        // The drawer fragment is replaced whole on every resume rather than updated in place.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flDashboardDrawer, DrawerFragment.newInstance(null, name, mobile, questions, point, invited))
                .commit();
    }

    private String readSetting(DatabaseHelper db, int id) {
        Setting setting = db.getSettingById(id);
        // A missing row gives null, which the callers above allow for.
        return setting == null ? null : setting.getValue();
    }

    /**
     * Opens the account screen (the drawer's settings entry).
     */
    public void openAccountForResult() {
        // The drawer is closed first so it is not still open when the user returns from the
        // account screen.
        drawerLayout.closeDrawer(GravityCompat.END);
        startActivityForResult(new Intent(this, AccountActivity.class), REQUEST_ACCOUNT);
    }
}
