/*
 * Displays a match's description as right-to-left HTML in a WebView. newInstance stores the match
 * in the arguments bundle, onCreate reads it back, and onCreateView wraps its description between
 * a fixed head and foot. The head sets the font from app assets and scales images to the page
 * width. Links tapped in the page open through CustomTabHelper instead of inside the WebView.
 */
package com.miravio.beporsim.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miravio.beporsim.R;
import com.miravio.beporsim.model.MatchItem;
import com.miravio.beporsim.g.CustomTabHelper;

public class MatchDescriptionFragment extends Fragment {

    private static final String ARG_MATCH = "bmatch";

    Typeface typeface;
    WebView webView;
    private MatchItem match;

    public MatchDescriptionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory rather than the bare constructor: onCreateView reads match, which is set
     * only from these arguments.
     */
    public static MatchDescriptionFragment newInstance(MatchItem match) {
        MatchDescriptionFragment fragment = new MatchDescriptionFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_MATCH, match);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_match_description, container, false);
        webView = (WebView) rootView.findViewById(R.id.wvMatchDesc);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BYekan.ttf");


        String head = "<!DOCTYPE HTML PUBLIC \\\"-//W3C//DTD HTML 4.01//EN\\\" \\\"http://www.w3.org/TR/html4/strict.dtd\\\">\n" +
                "<html xmlns=\\\"http://www.w3.org/1999/xhtml\\\" dir=\\\"rtl\\\" lang=\\\"en\\\">\n" +
                "<head profile=\\\"http://gmpg.org/xfn/11\\\">\n" +
                "    <meta http-equiv=\\\"content-type\\\" content=\\\"text/html; charset=UTF-8\\\" />\n" +
                "    <style>\n" +
                "        @font-face {\n" +
                "        font-family: 'webyekan';\n" +
                "        src: url('file:///android_asset/fonts/BYekan.ttf') format('truetype');\n" +
                "        }\n" +
                "        body {line-height: 25px; direction:rtl; background:#ffffff; padding:15px; text-align:right; font-family:webyekan;\n" +
                "        font-size:16px; color:#36485b; }\n" +
                "        img{display:block;margin:10px auto; height: auto; max-width: 100%;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>";
        // The description is inserted as raw HTML between head and foot, so its markup is rendered
        // rather than escaped.
        String body = match.getDescription();
        String foot = "</body>\n" +
                "</html>";
        String data = head + body + foot;

        webView.getSettings().setDomStorageEnabled(true);
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from navigating, so the description page stays
                // loaded while the link opens through CustomTabHelper.
                CustomTabHelper.openUrl(getActivity(), url);
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, match stays null and onCreateView has no description to read.
        if (getArguments() != null) {
            match = getArguments().getParcelable(ARG_MATCH);
        }
    }
}
