package com.miravio.beporsim;

import android.support.v7.app.AppCompatActivity;

public class MatchActivity extends AppCompatActivity {

    public static final String EXTRA_MATCH_ID = "matchId";
}
