/*
 * Landing screen for a signed-out user. Its two buttons open SignupActivity and LoginActivity. On
 * every creation it records a logged-out state in setting row 18 and clears the "isGoogleSigned"
 * preference. On Android 4.4 only, it tints the status and navigation bars.
 */
package com.miravio.beporsim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miravio.beporsim.database.DatabaseHelper;
import com.miravio.beporsim.model.Setting;

public class WelcomeActivity extends Activity {

    /**
     * Colours both system bars with ColorPrimaryDark through SystemBarTintManager; onCreate calls
     * it only on API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void applyTranslucentStatusBar() {
        com.readystatesoftware.systembartint.SystemBarTintManager mSystemBarTintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        mSystemBarTintManager.setStatusBarTintEnabled(true);
        mSystemBarTintManager.setNavigationBarTintEnabled(true);
        mSystemBarTintManager.setStatusBarTintResource(R.color.ColorPrimaryDark);
        mSystemBarTintManager.setNavigationBarTintResource(R.color.ColorPrimaryDark);
    }

    /**
     * Inserts or updates setting row 18. The stored value is the text form of the boolean, so
     * false is saved as "false".
     */
    private void saveLoginState(boolean state) {

        DatabaseHelper db         = new DatabaseHelper(this);
        Setting        isLoggedIn = db.getSettingById(18);

        if (isLoggedIn == null) {

            db.addSetting(new Setting(18, "login", String.valueOf(state)));

        } else {

            isLoggedIn.setValue(String.valueOf(state));
            db.updateSetting(isLoggedIn);
        }
    }

    /**
     * Uses the same "beporsim" preferences file as the "isUserSigned" flag written by
     * VoteActivity.
     */
    private void saveGoogleSignedState(boolean state) {

        SharedPreferences         prefs  = getSharedPreferences("beporsim", MODE_PRIVATE);
        SharedPreferences.Editor  editor = prefs.edit();

        editor.putBoolean("isGoogleSigned", state);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // An exact match, so devices above API 19 skip the tinting.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {

            applyTranslucentStatusBar();
        }

        final TextView    welcomeLogo  = (TextView) findViewById(R.id.tvWelcomLogo);
        final Button      joinUs       = (Button) findViewById(R.id.btnWelcomeJoin);
        final Button      signIn       = (Button) findViewById(R.id.btnWelcomeSignIn);
        final Typeface    tfLogo       = Typeface.createFromAsset(getAssets(), "fonts/Mj_Baseet.ttf");
        final Typeface    tfRegular    = Typeface.createFromAsset(getAssets(), "fonts/BYekan.ttf");

        welcomeLogo.setTypeface(tfLogo);
        joinUs.setTypeface(tfRegular);
        signIn.setTypeface(tfRegular);

        // This screen is not finished when either button opens the next one, so Back from signup
        // or login returns here.
        joinUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(WelcomeActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        signIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // Runs on every creation, including recreation after a configuration change, so arriving
        // here resets both sign-in markers.
        saveLoginState(false);
        saveGoogleSignedState(false);
    }
}
