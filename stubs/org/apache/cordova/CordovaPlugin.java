// Stands in for Apache Cordova's Android framework (stubs/): only what ScopeStorage calls.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    // Set by the host before it hands the plug-in any action
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
