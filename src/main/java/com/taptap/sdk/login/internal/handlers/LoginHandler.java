/*
 * A login route: canHandle says whether it works for this activity and request, and getFragment
 * gives a new fragment that carries it out.
 */
package com.taptap.sdk.login.internal.handlers;

import android.app.Activity;
import android.app.Fragment;
import com.taptap.sdk.login.internal.bean.LoginRequest;

/** One way to log in: whether it can serve the request here, and the fragment that does. */
public interface LoginHandler {
    boolean canHandle(Activity activity, LoginRequest request);

    Fragment getFragment();
}
