package com.drabenia.eqall.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen of the app; MainActivity builds on what AppCompatActivity gives.
 */
public class BaseActivity extends AppCompatActivity {
}
