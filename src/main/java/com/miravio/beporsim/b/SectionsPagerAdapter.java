package com.miravio.beporsim.b;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.miravio.beporsim.fragment.VoteDescriptionFragment;
import com.miravio.beporsim.fragment.VoteFragment;
import com.miravio.beporsim.fragment.VotePointFragment;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.model.Question;

import java.util.List;

/**
 * Pages: the contest description first, then one page per question, then the points page.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * One page per question; page indices are shifted by one because the description page comes
     * first.
     */
    List<Question> rounds;
    PackageItem contest;

    public SectionsPagerAdapter(FragmentManager fm, PackageItem contest, List<Question> rounds) {
        super(fm);
        this.rounds = rounds;
        this.contest = contest;
    }

    @Override
    public Fragment getItem(int position) {
        // The last index is checked before 0 so the point page is found even when the list is
        // empty. For 3 rounds: 0 is the description, 1 to 3 are questions at index 0 to 2, and 4
        // is points.
        if (position == rounds.size() + 1) {
            return VotePointFragment.newInstance(contest.getPoint());
        } else if (position == 0) {
            return VoteDescriptionFragment.newInstance(contest, rounds.size());
        } else {
            return VoteFragment.newInstance(position - 1, rounds.size(), rounds.get(position - 1), contest);
        }
    }

    @Override
    public int getCount() {
        // Adds two pages, the description and the points page, to the question count.
        return rounds.size() + 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


}
