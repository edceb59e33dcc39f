// Stands in for Apache Cordova's Android framework (stubs/): only what ScopeStorage calls.
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    Activity getActivity();

    ExecutorService getThreadPool();
}
