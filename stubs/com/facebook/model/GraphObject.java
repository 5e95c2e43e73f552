// Stand-in for the Facebook SDK 3 GraphObject (Facebook sign-in is a sign-in service that is not
// rebuilt here): data returned by a request, read by property name.
package com.facebook.model;

public interface GraphObject {
    Object getProperty(String propertyName);
}
