package com.miravio.beporsim.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miravio.beporsim.R;
import com.miravio.beporsim.VoteActivity;
import com.miravio.beporsim.model.Answer;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.model.Question;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question page of VoteActivity's pager. The user ticks between the question's min and max
 * answers; an exclusive answer clears the others. "Next" keeps the choice and moves the pager on,
 * to the question an answer's "next" names, or else to the following page.
 */
public class VoteFragment extends Fragment {

    /**
     * The answers chosen in the package being voted, keyed by question sid, each an array of answer
     * sids, and the package's server id. The first question page of a package starts them afresh;
     * VotePointFragment sends them.
     */
    public static JSONObject chosenAnswers = new JSONObject();
    /**
     * Server id of the package whose answers chosenAnswers holds; savePoints marks that package
     * answered.
     */
    public static int chosenPackage;

    private int index;
    private int count;
    private Question question;
    private final List<CheckBox> answerBoxes = new ArrayList<>();
    /**
     * Set while onAnswerChosen changes boxes itself, so the listener ignores those changes.
     */
    private boolean updating = false;
    Typeface typeface;

    public static VoteFragment newInstance(int index, int count, Question question, PackageItem votePackage) {
        // Only page 0 starts a fresh answer set, and later pages add to it. votePackage is read
        // only here, so it may be null for other pages.
        if (index == 0) {
            chosenAnswers = new JSONObject();
            chosenPackage = votePackage.getSid();
        }
        VoteFragment fragment = new VoteFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putInt("count", count);
        args.putParcelable("question", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            index = getArguments().getInt("index");
            count = getArguments().getInt("count");
            question = getArguments().getParcelable("question");
        }
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTV.setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_viewpager_vote_question, container, false);
        TextView number = (TextView) rootView.findViewById(R.id.tvViewpagerVoteQuestionNumber);
        TextView text = (TextView) rootView.findViewById(R.id.tvViewpagerVoteQuestion);
        LinearLayout answersLayout = (LinearLayout) rootView.findViewById(R.id.llViewpagerVoteAnswers);
        Button nextButton = (Button) rootView.findViewById(R.id.btnViewpagerVoteNext);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        number.setTypeface(typeface);
        text.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        // Shown 1-based: index 0 of count 5 reads "1 / 5".
        number.setText((index + 1) + " / " + count);
        text.setText(question.getQuestion());

        List<Answer> answers = question.getAnswerList();
        for (int i = 0; i < answers.size(); i++) {
            // A final copy, so each listener keeps its own box's position.
            final int position = i;
            CheckBox box = new CheckBox(getActivity());
            box.setText(answers.get(i).getAnswer());
            box.setTypeface(typeface);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // Only a newly ticked box is checked against the rules; unticking needs no
                    // check.
                    if (isChecked && !updating) {
                        onAnswerChosen(position);
                    }
                }
            });
            answerBoxes.add(box);
            answersLayout.addView(box);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        return rootView;
    }

    /**
     * An exclusive answer, or any answer of a single-answer question, clears the others; a common
     * answer clears the exclusive ones. Beyond max answers the new one is refused.
     */
    private void onAnswerChosen(int position) {
        List<Answer> answers = question.getAnswerList();
        // With max 1, every answer acts as exclusive.
        boolean alone = answers.get(position).getExclusive() == 1 || question.getMax() == 1;
        updating = true;
        for (int i = 0; i < answerBoxes.size(); i++) {
            // The new box is never cleared. All others are cleared when it stands alone, or else
            // only the exclusive ones.
            if (i != position && (alone || answers.get(i).getExclusive() == 1)) {
                answerBoxes.get(i).setChecked(false);
            }
        }
        // Max 0 or below means no upper limit. The count includes the new tick, so with max 3 the
        // fourth tick is undone.
        if (question.getMax() > 0 && chosen().size() > question.getMax()) {
            // Runs while updating is still true, so undoing this tick does not start
            // onAnswerChosen again.
            answerBoxes.get(position).setChecked(false);
            showToast(getString(R.string.vote_max_answers, question.getMax()));
        }
        updating = false;
    }

    /**
     * Box i stands for answer i because the boxes were built from the same list, so the result
     * keeps display order.
     */
    private List<Answer> chosen() {
        List<Answer> chosen = new ArrayList<>();
        for (int i = 0; i < answerBoxes.size(); i++) {
            if (answerBoxes.get(i).isChecked()) {
                chosen.add(question.getAnswerList().get(i));
            }
        }
        return chosen;
    }

    /**
     * Stores this question's choice, then moves the pager. Nothing is stored or moved while fewer
     * than min answers are ticked.
     */
    private void goNext() {
        List<Answer> chosen = chosen();
        // With min 0 the user may go on with nothing ticked, and an empty array is stored.
        if (chosen.size() < question.getMin()) {
            showToast(getString(R.string.vote_min_answers, question.getMin()));
            return;
        }

        // By default, the following page.
        int nextPage = VoteActivity.votePager.getCurrentItem() + 1;
        JSONArray ids = new JSONArray();
        for (Answer answer : chosen) {
            ids.put(answer.getSid());
            // If several chosen answers name a next, the last one in list order wins. With count
            // 5, a next of 9 is cut to page 6.
            if (answer.getNext() > 0) {
                // Page n shows question n; the page after the last question is the points page.
                nextPage = Math.min(answer.getNext(), count + 1);
            }
        }
        try {
            // Keyed by the question id as text. Pressing Next again on the same page replaces the
            // earlier entry instead of adding one.
            chosenAnswers.put(String.valueOf(question.getId()), ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VoteActivity.votePager.setCurrentItem(nextPage, true);
    }
}
