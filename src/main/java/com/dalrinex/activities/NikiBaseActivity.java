/*
 * Common AppCompatActivity base that the module's screens extend; adds nothing.
 */
package com.dalrinex.activities;

import android.support.v7.app.AppCompatActivity;

public class NikiBaseActivity extends AppCompatActivity {
}
