package com.drabenia.eqall.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of MainActivity and so of the app's main screens.
 */
public class BaseActivity extends AppCompatActivity {
}
