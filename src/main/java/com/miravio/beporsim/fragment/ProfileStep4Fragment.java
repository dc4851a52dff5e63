/*
 * Shows the last profile step, with a description and a button that starts DashboardActivity as
 * the root of a new task.
 */
package com.miravio.beporsim.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miravio.beporsim.DashboardActivity;
import com.miravio.beporsim.R;

public class ProfileStep4Fragment extends Fragment {
    Typeface typeface;


    public ProfileStep4Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_step4, container, false);
        TextView desc = (TextView) rootView.findViewById(R.id.tvMoreinfoStep4Desc);
        Button nextButton = (Button) rootView.findViewById(R.id.btnProfileStep4Next);

        // The font asset is loaded each time the view is created.
        typeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/BYekan.ttf");
        desc.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every existing activity in the task,
                // so Back from the dashboard does not return to the profile steps.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        return rootView;
    }
}
