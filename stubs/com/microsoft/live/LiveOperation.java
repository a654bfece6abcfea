// Stand-in for the Live SDK's LiveOperation (the SDK is not served): the JSON answer of a finished call.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    private final JSONObject mResult;

    LiveOperation(JSONObject result) {
        mResult = result;
    }

    public JSONObject getResult() {
        return mResult;
    }
}
