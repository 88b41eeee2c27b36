package com.example.Study;

import android.app.Activity;

/**
 * The base of the app's screens; each draws its own title bar (the theme has none).
 */
public class BaseActivity extends Activity {
}
