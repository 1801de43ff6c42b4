/*
 * An activity that adds nothing to Activity.
 */
package com.normezo.tripto.activity;

import android.app.Activity;

public class Dummy extends Activity {
}
