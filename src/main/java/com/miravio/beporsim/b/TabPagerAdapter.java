package com.miravio.beporsim.b;

import android.support.v4.app.t;

import com.miravio.beporsim.fragment.ArchiveFragment;

/**
 * Every page is ArchiveFragment.newInstance(position). titles needs at least tabCount entries,
 * because c(position) indexes it directly.
 */
public class TabPagerAdapter extends t {
	CharSequence[] titles;
	int tabCount;

	public TabPagerAdapter(android.support.v4.app.n fm, CharSequence[] titles, int tabCount) {
		super(fm);
		this.titles = titles;
		this.tabCount = tabCount;
	}

	@Override
	public android.support.v4.app.i a(int position) {
		return ArchiveFragment.newInstance(position);
	}

	@Override
	public int b() {
		return tabCount;
	}

	@Override
	public CharSequence c(int position) {
		return titles[position];
	}
}
