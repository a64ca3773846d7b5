package com.dalsano.app;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: the home screen (issue 6) replaces this.
public class MainActivity extends AppCompatActivity {
    public static Context context;
}
