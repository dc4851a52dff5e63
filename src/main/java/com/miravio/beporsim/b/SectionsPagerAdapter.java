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
 * Pages: the vote package description first, then one page per question, then the points page.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * One page per question; page indices are shifted by one because the description page comes
     * first.
     */
    List<Question> questions;
    PackageItem votePackage;

    public SectionsPagerAdapter(FragmentManager fm, PackageItem votePackage, List<Question> questions) {
        super(fm);
        this.questions = questions;
        this.votePackage = votePackage;
    }

    @Override
    public Fragment getItem(int position) {
        // The last index is checked before 0 so the point page is found even when the list is
        // empty. For 3 questions: 0 is the description, 1 to 3 are questions at index 0 to 2, and 4
        // is points.
        if (position == questions.size() + 1) {
            return VotePointFragment.newInstance(votePackage.getPoint());
        } else if (position == 0) {
            return VoteDescriptionFragment.newInstance(votePackage, questions.size());
        } else {
            return VoteFragment.newInstance(position - 1, questions.size(), questions.get(position - 1), votePackage);
        }
    }

    @Override
    public int getCount() {
        // Adds two pages, the description and the points page, to the question count.
        return questions.size() + 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }


}
