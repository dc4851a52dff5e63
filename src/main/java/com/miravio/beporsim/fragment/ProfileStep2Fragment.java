/*
 * Collects the second profile step (education, field category, field, university, job and job
 * field) through single-choice dialogs, then hands the answers to the host activity. Option lists
 * arrive as JSON strings in the fragment arguments. Education is parsed once in onCreate; the
 * field, university, job and job-field lists are parsed again each time their dialog opens. The
 * shown text of each row is the only selection state: each dialog reads it to preselect an item,
 * writes the choice back, and may reset dependent rows. The age and the diplomaSelected flag
 * decide when a row may only hold the single no_one placeholder. The next button checks that no
 * row still shows nothing_selected and then calls the listener.
 */
package com.miravio.beporsim.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.miravio.beporsim.R;
import com.miravio.beporsim.util.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileStep2Fragment extends android.support.v4.app.Fragment {

    /**
     * Set in onAttach from the host context and cleared in onDetach; submitProfile is its only
     * caller, so a submit while detached would have no listener.
     */
    private ProfileStep2Listener listener;

    /**
     * Each row layout is the click target that opens its dialog. The matching Text view shows the
     * current choice and the Desc view is a label that only gets the typeface.
     */
    RelativeLayout educationLayout;
    RelativeLayout superFieldLayout;
    RelativeLayout mainFieldLayout;
    RelativeLayout universityLayout;
    RelativeLayout jobLayout;
    RelativeLayout jobFieldLayout;

    /**
     * The dialogs and submitProfile read these Text views back and compare them with string
     * resources such as nothing_selected, diplom, bikar and no_one, so their text doubles as the
     * form's state.
     */
    TextView educationText;
    TextView educationDesc;
    TextView superFieldText;
    TextView superFieldDesc;
    TextView mainFieldText;
    TextView mainFieldDesc;
    TextView universityText;
    TextView universityDesc;
    TextView jobText;
    TextView jobDesc;
    TextView jobFieldText;
    TextView jobFieldDesc;

    Button nextButton;

    ScrollView scrollView;

    /**
     * Loaded in onCreateView and applied to every row, the button, each dialog's title and
     * content, and each toast.
     */
    private Typeface typeface;

    /**
     * Read from the arguments in onCreate. Below 18 the main field and university dialogs offer
     * only the placeholder; below 16 the job and job field dialogs do too.
     */
    private int age;
    /**
     * educationOptions and superFieldOptions are filled in onCreate. The university, job and job
     * field arrays are rebuilt whenever their dialog opens, and each dialog's callback indexes the
     * array built for it.
     */
    private String[] educationOptions;
    private String[] superFieldOptions;
    private String[] universityOptions;
    private String[] jobOptions;
    private String[] jobFieldOptions;
    /**
     * A one-element array holding the no_one string, used as the whole item list wherever a row is
     * forced to the placeholder.
     */
    private String[] noneOptions;
    /**
     * Set by the education dialog when the choice is diplom or zire_diplom. While true, the super
     * field, main field and university dialogs offer only the placeholder.
     */
    private boolean diplomaSelected = false;

    /**
     * Linear search that returns the first index whose entry equals optionStr, or -1 when options
     * is null or nothing matches. The dialogs pass the result as their initial checked position.
     * For example, a row showing the third education option preselects index 2, and a row showing
     * nothing_selected gives -1.
     */
    private int indexOf(String[] options, String optionStr){
        if(options == null) return -1;
        for(int i=0; i<options.length; i++){
            if(options[i].equals(optionStr)) return i;
        }
        return -1;
    }

    /**
     * The field argument joins the super field and the main field with a hyphen, and the other
     * four arguments are the rows' shown texts.
     */
    public interface ProfileStep2Listener{
        void onStep2Complete(String education, String field, String university, String job, String jobField);
    }

    /**
     * The JSON values are stored as strings so the arguments survive fragment recreation, and the
     * dialogs parse them again when needed. Every argument must be non-null because toString is
     * called on each. fieldsBySuperField is an object whose keys must equal the super_field
     * resource strings, each mapping to that category's list of fields.
     */
    public static ProfileStep2Fragment newInstance(int age, JSONArray educationArray, JSONObject fieldsBySuperField, JSONArray universityArray, JSONArray jobArray, JSONArray jobFieldArray){
        ProfileStep2Fragment fragment = new ProfileStep2Fragment();
        Bundle args = new Bundle();
        args.putInt("age", age);
        args.putString("education_array", educationArray.toString());
        args.putString("field_array", fieldsBySuperField.toString());
        args.putString("university_array", universityArray.toString());
        args.putString("job_array", jobArray.toString());
        args.putString("job_field_array", jobFieldArray.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new array holding every element except the one at pos and leaves the input
     * untouched. A pos outside the range returns a full copy. A failure while copying is only
     * logged, and the copy made so far is returned.
     */
    private JSONArray removeAt(JSONArray jsonArray, int pos){
        JSONArray newJsonArray = new JSONArray();
        try {
            for(int i=0; i<jsonArray.length(); i++){
                if(i == pos) continue;
                newJsonArray.put(jsonArray.get(i));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return newJsonArray;
    }

    // DIALOG METHODS

    /*** Education ***/
    private void showEducationDialog(){
        // Preselects the option matching the current text so reopening the dialog shows the
        // earlier choice.
        int checkedPos = indexOf(educationOptions, educationText.getText().toString());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .items(educationOptions).itemsGravity(DialogUtils.getDialogStyle())
                .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        educationText.setText(educationOptions[position]);
                        // A diploma-level choice fills super field, main field and university with
                        // the placeholder. Any other choice resets those three rows to
                        // nothing_selected, so a switch away from diploma makes the user choose
                        // them again, and submitProfile then blocks until they do.
                        if(educationOptions[position].equals(getString(R.string.diplom)) || educationOptions[position].equals(getString(R.string.zire_diplom))){
                            diplomaSelected = true;
                            superFieldText.setText(noneOptions[0]);
                            mainFieldText.setText(noneOptions[0]);
                            universityText.setText(noneOptions[0]);
                        }else {
                            diplomaSelected = false;
                            superFieldText.setText(getString(R.string.nothing_selected));
                            mainFieldText.setText(getString(R.string.nothing_selected));
                            universityText.setText(getString(R.string.nothing_selected));
                        }
                        return true;
                    }
                });
        builder.typeface(typeface,typeface).show();
    }

    /*** Super Field ***/
    private void showSuperFieldDialog(){
        MaterialDialog.Builder builder;
        // With a diploma-level education the only item is the placeholder, preselected at index 0.
        if (diplomaSelected){
            builder = new MaterialDialog.Builder(getActivity()).items(noneOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            superFieldText.setText(noneOptions[position]);
                            return true;
                        }
                    });
        }else{
            // An earlier placeholder text is not in superFieldOptions, so indexOf yields -1 and
            // nothing is preselected.
            int checkedPos = indexOf(superFieldOptions, superFieldText.getText().toString());
            builder = new MaterialDialog.Builder(getActivity())
                    .items(superFieldOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            superFieldText.setText(superFieldOptions[position]);
                            // The main field list depends on the category, so a new category
                            // clears the main field to nothing_selected.
                            mainFieldText.setText(getString(R.string.nothing_selected));
                            return true;
                        }
                    });
        }
        builder.typeface(typeface,typeface).show();
    }

    /*** Main Field ***/
    private void showMainFieldDialog(){
        Log.d("showMainFieldDialog", "STARTED");
        MaterialDialog.Builder builder;
        // Diploma education or an age under 18 allows only the placeholder. For example, age 17
        // with a bachelor's choice still gets the placeholder list here.
        if(diplomaSelected || age < 18){
            Log.d("showMainFieldDialog", "UNDER 18");
            builder = new MaterialDialog.Builder(getContext()).items(noneOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            mainFieldText.setText(noneOptions[position]);
                            return true;
                        }
                    });
        }else if(superFieldText.getText().toString().equals(getString(R.string.nothing_selected))){
            Log.d("showMainFieldDialog", "SUPER FIELD NOT SELECTED");
            showToastResource(R.string.superfield_not_selected);
            return;
        }else{
            // The chain matches the category text against superFieldOptions entries 0 to 3, and
            // any other text falls to entry 4, so the resource array needs at least five entries.
            // The matching entry is also the key read from the field_array object.
            String[] options = null;
            if(superFieldText.getText().toString().equals(superFieldOptions[0])){
                Log.d("showMainFieldDialog", "RIAZI");
                try{
                    // field_array is parsed again on every call, so only the arguments hold the
                    // lists and nothing is cached.
                    JSONArray jsonArray = new JSONObject(getArguments().getString("field_array")).getJSONArray(superFieldOptions[0]);
                    options = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        options[i] = jsonArray.getString(i);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    // A parse failure shows a toast, closes the host activity and returns before
                    // the dialog below is built.
                    getActivity().finish();
                    return;
                }
            } else if (superFieldText.getText().toString().equals(superFieldOptions[1])){
                Log.d("showMainFieldDialog", "TAJROBI");
                try{
                    JSONArray jsonArray = new JSONObject(getArguments().getString("field_array")).getJSONArray(superFieldOptions[1]);
                    options = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        options[i] = jsonArray.getString(i);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    getActivity().finish();
                    return;
                }
            } else if (superFieldText.getText().toString().equals(superFieldOptions[2])){
                Log.d("showMainFieldDialog", "ENSANI");
                try{
                    JSONArray jsonArray = new JSONObject(getArguments().getString("field_array")).getJSONArray(superFieldOptions[2]);
                    options = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        options[i] = jsonArray.getString(i);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    getActivity().finish();
                    return;
                }
            } else if (superFieldText.getText().toString().equals(superFieldOptions[3])){
                Log.d("showMainFieldDialog", "ZABAN");
                try{
                    JSONArray jsonArray = new JSONObject(getArguments().getString("field_array")).getJSONArray(superFieldOptions[3]);
                    options = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        options[i] = jsonArray.getString(i);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    getActivity().finish();
                    return;
                }
            }else{
                Log.d("showMainFieldDialog", "HONAR");
                try{
                    JSONArray jsonArray = new JSONObject(getArguments().getString("field_array")).getJSONArray(superFieldOptions[4]);
                    options = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        options[i] = jsonArray.getString(i);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    getActivity().finish();
                    return;
                }
            }

            // options is non-null here because every branch above either fills it or returns.
            int checkedPos = indexOf(options, mainFieldText.getText().toString());
            builder = new MaterialDialog.Builder(getActivity())
                    .items(options).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            // Uses the clicked text directly, while the other dialogs index their
                            // option array instead.
                            mainFieldText.setText(text);
                            return true;
                        }
                    });
        }
        builder.typeface(typeface,typeface).show();
    }

    /*** University ***/
    private void showUniversityDialog(){
        // Uses the same gating as the main field: diploma education or an age under 18 gets only
        // the placeholder.
        if(diplomaSelected || age < 18){
            new MaterialDialog.Builder(getActivity()).items(noneOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            universityText.setText(noneOptions[position]);
                            return false;
                        }
                    }).typeface(typeface,typeface).show();
        }else{
            try{
                JSONArray jsonArray = new JSONArray(getArguments().getString("university_array"));
                // Drops entries equal to the no_one string, so an adult with a degree cannot
                // choose the placeholder as a university.
                for (int i=0; i<jsonArray.length(); i++){
                    if(jsonArray.getString(i).equals(getString(R.string.no_one))){
                        jsonArray = removeAt(jsonArray, i);
                    }
                }
                // The filtered list is copied into universityOptions, which the callback below
                // indexes by position.
                universityOptions = new String[jsonArray.length()];
                for (int i=0; i<universityOptions.length; i++){
                    universityOptions[i] = jsonArray.getString(i);
                }
                int checkedPos = indexOf(universityOptions, universityText.getText().toString());
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .items(universityOptions).itemsGravity(DialogUtils.getDialogStyle())
                        .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                universityText.setText(universityOptions[position]);
                                return true;
                            }
                        });
                builder.typeface(typeface,typeface).show();
            }catch (JSONException e){
                e.printStackTrace();
                showToastResource(R.string.try_again);
                getActivity().finish();
            }
        }
    }

    /*** Job ***/
    private void showJobDialog(){
        // Under 16 the job row is limited to the placeholder.
        if (age < 16){
            new MaterialDialog.Builder(getActivity()).items(noneOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            jobText.setText(noneOptions[position]);
                            return false;
                        }
                    }).typeface(typeface,typeface).show();
        }else{
            try {
                JSONArray jsonArray = new JSONArray(getArguments().getString("job_array"));
                // Rebuilt from job_array each time, so the callback's position always refers to
                // this list.
                jobOptions = new String[jsonArray.length()];
                for(int i=0; i<jsonArray.length(); i++){
                    jobOptions[i] = jsonArray.getString(i);
                }
                int checkedPos = indexOf(jobOptions, jobText.getText().toString());
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                        .items(jobOptions).itemsGravity(DialogUtils.getDialogStyle())
                        .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                jobText.setText(jobOptions[position]);
                                // Choosing bikar or no_one as the job fills the job field with the
                                // placeholder, since no job field applies. Any other job resets
                                // the job field to nothing_selected so it must be chosen again.
                                if (jobOptions[position].equals(getString(R.string.bikar)) || jobOptions[position].equals(getString(R.string.no_one))){
                                    jobFieldText.setText(noneOptions[0]);
                                }else{
                                    jobFieldText.setText(getString(R.string.nothing_selected));
                                }
                                return true;
                            }
                        });
                builder.typeface(typeface,typeface).show();
            }catch (JSONException e){
                e.printStackTrace();
                showToastResource(R.string.try_again);
                getActivity().finish();
            }
        }
    }

    /*** JobFields ***/
    private void showJobFieldDialog(){
        // A real job field list is offered only at age 16 or over and when the job is neither
        // bikar nor no_one. Otherwise the placeholder dialog in the else branch is shown.
        if(age >= 16 && !jobText.getText().toString().equals(getString(R.string.bikar)) && !jobText.getText().toString().equals(getString(R.string.no_one))) {
            // A job still at nothing_selected only gets a toast, because the job must be chosen
            // first.
            if (jobText.getText().toString().equals(getString(R.string.nothing_selected))){
                showToastResource(R.string.job_not_selected);
            }else{
                try {
                    // Parsed again from the arguments on each open, like the job list.
                    JSONArray jsonArray = new JSONArray(getArguments().getString("job_field_array"));
                    jobFieldOptions = new String[jsonArray.length()];
                    for(int i=0; i<jsonArray.length(); i++){
                        jobFieldOptions[i] = jsonArray.getString(i);
                    }
                    int checkedPos = indexOf(jobFieldOptions, jobFieldText.getText().toString());
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                            .items(jobFieldOptions).itemsGravity(DialogUtils.getDialogStyle())
                            .itemsCallbackSingleChoice(checkedPos, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    jobFieldText.setText(jobFieldOptions[position]);
                                    return true;
                                }
                            });
                    builder.typeface(typeface,typeface).show();
                }catch (JSONException e){
                    e.printStackTrace();
                    showToastResource(R.string.try_again);
                    getActivity().finish();
                }
            }
        } else {
            // This placeholder dialog covers under-16 users and jobs of bikar or no_one.
            new MaterialDialog.Builder(getActivity()).items(noneOptions).itemsGravity(DialogUtils.getDialogStyle())
                    .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            jobFieldText.setText(noneOptions[position]);
                            return false;
                        }
                    }).typeface(typeface,typeface).show();
        }
    }

    // OTHER METHODS

    private void scrollToBottom(){
        // Posting queues the scroll on the view's message queue, so it runs after the work already
        // pending there.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * The checks run in row order and stop at the first row still showing nothing_selected, so
     * only one toast appears per tap. Placeholder texts pass these checks, which is how forced
     * rows count as answered. For the job and job field rows the view also scrolls to the bottom.
     */
    private void submitProfile(){
        String NOTHING_SELECTED = getString(R.string.nothing_selected);
        if(educationText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.education_not_selected);
        }else if(superFieldText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.superfield_not_selected);
        }else if(mainFieldText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.field_not_selected);
        }else if(universityText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.university_not_selected);
        }else if(jobText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.job_not_selected);
            scrollToBottom();
        }else if(jobFieldText.getText().toString().equals(NOTHING_SELECTED)){
            showToastResource(R.string.jobfield_not_selected);
            scrollToBottom();
        } else {
            // The field argument is the super field and main field joined by a hyphen. For
            // example, category A with field B sends A-B, and two placeholders send no_one-no_one.
            listener.onStep2Complete(educationText.getText().toString(), superFieldText.getText().toString()+"-"+mainFieldText.getText().toString(), universityText.getText().toString(), jobText.getText().toString(), jobFieldText.getText().toString());
        }
    }

    /**
     * Makes a long toast from a string resource and sets the custom typeface on the toast's
     * standard message view, found by android.R.id.message, before showing it.
     */
    private void showToastResource(int messageResId){
        Toast toast = Toast.makeText(getContext(),messageResId, Toast.LENGTH_LONG);
        TextView toastMessage = (TextView) toast.getView().findViewById(android.R.id.message);
        toastMessage.setTypeface(typeface);
        toast.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout without attaching it to the container, then looks up every row,
        // label, the button and the scroll view.
        View view = inflater.inflate(R.layout.fragment_profile_step2, container, false);

        educationLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2Education);
        educationText = (TextView) view.findViewById(R.id.tvProfileStep2Education);
        educationDesc = (TextView) view.findViewById(R.id.tvProfileStep2EducationDesc);

        superFieldLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2SuperField);
        superFieldText = (TextView) view.findViewById(R.id.tvProfileStep2SuperField);
        superFieldDesc = (TextView) view.findViewById(R.id.tvProfileStep2SuperFieldDesc);

        mainFieldLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2MainField);
        mainFieldText = (TextView) view.findViewById(R.id.tvProfileStep2MainField);
        mainFieldDesc = (TextView) view.findViewById(R.id.tvProfileStep2MainFieldDesc);

        universityLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2University);
        universityText = (TextView) view.findViewById(R.id.tvProfileStep2University);
        universityDesc = (TextView) view.findViewById(R.id.tvProfileStep2UniversityDesc);

        jobLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2Job);
        jobText = (TextView) view.findViewById(R.id.tvProfileStep2Job);
        jobDesc = (TextView) view.findViewById(R.id.tvProfileStep2JobDesc);

        jobFieldLayout = (RelativeLayout) view.findViewById(R.id.rlProfileStep2JobField);
        jobFieldText = (TextView) view.findViewById(R.id.tvProfileStep2JobField);
        jobFieldDesc = (TextView) view.findViewById(R.id.tvProfileStep2JobFieldDesc);

        nextButton = (Button) view.findViewById(R.id.btnProfileStep2Next);

        scrollView = (ScrollView) view.findViewById(R.id.svProfileStep2);

        // The font asset is loaded on each view creation and shared by all views, dialogs and
        // toasts below.
        typeface = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/BYekan.ttf");

        educationText.setTypeface(typeface);
        educationDesc.setTypeface(typeface);
        superFieldText.setTypeface(typeface);
        superFieldDesc.setTypeface(typeface);
        mainFieldText.setTypeface(typeface);
        mainFieldDesc.setTypeface(typeface);
        universityText.setTypeface(typeface);
        universityDesc.setTypeface(typeface);
        jobText.setTypeface(typeface);
        jobDesc.setTypeface(typeface);
        jobFieldText.setTypeface(typeface);
        jobFieldDesc.setTypeface(typeface);
        nextButton.setTypeface(typeface);

        // Each row opens its own dialog, and the dependent rows apply their own gating when
        // opened, so the rows can be tapped in any order.
        educationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEducationDialog();
            }
        });
        superFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSuperFieldDialog();
            }
        });
        mainFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainFieldDialog();
            }
        });
        universityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUniversityDialog();
            }
        });
        jobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJobDialog();
            }
        });
        jobFieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJobFieldDialog();
            }
        });
        // The next button only validates and forwards the rows; it does not save or parse anything
        // itself.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface; any other host fails at attach
        // time with a RuntimeException.
        if(context instanceof ProfileStep2Listener){
            listener = (ProfileStep2Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement ProfileStep2Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments nothing is read: age stays 0 and the option arrays stay null. indexOf
        // tolerates the null arrays.
        if (getArguments() != null){
            age = getArguments().getInt("age");
            try {
                // Education options are parsed once here and are not reparsed when the dialog
                // opens, unlike the other lists.
                JSONArray jsonArray = new JSONArray(getArguments().getString("education_array"));
                educationOptions = new String[jsonArray.length()];
                for (int i=0; i<jsonArray.length(); i++){
                    educationOptions[i] = jsonArray.getString(i);
                }
            }catch (JSONException e){
                e.printStackTrace();
                showToastResource(R.string.try_again);
                getActivity().finish();
            }
            // The order of this resource array matters: showMainFieldDialog reads entries 0 to 4
            // and uses each one as a key into the field object.
            superFieldOptions = getResources().getStringArray(R.array.super_field);
            noneOptions = new String[] {getString(R.string.no_one)};
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment does not keep a reference to the activity.
        listener = null;
    }

}
