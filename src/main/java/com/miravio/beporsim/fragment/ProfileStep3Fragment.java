/*
 * Builds a list of right-to-left styled checkboxes from a JSON array of name/value objects passed
 * as arguments, and reports the values the user ticked to the hosting activity. newInstance stores
 * the array as text; onCreate parses it into socialNetworks and seeds selections with false for
 * every value; onCreateView then creates one checkbox per parsed entry, whose listener updates
 * selections. submit walks the entries in order and hands the checked values, as JSON array text,
 * to the ProfileStep3Listener obtained in onAttach, or shows a toast when none is checked.
 * onCreate must run before onCreateView, because the view loop reads socialNetworks.
 */
package com.miravio.beporsim.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.miravio.beporsim.model.Setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileStep3Fragment extends Fragment {
    Button nextButton;

    /**
     * Parsed entries in argument order; index i matches the i-th checkbox and the i-th step of the
     * loop in submit.
     */
    List<Setting> socialNetworks;

    /**
     * Maps each entry's value to whether its checkbox is ticked; keys come from onCreate, so two
     * entries with the same value share one flag.
     */
    HashMap<String, Boolean> selections;
    /**
     * Set in onAttach and cleared in onDetach; submit calls it without a null check, so submit
     * only works while the fragment is attached.
     */
    private ProfileStep3Listener listener;
    Typeface typeface;

    public ProfileStep3Fragment() {
        // Required empty public constructor
    }

    /**
     * A Bundle cannot hold a JSONArray, so the array is stored as its JSON text and parsed back in
     * onCreate; each element needs string fields "name" and "value".
     */
    public static ProfileStep3Fragment newInstance(JSONArray socialNetwork) {
        ProfileStep3Fragment fragment = new ProfileStep3Fragment();
        Bundle args = new Bundle();
        args.putString("social_network", socialNetwork.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes a string resource id; the toast's message view gets the same typeface, which
     * onCreateView must have created first.
     */
    private void showToast(int message) {
        Toast toast = Toast.makeText(getActivity(),
                message,
                Toast.LENGTH_LONG);
        TextView toastTV = (TextView) toast.getView().findViewById(android.R.id.message);
        toastTV.setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_step3, container, false);
        TextView desc = (TextView) rootView.findViewById(R.id.tvProfileStep3Desc);
        nextButton = (Button) rootView.findViewById(R.id.btnProfileStep3Next);

        // Created once per view and reused by showToast.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");
        desc.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.llProfileStep3);

        // If onCreate saw no arguments, socialNetworks is still null and this loop throws.
        for (int i = 0; i < this.socialNetworks.size(); i++) {
            CheckBox checkBox = new CheckBox(rootView.getContext());

            // Copied to an effectively final local so the anonymous listener can capture this
            // checkbox's index.
            int finalI = i;
            checkBox.setText(socialNetworks.get(i).getName());
            checkBox.setTypeface(typeface);

            // The direction setters exist only from API 17; older devices keep the default
            // direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                checkBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            checkBox.setTextColor(getResources().getColor(R.color.ColorPrimary));
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen._14sdp));

            Drawable checkboxVote = getResources().getDrawable(R.drawable.checkbox_vote);
            // setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the drawable's
            // own bounds, so they are set here; 60 by 60 is in pixels.
            checkboxVote.setBounds(0, 0, 60, 60);

            checkBox.setCompoundDrawablePadding(20);
            checkBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Hides the platform check glyph, leaving the drawable placed on the right as the only
            // visible indicator.
            checkBox.setButtonDrawable(android.R.color.transparent);
            checkBox.setCompoundDrawables(null, null, checkboxVote, null);
            checkBox.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen._7sdp));

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Keyed by the entry's value, so submit reads each entry's state by value
                    // rather than by position.
                    selections.put(socialNetworks.get(finalI).getValue(), isChecked);
                    Log.d("checkbox", selections.toString());
                }
            });

            linearLayout.addView(checkBox);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileStep3Listener) {
            listener = (ProfileStep3Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ProfileStep3Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                this.selections = new HashMap<>();

                this.socialNetworks = new ArrayList<>();

                // A JSONException in any element stops the loop: entries parsed before it are
                // kept, the rest are skipped, and the error is only printed.
                JSONArray socialNetworks = new JSONArray(getArguments().getString("social_network"));

                for (int i = 0; i < socialNetworks.length(); i++) {
                    JSONObject jsonObject = socialNetworks.getJSONObject(i);
                    Setting setting = new Setting(jsonObject.getString("name"), jsonObject.getString("value"));

                    // Every value starts unchecked, so the unboxing lookup in submit finds a flag
                    // for each parsed entry.
                    this.selections.put(setting.getValue(), false);

                    this.socialNetworks.add(setting);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: entries a, b, c with c and b ticked in that order produce ["b","c"]; output follows
     * the argument order, not the click order.
     */
    public void submit() {
        JSONArray network = new JSONArray();

        for (int i = 0; i < this.selections.size(); i++) {
            if (this.selections.get(this.socialNetworks.get(i).getValue())) {
                network.put(this.socialNetworks.get(i).getValue());
            }
        }

        // With nothing ticked, the toast is shown and the listener is not called.
        if (network.length() == 0) {
            this.showToast(R.string.select_on_atleast);
            return;
        }

        Log.d("passValidData", network.toString());


        listener.onSelectionSubmitted(network.toString());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity, which receives the chosen values as JSON array text.
     */
    public interface ProfileStep3Listener {
        void onSelectionSubmitted(String selections);
    }
}
