// Stands in for Apache Cordova's Android framework (stubs/): only what ScopeStorage calls.
// In the real host the answer goes to the app's WebView; here it is kept for whoever called execute.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

    private boolean finished;
    private boolean success;
    private Object message;

    public void success(JSONObject message) {
        finish(true, message);
    }

    public void success(JSONArray message) {
        finish(true, message);
    }

    public void success(String message) {
        finish(true, message);
    }

    public void error(String message) {
        finish(false, message);
    }

    /**
     * A second answer overwrites the first here, unlike Cordova, which logs and ignores any answer
     * after the first.
     */
    private synchronized void finish(boolean success, Object message) {
        this.finished = true;
        this.success = success;
        this.message = message;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean isSuccess() {
        return success;
    }

    public synchronized Object getMessage() {
        return message;
    }
}
