/*
 * Drives ScopeStorage's actions end to end under Robolectric and checks the exact answers left in
 * the stub CallbackContext. Each test gets a fresh plug-in from ScopeStorageExample.load with a
 * direct executor, so answers are in place as soon as execute returns. Actions go through run,
 * which packs the arguments into a JSONArray the way the host does. Files live in a folder under
 * the Activity's files directory that no test creates beforehand. One test swaps in a blocked
 * single-thread pool to check that queued actions settle their own callbacks, and another changes
 * Build.VERSION.SDK_INT and restores it.
 */
package cordova.plugin.scopestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(ScopeStorageTestRunner.class)
public class ScopeStorageTest {

    private ScopeStorage plugin;
    /**
     * Two levels below the files directory and never made in setUp, so the first createFile in a
     * test has to create the missing folders itself, as its CREATED answer shows.
     */
    private File dir;

    @Before
    public void setUp() {
        plugin = ScopeStorageExample.load(MoreExecutors.newDirectExecutorService());
        // App folders on Android have dots in their path
        dir = new File(plugin.cordova.getActivity().getFilesDir(), "ss.dir/sub");
    }

    /**
     * Fails the test if execute doesn't recognise the action; the callback comes back unchecked so
     * each test states the answer it expects.
     */
    private CallbackContext run(String action, Object... args) throws Exception {
        CallbackContext callback = new CallbackContext();
        assertTrue(plugin.execute(action, new JSONArray(args), callback));
        return callback;
    }

    /**
     * Compared with equals, so message must be the same type as the answer: a String for text
     * answers, never a JSONObject.
     */
    private void assertAnswer(CallbackContext callback, boolean success, Object message) {
        assertTrue(callback.isFinished());
        assertEquals(message, callback.getMessage());
        assertEquals(success, callback.isSuccess());
    }

    /**
     * Checks only that an error came, for cases whose message text the tests leave open.
     */
    private void assertError(CallbackContext callback) {
        assertTrue(callback.isFinished());
        assertFalse(callback.isSuccess());
    }

    @Test
    public void getInfoNamesExternalFoldersOnlyWhenMounted() throws Exception {
        // Before setExternalStorageState is called the shadow doesn't report mounted storage, so
        // the flag is false and the download folder is left out.
        JSONObject info = (JSONObject) run("getInfo").getMessage();
        assertFalse(info.getBoolean("external_storage"));
        assertFalse(info.has("download_directory"));
        assertEquals(plugin.cordova.getActivity().getFilesDir().getAbsolutePath(), info.getString("internal_app_files_directory"));

        // Robolectric resets ShadowEnvironment between tests, so this mount holds for this test
        // only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        info = (JSONObject) run("getInfo").getMessage();
        assertTrue(info.getBoolean("external_storage"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                info.getString("download_directory"));
        assertTrue(info.has("external_app_cache_directory"));
    }

    @Test
    public void actionsInQuickSuccessionEachAnswerTheirOwnCaller() throws Exception {
        // The first task blocks the only worker until busy is counted down, so any work either
        // action hands to the pool waits in the queue behind it.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        threadPool.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        plugin = ScopeStorageExample.load(threadPool);
        CallbackContext device = run("device");
        CallbackContext missing = run("readAsText", new File(dir, "missing.txt").getPath());
        // Releasing the worker and then awaiting termination makes sure every queued task has
        // finished before the callbacks are read; without it the assertions would race the worker.
        busy.countDown();
        threadPool.shutdown();
        assertTrue(threadPool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals("android", ((JSONObject) device.getMessage()).getString("platform"));
        assertError(missing);
    }

    @Test
    public void deviceAnswersModelAndSdk() throws Exception {
        JSONObject device = (JSONObject) run("device").getMessage();
        assertEquals("android", device.getString("platform"));
        assertEquals(Build.MODEL, device.getString("model"));
        // These hold only while Robolectric emulates SDK 35, whose VERSION_CODES name is
        // VANILLA_ICE_CREAM.
        assertEquals("35", device.getString("sdk_version"));
        assertEquals("VANILLA_ICE_CREAM", device.getString("os_name"));
    }

    @Test
    public void getOsNameGivesReleaseNames() {
        // SDK_INT is a static field shared by every test in the sandbox, so the old value is saved
        // and put back in finally, even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertEquals("Pie", plugin.getOsName());
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
            assertEquals("Oreo++", plugin.getOsName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void createFileWritesTextIntoNewFolderAndReadAsTextGivesItBack() throws Exception {
        String path = new File(dir, "note.txt").getPath();
        // The third argument false makes the second argument plain text to write; the next test
        // passes true for Base64 content.
        assertAnswer(run("createFile", path, "line one\nline two", false), true, "CREATED");
        assertAnswer(run("readAsText", path), true, "line one\nline two");
    }

    @Test
    public void createFileDecodesBase64() throws Exception {
        File file = new File(dir, "data.bin");
        // 0xff is not valid UTF-8 on its own, so matching these raw bytes shows the content was
        // decoded rather than written as its Base64 text.
        byte[] bytes = {0, 1, (byte) 0xff, 10};
        assertAnswer(run("createFile", file.getPath(), Base64.encodeToString(bytes, Base64.DEFAULT), true), true, "CREATED");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void readAsTextOfMissingFileAnswersError() throws Exception {
        assertError(run("readAsText", new File(dir, "missing.txt").getPath()));
    }

    @Test
    public void copyThenDeleteFileOfTheCopy() throws Exception {
        File source = new File(dir, "a.txt");
        File target = new File(dir, "b.txt");
        run("createFile", source.getPath(), "abc", false);
        assertAnswer(run("copy", source.getPath(), target.getPath()), true, "success");
        assertEquals("abc", new String(Files.readAllBytes(target.toPath())));

        assertAnswer(run("deleteFile", target.getPath()), true, "DELETED");
        assertFalse(target.exists());
        // A second delete of the same path is answered as an error with the text File not found,
        // not as a success.
        assertAnswer(run("deleteFile", target.getPath()), false, "File not found");

        // A source or target that can't be opened answers an error
        assertError(run("copy", target.getPath(), source.getPath()));
        // The none folder doesn't exist and copy doesn't create it, unlike createFile, so opening
        // the target fails.
        assertError(run("copy", source.getPath(), new File(dir, "none/b.txt").getPath()));
    }

    @Test
    public void getFilesListsFolderWithExtensionsFromNames() throws Exception {
        // README has no dot, so its extension is the empty string; sizes are byte counts, 2 for hi
        // and 3 for abc.
        run("createFile", new File(dir, "README").getPath(), "hi", false);
        run("createFile", new File(dir, "a.txt").getPath(), "abc", false);
        JSONArray files = (JSONArray) run("getFiles", dir.getPath()).getMessage();
        assertEquals(2, files.length());
        // The listing order isn't assumed; each entry is matched by its name.
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            boolean readme = file.getString("name").equals("README");
            assertEquals(new File(dir, file.getString("name")).getAbsolutePath(), file.getString("path"));
            assertEquals(readme ? "" : ".txt", file.getString("extension"));
            assertEquals(readme ? 2 : 3, file.getLong("size"));
        }
        // A path to an ordinary file gets the same answer as a missing folder.
        assertAnswer(run("getFiles", new File(dir, "a.txt").getPath()), false, "directory not found");
    }

    @Test
    public void openDirectoryNeedsAFileManager() throws Exception {
        String uri = Uri.fromFile(dir).toString();
        // With no activity resolving the view intent, the answer is this error and nothing is
        // started.
        assertAnswer(run("openDirectory", uri), false, "filemanager_not_installed");

        // This must match the intent the plug-in builds, with the same action, type and URI, or
        // the shadow package manager won't resolve it to the fake file manager.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "resource/folder");
        ResolveInfo fileManager = new ResolveInfo();
        fileManager.activityInfo = new ActivityInfo();
        fileManager.activityInfo.packageName = "org.example.files";
        fileManager.activityInfo.name = "org.example.files.Browse";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, fileManager);
        run("openDirectory", uri);
        // Robolectric records started intents instead of launching them; this takes the first one
        // recorded.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("resource/folder", started.getType());
        assertEquals(uri, started.getDataString());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // A name the plug-in doesn't handle makes execute return false, which the example host
        // prints as an unknown action.
        assertFalse(plugin.execute("rename", new JSONArray(), new CallbackContext()));
    }
}
