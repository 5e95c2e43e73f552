// Stand-in for Parse's Facebook utilities (Facebook sign-in is a sign-in service that is not
// rebuilt here): no account is ever linked and no Facebook session is ever open; a link attempt
// tells the user that sign-in is refused, as the sign-in dialog would, and fails on the main
// thread with a ParseException.
package com.parse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.Session;

public final class ParseFacebookUtils {

    private static final String REFUSAL = "Facebook sign-in is not available here";

    private ParseFacebookUtils() {
    }

    public static boolean isLinked(ParseUser user) {
        return false;
    }

    public static void link(ParseUser user, final Activity activity, final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, REFUSAL, Toast.LENGTH_LONG).show();
                if (callback != null) {
                    callback.done(new ParseException(ParseException.OTHER_CAUSE, REFUSAL));
                }
            }
        });
    }

    public static Session getSession() {
        return null;
    }
}
