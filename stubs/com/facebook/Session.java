// Stand-in for the Facebook SDK 3 Session (Facebook sign-in is a sign-in service that is not
// rebuilt here): no session is ever opened, so there is no active session.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class Session {

    public static final class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }
    }

    private final List<String> mPermissions = new ArrayList<String>();

    private Session() {
    }

    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    /** With no sign-in service there is nobody to grant the permissions: they stay as they are. */
    public void requestNewReadPermissions(NewPermissionsRequest request) {
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
    }
}
