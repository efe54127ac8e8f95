/*
 * An empty Activity subclass that adds no behaviour of its own.
 */
package com.pelrora.videoplayer.ALPHA_activity;

import android.app.Activity;

public class ALPHA_HomeActivity extends Activity {
}
