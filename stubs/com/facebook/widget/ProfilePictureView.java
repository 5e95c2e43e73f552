// Stand-in for the Facebook SDK 3 ProfilePictureView (Facebook sign-in is a sign-in service that
// is not rebuilt here): no picture is fetched; the view shows a plain solid placeholder, blue for
// a profile id and grey for none.
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProfileId(null);
    }

    public void setProfileId(String profileId) {
        boolean hasId = profileId != null && profileId.trim().length() > 0;
        setBackgroundColor(hasId ? Color.rgb(0x3B, 0x59, 0x98) : Color.rgb(0xBD, 0xBD, 0xBD));
    }
}
