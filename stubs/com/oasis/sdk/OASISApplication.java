/*
 * Stand-in for the OASIS game SDK's application class (sign-in, billing), which is not
 * rebuilt here: a plain Application, so that DragonApplication can run.
 */
package com.oasis.sdk;

import android.app.Application;

public class OASISApplication extends Application {
}
