/*
 * Runs at process start to settle a lasting device id, load the cached user and session ids, and
 * send one background POST reporting the launch. The device id is looked up in the app's private
 * preferences, then in a text file named after the package in the public documents directory, and
 * otherwise a new random UUID is used and written to both. The id lives in static fields shared
 * with the static entry points and the upload task. The order in onCreate matters: the id and user
 * data must be loaded before the task starts, because the task reads those statics on its own
 * thread.
 */
package org.cocos2dx.javascript;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.oasis.sdk.OASISApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class DragonApplication extends OASISApplication {
    private final static String TAG = "DragonApplication"; 
    /**
     * Device id written by checkUUID and read by GetDeviceUUID and the upload task; being static,
     * static callers see it without an instance.
     */
    private static String uuid = null;
    /**
     * User and session ids, either loaded from preferences or set by OnLoadUserInfo; they may stay
     * null, and the upload task then sends empty strings.
     */
    private static String uid = null;
    private static String sid = null;
    
    /**
     * Set in onCreate; the static methods reach preferences through it, so OnLoadUserInfo needs
     * onCreate to have run first.
     */
    private static DragonApplication  application = null;
 
    private final static String AppName = "Dragon";
    /**
     * Generated at most once per process, so repeated checkUUID calls that cannot use storage all
     * return the same id.
     */
    private static String tmpUuid = null;
    private static final String server_url = "http://client-log.example/client_log/index.php";
    @Override
    public void onCreate() {

        application = this;
        super.onCreate();
        // Both loads must finish before the task below is started, since it reads uuid, uid and
        // sid without waiting.
        this.checkUUID();

        checkUserData();

        // Report the app launch to the log server
        new MyAsyncTask().execute();

        application = this;
    }
    
    
    /**
     * A stored preference value is returned directly; otherwise the id comes from the public file
     * or from tmpUuid, and is saved to preferences only when storage is usable.
     */
    public String checkUUID(){
        String retUUID = "";
        SharedPreferences uuidPreference = getSharedPreferences(AppName, MODE_PRIVATE);
        // The static is overwritten from preferences on every call, so any value held in memory is
        // replaced by the stored one, or by null.
        this.uuid = uuidPreference.getString("uuid", null);
        if (this.uuid == null) {
            Log.i(TAG,  "MyStorageHelper SDCared not mounted!");
            if(tmpUuid == null){
                tmpUuid = generateUUID4Cache();
            }
            if (!hasStoragePermission() || !MyStorageHelper.isSDCardMounted()) {
                // Nothing is saved in this branch, so each later call reruns the lookup and keeps
                // returning tmpUuid until permission and the card are both available.
                retUUID = this.uuid = tmpUuid;
            } else {
            	// Get app package name
            	String pkgName = getPackageName();
                String path = null;
                try {
                    path = MyStorageHelper.getSDCardPublicDir(Environment.DIRECTORY_DOCUMENTS) + File.separator + pkgName + ".txt";
                } catch (Throwable t) {
                    //java.lang.NoSuchFieldError: DIRECTORY_DOCUMENTS
                    //API_Version < Kitkat
                    Log.i(TAG,  "get Environment.DIRECTORY_DOCUMENTS error.");
                }
                // With a null path the file is neither read nor written, and the fresh id goes
                // only into preferences.
                if(path != null && MyStorageHelper.isFileExist(path)){
                	Log.i(TAG,  "MyStorageHelper filePath exist!" + path); 
                	byte[] byteData = MyStorageHelper.loadFileFromSDCard(path);
                	// The whole file content, decoded with the platform default charset, becomes
                	// the id, including any extra characters it holds.
                	this.uuid = new String(byteData);
                } else {
                	Log.i(TAG,  "MyStorageHelper filePath not exist!" + path);
                	this.uuid = tmpUuid;
                	if (path != null)
                		MyStorageHelper.saveFileToSDCardPublicDir(this.uuid.getBytes(), Environment.DIRECTORY_DOCUMENTS, pkgName + ".txt"); //保存UUID至SD卡
                }
                // Both the file branch and the fresh-id branch end here, so the next call takes
                // the fast preference path.
                SharedPreferences.Editor ed = uuidPreference.edit();
                ed.putString("uuid", this.uuid);
                ed.apply();
                retUUID = uuid;
            }
        }else{
            Log.i(TAG,  "uuid=" + uuid); 
            retUUID = this.uuid;
            
        }
        return retUUID;
    }
    
    
    /**
     * Gives a random version-4 UUID as a 36-character string.
     */
    public String generateUUID4Cache(){
    	return UUID.randomUUID().toString();
    }
    
    /**
     * Each field is filled only while it is still null, so ids already set in this process by
     * OnLoadUserInfo are not replaced by older stored values.
     */
    public void checkUserData(){

        SharedPreferences userPreference = getSharedPreferences(AppName, MODE_PRIVATE);
        if(uid == null){
            uid = userPreference.getString("uid", null);
        }

        if(sid == null) {
            sid = userPreference.getString("sid", null);
        }

    }
    
    /**
     * Below API 23 the result is always true; from API 23 on, both the read and write storage
     * permissions must be granted.
     */
    public Boolean hasStoragePermission(){
        Boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	int hasPermissionWrite = getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", getPackageName());
            int hasPermissionRead = getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", getPackageName());
            if (hasPermissionWrite != PackageManager.PERMISSION_GRANTED || hasPermissionRead != PackageManager.PERMISSION_GRANTED)
            	hasPermission = false;
        }
    	return hasPermission;
    }

    
    // Refreshes the device uuid (preferences, then the file in the public documents directory) and returns it.
    public static String GetDeviceUUID() {
        // Before onCreate has run, nothing is refreshed and the current static value, possibly
        // null, is returned.
        if (application != null) {
            application.checkUUID();
        }
        return uuid;
    }


    /**
     * Updates the in-memory ids and stores them; apply writes the preferences asynchronously, but
     * the statics change at once.
     */
    public static void OnLoadUserInfo(String paraUid, String paraSid) {
        uid = paraUid;
        sid = paraSid;
        SharedPreferences uuidPreference = application.getSharedPreferences(AppName, MODE_PRIVATE);
        SharedPreferences.Editor ed = uuidPreference.edit();
        ed.putString("uid", uid);
        ed.putString("sid", sid);
        ed.apply();
    }

    /**
     * Inner task that posts one launch record to server_url; the response is ignored and
     * doInBackground always returns null.
     */
    public class MyAsyncTask extends AsyncTask<String, Integer, Integer> {
        @Override
        // 运行在子线程中,在onPreExecute完成后立即执行。用于执行较为费时的操作,不可在此方法内修改UI。
        //　在此方法内可以调用publishProgress方法来更新任务的进度，该方法会调用onProgressUpdate。
        protected Integer doInBackground(String... arg0) {
            try{
                // The body's field order follows HashMap iteration, not the order of these puts.
                HashMap<String,String> hashUrl = new HashMap<String,String>();
                hashUrl.put("uuid", uuid);
                hashUrl.put("app", AppName);
                hashUrl.put("operation", "APP LOGIN");
                hashUrl.put("platform", "android");
                // Null uid and sid become empty strings here; a null uuid is turned into an empty
                // string later by sendPost.
                hashUrl.put("uid", uid == null ? "" : uid);
                hashUrl.put("sid", sid == null ? "" : sid);
                hashUrl.put("param", "");
                sendPost(server_url, hashUrl);
            }catch (Exception e){
                e.printStackTrace();
                Log.e("CLIENT_UUID_POST", "Upload Task Exception " + e.toString());
            }
            return null;
        }

        @Override
        //在主线程中运行,在doInBackground()开始前被调用,通常用于完成一些初始化操作。
        protected void onPreExecute() {

        }
        //　在主线程中运行,当doInBackground完成后被调用。
        @Override
        protected void onPostExecute(Integer result) {
        }

        @Override
        //　在主线程中运行,当在doInbackground中调用publishProgress后被执行。
        protected void onProgressUpdate(Integer... values) {
        }


        /**
         * 向指定 URL 发送POST方法的请求
         *
         * @param url 发送请求的 URL
         * @param hashUrl 请求参数的键值对，发送时编码为 name1=value1&name2=value2 的形式。
         * @return 所代表远程资源的响应结果
         */
        public String sendPost(String url, HashMap<String,String> hashUrl) {
            OutputStreamWriter out = null;
            BufferedReader in = null;
            String result = "";
            String param = "";

            Iterator<Map.Entry<String, String>> iter = hashUrl.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                try {
                    // Example: {"app":"Dragon","param":""} becomes "app=Dragon&param=".
                    param += key+"="+ URLEncoder.encode(val == null ? "" : val, "UTF-8");
                } catch (Exception ex) {
                }
                // An '&' goes only between pairs, so the body never ends with one.
                if (iter.hasNext()) {
                    param +="&";
                }
            }
            System.out.println("post_url=" + url);
            HttpURLConnection conn = null;
            try {
                URL realUrl = new URL(url);
                // 打开和URL之间的连接
                conn = (HttpURLConnection)realUrl.openConnection();
                // 发送POST请求必须设置如下两行
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // A connect or read that takes longer than 10 s throws SocketTimeoutException,
                // which is caught below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // 建立实际的连接
                conn.connect();
               // 获取URLConnection对象对应的输出流
                out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
               // 发送请求参数
                out.write(param);
              // flush输出流的缓冲
                out.flush();
                // The body is closed before getResponseCode, which completes the request and reads
                // the status line.
                out.close();
                if (conn.getResponseCode() == 200) {
                    in = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    String line;
                    // readLine drops line breaks, so a body spread over several lines comes back
                    // joined without separators.
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    System.out.println("post_result=" + result);
                    in.close();
                }
            } catch (java.net.SocketTimeoutException e) {
                e.printStackTrace();
                result = "POST_Exception";
            } catch (java.net.ProtocolException e) {
                e.printStackTrace();
                result = "POST_Exception";
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("发送 POST 请求出现异常！"+e.getMessage()+"//URL="+url);
                e.printStackTrace();
                result = "POST_Exception";
            }
            finally{
                // Runs on success and on failure; the reader may already be closed, and closing it
                // again has no effect.
                try{
                    if(conn != null){
                        conn.disconnect();
                    }
                    if(in!=null){
                        in.close();
                    }
                }catch(IOException ex){
                    ex.printStackTrace();
                }
            }
            return result;
        }   

    }

}
