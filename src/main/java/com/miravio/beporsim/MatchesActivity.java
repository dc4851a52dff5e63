package com.miravio.beporsim;

import android.support.v7.app.AppCompatActivity;

public class MatchesActivity extends AppCompatActivity {
}
