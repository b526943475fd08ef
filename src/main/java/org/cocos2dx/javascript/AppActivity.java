package org.cocos2dx.javascript;

import android.app.Activity;

/**
 * The launcher activity, which the game engine (not part of this project) hosts.
 */
public class AppActivity extends Activity {
}
