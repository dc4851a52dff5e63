/*
 * Hosts two tabs, exchanges and transactions, in a ViewPager driven by a sliding tab strip, and
 * opens on the transactions tab. The toolbar shows only a logo, and the back item in the menu
 * closes the screen.
 */
package com.miravio.beporsim;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.miravio.beporsim.b.FragmentTabAdapter;
import com.miravio.beporsim.fragment.ExchangesFragment;
import com.miravio.beporsim.fragment.TransactionsFragment;
import com.miravio.beporsim.ui.SlidingTabLayout;

public class TransactionActivity extends AppCompatActivity {

    Toolbar toolbar;
    Typeface typeface;
    ViewPager pager;
    SlidingTabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);

        toolbar = (Toolbar) findViewById(R.id.activity_my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.actionbar_logo);
        getSupportActionBar().setTitle("");
        typeface = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        //shadow under toolbar
        findViewById(R.id.activity_my_toolbar_shadow).setVisibility(View.GONE);

        pager = (ViewPager) findViewById(R.id.pagerTransaction);

        FragmentTabAdapter tabAdapter = new FragmentTabAdapter(getSupportFragmentManager());

        TransactionsFragment transactionsFragment = new TransactionsFragment();

        ExchangesFragment exchangesFragment = new ExchangesFragment();

        // Tabs keep insertion order, so exchanges is index 0 and transactions index 1; the
        // setCurrentItem(1) call below relies on this order.
        tabAdapter.addFragment(exchangesFragment, getString(R.string.transactions_tab_exchanges));
        tabAdapter.addFragment(transactionsFragment, getString(R.string.transactions_tab_transactions));
        pager.setAdapter(tabAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabsTransactions);
        // Tabs share the strip width equally, and the indicator uses the primary color at every
        // position.
        tabLayout.setDistributeEvenly(true);

        // Sliding Tab Layout
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.ColorPrimary);
            }

        });
        tabLayout.setViewPager(pager);

        // Passing false skips the scroll animation, so the screen opens directly on the
        // transactions tab.
        pager.setCurrentItem(1, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item comes from the inflated menu; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.action_back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
