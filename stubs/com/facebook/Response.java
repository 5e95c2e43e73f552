// Stand-in for the Facebook SDK 3 Response (Facebook sign-in is a sign-in service that is not
// rebuilt here): the answer to a request, with the data it returned, if any.
package com.facebook;

import com.facebook.model.GraphObject;

public final class Response {

    private final GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }
}
