package com.torrator.whatsalarm.utils;

import android.support.v7.app.ActionBarActivity;

/**
 * The base of the app's activities: an ActionBarActivity, so that every screen has the compat
 * action bar and the support action mode.
 */
public class BaseActivity extends ActionBarActivity {
}
