/*
 * Declares an empty activity that inherits all behaviour from Activity.
 */
package com.gs.stickit.activity;

import android.app.Activity;

public class FBImageActivity extends Activity {
}
