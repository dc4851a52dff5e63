/*
 * Shows one survey package's description page inside VoteActivity's pager: cover image, business
 * badge, title, points, question count, time estimate, description text, and optional video or
 * image media. newInstance passes the package and question count as arguments, onCreate reads them
 * back, and onCreateView binds them and sets up the media. The button moves votePager forward one
 * page only when there is no media or mediaLoaded is true, which the video's end listener or a
 * successful image load sets; a package with an answer limit of 1 gets a disabled button. The
 * lifecycle methods pause the video player and release it along with the view.
 */
package com.miravio.beporsim.fragment;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ablanco.zoomy.Zoomy;
import com.miravio.beporsim.R;
import com.miravio.beporsim.VoteActivity;
import com.miravio.beporsim.model.PackageItem;
import com.miravio.beporsim.g.VideoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class VoteDescriptionFragment extends Fragment {
    ProgressDialog progressDialog;

    CircularProgressBar progressBar;

    FrameLayout mediaFrame;

    ImageView imageView;

    Button voteButton;

    private PackageItem vote;

    VideoPlayer videoPlayer;

    Typeface typeface;

    /**
     * Question count shown on the page, read from the arguments.
     */
    private int count;

    /**
     * Gate for the vote button; set only when the video ends or the media image finishes loading.
     */
    boolean mediaLoaded = false;

    public VoteDescriptionFragment() {
        // Required empty public constructor
    }

    /**
     * The package travels as a Parcelable; count is only displayed.
     */
    public static VoteDescriptionFragment newInstance(PackageItem vote, int count) {
        VoteDescriptionFragment fragment = new VoteDescriptionFragment();
        Bundle args = new Bundle();
        args.putParcelable("package", vote);
        args.putInt("count", count);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes text rather than a resource id, and builds the toast with the application context.
     */
    private void showToast(String message) {
        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                message,
                Toast.LENGTH_LONG);
        TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTV.setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_viewpager_vote_description, container, false);
        ImageView cover = (ImageView) rootView.findViewById(R.id.ivViewpagerVoteCover);
        ImageView iconBusiness = (ImageView) rootView.findViewById(R.id.ivViewPagerVoteIconBusiness);
        TextView title = (TextView) rootView.findViewById(R.id.tvViewpagerVoteTitle);
        TextView questions = (TextView) rootView.findViewById(R.id.tvViewpagerVoteQuestions);
        TextView point = (TextView) rootView.findViewById(R.id.tvViewpagerVotePoint);
        TextView estimate = (TextView) rootView.findViewById(R.id.tvViewpagerVoteTimer);
        TextView about = (TextView) rootView.findViewById(R.id.tvViewpagerVoteDesc);
        mediaFrame = (FrameLayout) rootView.findViewById(R.id.clViewpagerVoteMediaFrame);
        PlayerView playerView = (PlayerView) rootView.findViewById(R.id.playerViewPagerVoteVideo);
        imageView = (ImageView) rootView.findViewById(R.id.ivViewPagerVoteImage);
        voteButton = (Button) rootView.findViewById(R.id.btnViewpagerVote);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.cpViewPagerVoteCover);

        progressDialog = new ProgressDialog(getActivity());

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        title.setTypeface(typeface);
        about.setTypeface(typeface);
        questions.setTypeface(typeface);
        point.setTypeface(typeface);
        estimate.setTypeface(typeface);
        voteButton.setTypeface(typeface);

        // The default preferences flag "preferenceSSL" switches the cover scheme to https; when
        // absent it stays http.
        String imageProtocol = "http";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (preferences.getBoolean("preferenceSSL", false)) {
            imageProtocol = "https";
        }

        // The text "null" marks a package without a cover; the spinner is hidden on success, on
        // error and when there is no cover.
        if (!vote.getImage().equals("null")) {
            Picasso.with(this.getActivity())
                    .load(imageProtocol + "://survey-app.example/assets/images/" + vote.getImage())
                    .placeholder(R.drawable.image_place_holder)
                    .into(cover, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // Business "1" shows the badge; any other value hides it but keeps its space.
        if (vote.getBusiness().equals("1")) {
            iconBusiness.setVisibility(View.VISIBLE);
        } else {
            iconBusiness.setVisibility(View.INVISIBLE);
        }

        title.setText(this.getString(R.string._package) + " " + vote.getName());
        point.setText(vote.getPoint() + " " + this.getString(R.string.point));
        questions.setText(count + " " + this.getString(R.string.vote_title_question));
        estimate.setText(vote.getEstimate());
        about.setText(vote.getAbout());
        voteButton.setText(R.string.vote_start);

        Log.d("VoteDescriptionFragment", "media = " + vote.getMedia());

        // All media views start hidden; only the branch matching the media type shows its frame.
        mediaFrame.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        if (vote.getMediaType().equals("video")) {
            mediaFrame.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.VISIBLE);
            voteButton.setText(R.string.vote_watch_video);

            // The button asks the user to watch the video until the end listener restores the
            // start label and sets mediaLoaded.
            videoPlayer = new VideoPlayer(getActivity(),
                    Uri.parse(vote.getMedia()),
                    playerView, new VideoPlayer.PlaybackEndedListener() {
                @Override
                public void onPlaybackEnded() {
                    voteButton.setText(R.string.vote_start);
                    mediaLoaded = true;
                }
            });

        } else if (vote.getMediaType().equals("image")) {
            mediaFrame.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            voteButton.setText(R.string.vote_see_picture);

            // The media value is loaded as a complete address, while the cover is built from a
            // file name; a failed load leaves mediaLoaded false, so the button does nothing.
            Picasso.with(this.getActivity())
                    .load(vote.getMedia())
                    .placeholder(R.drawable.image_place_holder)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            voteButton.setText(R.string.vote_start);
                            mediaLoaded = true;

                            // Zoom is attached only after the image has loaded, and only on API 16
                            // and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                new Zoomy.Builder(getActivity())
                                        .target(imageView)
                                        .register();
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // An answer limit of 1 disables the button from the start.
        if (vote.getAnswerLimit() == 1) {
            voteButton.setEnabled(false);
        }

        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: media type "image" with media "a.jpg" not yet loaded, so the click is
                // ignored; with empty or "null" media the click proceeds at once.
                if (TextUtils.isEmpty(vote.getMedia()) || vote.getMedia().equals("null") || mediaLoaded) {
                    if (vote.getAnswerLimit() == 1) {
                        showToast(vote.getAnswerLimitMsg());
                    } else {
                        // Moves VoteActivity's shared static pager one page forward with smooth
                        // scrolling.
                        VoteActivity.votePager.setCurrentItem(VoteActivity.votePager.getCurrentItem() + 1, true);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, vote stays null and onCreateView throws on its first use.
            vote = getArguments().getParcelable("package");
            count = getArguments().getInt("count");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoPlayer != null) {
            videoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            // Only paused here, so it plays again after onResume; it is released with its view.
            videoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoPlayer != null) {
            // Released when the view goes; a later onCreateView builds a new player for the new
            // view.
            videoPlayer.release();
        }
    }
}
