package com.miravio.beporsim;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.miravio.beporsim.fragment.SettingFragment;

/**
 * The account screen: a toolbar with the back action and the settings list (SettingFragment).
 * SettingFragment sets RESULT_OK when it changes what the dashboard shows (hidden cards).
 */
public class AccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarAccount);
        toolbar.setTitle(R.string.account_title);
        setSupportActionBar(toolbar);

        // Only on first creation. After a recreation the fragment manager restores SettingFragment
        // itself, and replacing it again would lose its state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.flAccount, SettingFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item only closes the screen. Any result SettingFragment has set goes back to
        // the caller with it.
        if (item.getItemId() == R.id.action_back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
