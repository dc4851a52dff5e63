/*
 * Keeps every subclass screen in English. forceEnglishLocale runs after the superclass call in
 * onCreate, onResume and onConfigurationChanged. Whenever the current language is not English, it
 * sets en-US as the default locale and pushes it into the base context's resource configuration.
 */
package com.miravio.beporsim;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public abstract class LocalizedActivity extends AppCompatActivity {

    private Context activity;

    void forceEnglishLocale() {

        Configuration config              = getResources().getConfiguration();
        String        language            = config.locale.getLanguage();
        Locale        englishLocale       = new Locale("en", "us");

        // Only the language is compared, so any English variant such as en-GB keeps its own
        // locale. A French device, for example, is switched to en-US; the Locale constructor
        // upper-cases the "us" country code.
        if (language.equalsIgnoreCase("en"))
            return;

        Locale.setDefault(englishLocale);
        Configuration configuration = new Configuration();
        configuration.locale = englishLocale;
        getBaseContext().getResources().updateConfiguration(configuration,
                                                            getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);
        forceEnglishLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        forceEnglishLocale();
        activity = this;
    }

    @Override
    protected void onResume() {

        super.onResume();
        forceEnglishLocale();
    }
}
