package com.miravio.beporsim;

import android.support.v7.app.AppCompatActivity;

public class MoreInfoActivity extends AppCompatActivity {
}
