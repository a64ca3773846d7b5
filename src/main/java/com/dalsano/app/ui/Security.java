package com.dalsano.app.ui;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: replaced by its screen's issue.
public class Security extends AppCompatActivity {
}
