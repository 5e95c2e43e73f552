// Stand-in for the Facebook SDK 3 GraphUser (Facebook sign-in is a sign-in service that is not
// rebuilt here): the signed-in user's profile.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getFirstName();
}
