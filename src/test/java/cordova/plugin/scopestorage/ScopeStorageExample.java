/*
 * Runs one ScopeStorage action outside a device, under Robolectric, and prints how the callback
 * ended. load builds the plug-in with a resumed Activity and whatever executor the caller gives
 * it. run mounts external storage, reads the action and argument array from system properties, and
 * passes them to execute. Because run passes a direct executor service, any task the plug-in
 * submits to the thread pool runs on the calling thread before execute returns, so the callback
 * can be read straight after. ScopeStorageTest reuses load for its fixture.
 */
package cordova.plugin.scopestorage;

import android.app.Activity;
import android.os.Environment;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: hands ScopeStorage one action, as Cordova does, and prints its answer.
 * mvn -q test -Dtest=ScopeStorageExample -Daction=ACTION -Dargs='JSON array'
 */
@RunWith(ScopeStorageTestRunner.class)
public class ScopeStorageExample {

    /** Builds the plug-in as the host does: an Activity and the host's thread pool. */
    static ScopeStorage load(ExecutorService threadPool) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScopeStorage plugin = new ScopeStorage();
        // Only the two methods the stub interface declares are given, and every call to
        // getThreadPool returns the same pool, so all actions share it.
        plugin.cordova = new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public ExecutorService getThreadPool() {
                return threadPool;
            }
        };
        return plugin;
    }

    @Test
    public void run() throws Exception {
        // A phone has its external storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without -Daction, getInfo runs; without -Dargs, the action gets an empty argument array.
        String action = System.getProperty("action", "getInfo");
        CallbackContext callback = new CallbackContext();
        boolean known = load(MoreExecutors.newDirectExecutorService()).execute(action, new JSONArray(System.getProperty("args", "[]")), callback);
        if (!known) {
            System.out.println("unknown action: " + action);
        } else if (!callback.isFinished()) {
            System.out.println("no answer came");
        } else {
            System.out.println((callback.isSuccess() ? "success: " : "error: ") + callback.getMessage());
        }
    }
}
