/*
 * Exposes file and device operations to a Cordova web app. execute routes each JavaScript action
 * name to a worker method that runs on Cordova's thread pool and answers through the
 * CallbackContext passed in, with either a success value or an error message. Directory discovery
 * and device details come back as JSON objects, directory listings as a JSON array, and reads,
 * copies, creations and deletions as plain strings. The workers share no state beyond the
 * inherited cordova field, which supplies the activity context and the thread pool, so calls can
 * arrive in any order and run at the same time.
 */
package cordova.plugin.scopestorage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScopeStorage extends CordovaPlugin {
    
    /**
     * Log tag shared by every Log.i call, so the plugin's output can be filtered in logcat.
     */
    private static final String TAG = "ScopeStorage";
    
    /**
     * Every recognised branch queues its work and returns true at once, so the result reaches
     * JavaScript later through callbackContext, not through this return value. Arguments are read
     * inside each Runnable, so a missing or wrongly typed argument raises JSONException there and
     * becomes an error callback instead of escaping execute.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
     
        
        if(action.equals("getInfo")) {
        
            // getInfo throws no checked exception, so this Runnable needs no try block.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                     getInfo(callbackContext);
                }
            });
            
            return true;
            
        } else if(action.equals("device")) {
        
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        device(callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            return true;
        } else if (action.equals("readAsText")) {
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String file_path = args.getString(0);
                        readAsText(file_path, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            return true;
        } else if (action.equals("copy")) {
            
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The broad catch is needed because copy declares IOException, including the
                    // FileNotFoundException raised when the source cannot be opened, besides the
                    // JSONException from missing arguments.
                    try {
                        String file_path = args.getString(0);
                        String target_path = args.getString(1);
                        copy(file_path, target_path, callbackContext);
                    } catch(Exception err) {
                        callbackContext.error(err.getMessage());
                    }
                }
            });
            
            
            return true;
        } else if (action.equals("createFile")) {
        
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String file_path = args.getString(0);
                        String data = args.getString(1);
                        // A true third argument means data holds Base64 text to decode; false
                        // writes the string's own characters.
                        boolean binaryData = args.getBoolean(2);
                        
                        createFile(file_path, data, binaryData, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            
            return true;
        } else if (action.equals("deleteFile")) {
        
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String file_path = args.getString(0);
                        Log.i(TAG, "path " + file_path);
                        deleteFile(file_path, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            return true;
        } else if (action.equals("getFiles")) {
        
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String dirPath = args.getString(0);
                        getFiles(dirPath, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            return true;
        } else if (action.equals("openDirectory")) {
            
            
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String directoryPath = args.getString(0);
                        openDirectory(directoryPath, callbackContext);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });
            
            return true;
        }
        
        
        // An unknown action returns false so Cordova can treat it as invalid, and no callback is
        // sent for it.
        return false;
    }
    
    /**
     * Returns the plain absolute path with no URI scheme, the same form that readAsText, copy and
     * getFiles take as input.
     */
    private static String toDirUrl(File f){
        return f.getAbsolutePath();
    }
    
    /**
     * Internal entries are always present, while external entries are added only when shared
     * storage reports MEDIA_MOUNTED; external_storage is first set to false and switched to true
     * in that case.
     */
    private void getInfo(CallbackContext pluginCallback) {
        Log.i(TAG, "getInfo hit");
        
        Context context = cordova.getActivity();
        
        JSONObject info = new JSONObject();
        
        try {
        
            info.put("internal_app_directory", toDirUrl(context.getFilesDir().getParentFile()));
            info.put("internal_app_files_directory", toDirUrl(context.getFilesDir()));
            info.put("internal_app_cache_directory", toDirUrl(context.getCacheDir()));
            info.put("external_storage", false);
            // Asks for the path of a database named database.db and strips that file name to get
            // its folder, so a result ending in /databases/database.db becomes one ending in
            // /databases.
            info.put("database_directory", toDirUrl(context.getDatabasePath("database.db")).replace("/database.db",""));
            
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                //External device available
                info.put("external_storage", true);
                info.put("external_root_directory", toDirUrl(Environment.getExternalStorageDirectory()));
                info.put("download_directory", toDirUrl(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
                info.put("document_directory", toDirUrl(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
                info.put("photo_directory", toDirUrl(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));
                
                info.put("music_directory", toDirUrl(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)));
                
                info.put("external_app_directory", toDirUrl(context.getExternalFilesDir(null).getParentFile()));
                info.put("external_app_files_directory", toDirUrl(context.getExternalFilesDir(null)));
                info.put("external_app_cache_directory", toDirUrl(context.getExternalCacheDir()));
                
            } else {
                //External device not available
                Log.i(TAG, "External storage unavailable");
            }
                
        } catch(JSONException err) {
            // A failed put is only logged; success is still sent below with whatever keys were
            // added before the failure.
            Log.i(TAG, err.getMessage());
            err.printStackTrace();
        }
        
        pluginCallback.success(info);
        
    }
    
    
    
    /**
     * FileReader decodes with the platform default charset, and readLine drops each line
     * terminator before one '\n' is appended, so files with '\r\n' and '\n' endings both come back
     * with '\n'.
     */
    public void readAsText(String filePath, CallbackContext pluginCallback) {
        File file = new File(filePath);
        
        StringBuilder text = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        	String line;

        	while ((line = br.readLine()) != null) {
        	    text.append(line);
        	    text.append('\n');
        	}
        }
        catch (IOException e) {
          // A missing file and a read error both end here; the return keeps the success call below
          // from also running.
          pluginCallback.error(e.getMessage());
          return;
        }
        
        // Removes the newline appended after the last line: lines "a" and "b" build "a\nb\n",
        // which is returned as "a\nb". An empty file yields an empty string.
        pluginCallback.success(text.toString().replaceAll("[\n\r]$", ""));
    }
    
    
    
    /**
     * Creates or overwrites new_path with the bytes of old_path; no directories are created, so
     * the target's folder must already exist.
     */
    public void copy(String old_path, String new_path, CallbackContext pluginCallback)
            throws IOException {
            
            // Opened before the try, so a missing source throws FileNotFoundException out of the
            // method to the catch in execute, not to the catches below.
            InputStream in = new FileInputStream(old_path);
        try {
            OutputStream out = new FileOutputStream(new_path);
            try {

                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of stream, which ends the loop; each chunk is at most
                // 1024 bytes and only the count actually read is written, so a short last chunk
                // adds no padding.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // This inner finally closes the output even when a write fails, before the outer
                // catches report the error.
                out.close();
            }
        } catch(FileNotFoundException err) {
            err.printStackTrace();
            pluginCallback.error(err.getMessage());
            return;
        } catch(IOException err) {
            err.printStackTrace();
            pluginCallback.error(err.getMessage());
            return;
        } finally {
            in.close();
        }
        
        // Reached only when reading, writing and both closes succeeded.
        pluginCallback.success("success");
    }
    
    /**
     * Deletes one file or an empty folder: File.delete returns false for a non-empty folder or a
     * refused delete, reported as "DELETED not possible", while a missing path gives "File not
     * found".
     */
    public void deleteFile(String filePath, CallbackContext pluginCallback) {
        File file = new File(filePath);
        if(file.exists()) {
            if ( file.delete() ) {
               pluginCallback.success("DELETED");
            } else {
               pluginCallback.error("DELETED not possible");
            }
        } else {
            pluginCallback.error("File not found");
        }
    }
    
    
    
    /**
     * Creates any missing parent folders, then writes data to filePath, replacing the contents of
     * an existing file.
     */
    public void createFile(String filePath, String data, boolean binaryData, CallbackContext pluginCallback) {

        Log.i(TAG, "IsBinary: " + binaryData);
       
        try {
        
            // LETS CHECK DIRECTORY
            String parentFilePath = new File(filePath).getParent();
            // A bare name such as "a.txt" has no parent, so getParent returns null, this
            // constructor throws NullPointerException and the catch below reports it.
            File dirFile = new File(parentFilePath);
            if(!dirFile.exists()) {
                dirFile.mkdirs();
                Log.i(TAG, "DIR created");
            }
        
            byte[] bytes;
            
            if(binaryData) {
               // Malformed Base64 makes decode throw IllegalArgumentException, which the catch
               // turns into an error callback before any file is opened.
               bytes = Base64.decode(data,Base64.DEFAULT);
            } else {
               bytes = data.getBytes(Charset.defaultCharset());
            }
            
            
            File file = new File(filePath);
            // try-with-resources closes the stream even when write fails, and the success call
            // below runs only after that close.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
            
            Log.i(TAG, "created file " + filePath);
            pluginCallback.success("CREATED");
        } catch(Exception err) {
            Log.i(TAG, "problem file create" + err.getMessage());
            pluginCallback.error(err.getMessage()); 
        }
    }
    
    /**
     * Lists only the direct children of dirPath without descending into subfolders; each entry
     * carries its name, absolute path, extension and size.
     */
    public void getFiles(String dirPath, CallbackContext pluginCallback) {
        
        File targetDir = new File(dirPath);
        // A missing path and a path to a regular file both fail here.
        if(!targetDir.isDirectory()) {
            Log.i(TAG, "directory not found");
            pluginCallback.error("directory not found");
            
        } else {
        
            try {
                JSONArray filesArr = new JSONArray();
                
                File[] directoryListing = targetDir.listFiles();
                // listFiles returns null when an existing folder cannot be read, so this check
                // keeps the loop from a NullPointerException.
                if (directoryListing == null) {
                    pluginCallback.error("directory not readable");
                    return;
                }
                Log.i(TAG, "Size: "+ directoryListing.length);
                
                for (int i = 0; i < directoryListing.length; i++) {
                    JSONObject fileInf = new JSONObject();
                    
                    File child = directoryListing[i];
                    String filePath = child.getAbsolutePath();
                    // The extension keeps its dot and starts at the last dot: "photo.tar.gz" gives
                    // ".gz", and a hidden name like ".nomedia" has its dot at 0 and gives
                    // ".nomedia" in full.
                    int dotIndex = child.getName().lastIndexOf(".");
                    
                    fileInf.put("name", child.getName());
                    fileInf.put("path", filePath);
                    // Files without a dot have no extension
                    fileInf.put("extension", dotIndex >= 0 ? child.getName().substring(dotIndex) : "");
                    // File.length gives the size in bytes of a file and 0 for a path that no
                    // longer exists.
                    fileInf.put("size", child.length());
                    
                    filesArr.put(fileInf);
                }
                
                pluginCallback.success(filesArr);
                
            } catch(JSONException err) {
                Log.i(TAG, err.getMessage());
                pluginCallback.error(err.getMessage());
            }
        }
    }
    
    /**
     * Finds the Build.VERSION_CODES constant whose value equals the running SDK_INT, uses that
     * field's name, then maps a few single-letter names to release names.
     */
    public String getOsName()
    {
        String osName = "UNKNOWN";

        Class <?> compatClass = Build.VERSION_CODES.class;
        Field[] compatFields = compatClass.getFields();

        for (Field field: compatFields)
        {
            try
            {
                // The fields are static, so the object passed to getInt is ignored; if several
                // constants share the value the one visited last wins, and the name stays UNKNOWN
                // when none match.
                if (field.getInt(Build.VERSION_CODES.class) == Build.VERSION.SDK_INT)
                {
                    osName = field.getName();
                }
            }
            catch (IllegalAccessException e)
            {
                // this should never happen but log the impossible just in case
                e.printStackTrace();
            }
        }

        if(osName.equals("O")) osName = "Oreo"; 
        if(osName.equals("N")) osName = "Nougat"; 
        if(osName.equals("M")) osName = "Marshmallow"; 
        if(osName.equals("P")) osName = "Pie"; 
        
        // Names with a suffix map to a "++" form, so "O_MR1" becomes "Oreo++"; exact names such as
        // "O" were already replaced above and no longer start with "O_".
        if(osName.startsWith("O_")) osName="Oreo++";
        if(osName.startsWith("N_")) osName="Nougat++";
        
        return osName;
    }

    /**
     * Collects Build fields into one JSON object; a JSONException from put propagates to the
     * Runnable in execute, which sends the error.
     */
    private void device(CallbackContext pluginCallback) throws JSONException {

        // Get whatever we want from the Build class
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.MODEL;
        String sdk_version  = Build.VERSION.SDK;
        String os_version   = Build.VERSION.RELEASE;
        String os_name      = getOsName();
        
        JSONObject deviceInf = new JSONObject();
        
        deviceInf.put("platform", "android");
        deviceInf.put("model", model);
        deviceInf.put("manufacturer", manufacturer);
        deviceInf.put("os_version", os_version);
        deviceInf.put("os_name", os_name);
        deviceInf.put("sdk_version", sdk_version);
        
        pluginCallback.success(deviceInf);
        
    }
    
    
    private void openDirectory(String directoryUri, CallbackContext pluginCallback) {
        Context context = cordova.getActivity().getApplicationContext();
        
        // The argument is parsed as a URI and is not checked as a file path.
        Uri uri = Uri.parse(directoryUri);
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, which is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "resource/folder");

        Bundle extras = intent.getExtras();
        // Checking for a handler first turns the case with no file manager into the named error
        // code instead of depending on the exception below.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null)
        {
            pluginCallback.error("filemanager_not_installed");
            return;
        }

        try
        {
            // The catch still covers a handler that disappears between the check above and this
            // start.
            ContextCompat.startActivity(context, intent, extras);
        }
        catch (ActivityNotFoundException e)
        {
            System.out.println(e.getMessage());
            pluginCallback.error(e.getMessage());
        }
    }
    
    
}
