/*
 * An empty AppCompatActivity subclass that inherits all behavior unchanged.
 */
package com.jaldavel.android;

import android.support.v7.app.AppCompatActivity;

public class AmActionBarActivity extends AppCompatActivity {
}
