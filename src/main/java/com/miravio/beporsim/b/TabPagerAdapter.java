package com.miravio.beporsim.b;

import android.support.v4.app.FragmentStatePagerAdapter;

import com.miravio.beporsim.fragment.ArchiveFragment;

/**
 * Every page is ArchiveFragment.newInstance(position). titles needs at least tabCount entries,
 * because getPageTitle(position) indexes it directly.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
	CharSequence[] titles;
	int tabCount;

	public TabPagerAdapter(android.support.v4.app.FragmentManager fm, CharSequence[] titles, int tabCount) {
		super(fm);
		this.titles = titles;
		this.tabCount = tabCount;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		return ArchiveFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return tabCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	/**
	 * The tab shown when the archive has no unanswered package and no tab was asked for: the last
	 * one, which lists every enabled package.
	 */
	public int getDefaultTabPosition() {
		return tabCount - 1;
	}
}
