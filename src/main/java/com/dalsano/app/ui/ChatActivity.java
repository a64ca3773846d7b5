package com.dalsano.app.ui;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

// SKELETON: the conversation screen (issue 7) replaces this.
public class ChatActivity extends AppCompatActivity {
    public static HashMap<String, Bitmap> bitmapAvataFriend;
}
