/*
 * Uploads a file to Cloudinary on a background AsyncTask under a named upload preset and returns
 * the stored file's public id through a CallBack. upload builds and starts the task, and the two
 * wrappers only fix the preset name. The callback gets KEY_SUCCESS with the id, or KEY_FAIL with
 * null.
 */
package com.gartevel.helpers;

import android.os.AsyncTask;

import com.cloudinary.utils.ObjectUtils;
import com.gartevel.androidlib.events.CallBack;
import com.gartevel.proxy.CloudinaryProxy;

import java.util.Map;

public class AsyncCloudUploader {

    public static final int KEY_SUCCESS = 1, KEY_FAIL = -1;

    public static void upload(Object f, final String preset, final CallBack<String> callBack){
        AsyncTask<Object, Integer, String> uploadTask = new AsyncTask<Object, Integer, String>() {

            // Tries each parameter in turn and stops at the first upload that returns. upload
            // passes exactly one, so this is a single attempt. res stays null when every attempt
            // throws, and onPostExecute turns that into KEY_FAIL.
            @Override
            protected String doInBackground(Object... params) {
                String res = null;
                int k = 0;
                for(Object f : params){
                    try {
                        Map map = CloudinaryProxy.getCloudinary().uploader().upload(f, ObjectUtils.asMap("upload_preset", preset));
                        res = (String) map.get("public_id");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Publishes the share of items already tried as a percentage. For example,
                        // with 4 items, a failure at k = 2 publishes 50.
                        publishProgress((int) ((k/(float)params.length*100)));
                        if(isCancelled()) break;
                        k++;
                    }
                }
                return res;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            // Runs on the main thread after doInBackground, so the callback may update views.
            @Override
            protected void onPostExecute(String res) {
                if(res != null){
                    callBack.call(KEY_SUCCESS, res);
                }else{
                    callBack.call(KEY_FAIL, null);
                }
            }
        };
        uploadTask.execute(f);
    }

    public static void uploadProfilePic(Object f, final CallBack<String> callBack){
        upload(f, "profilepic", callBack);
    }

    public static void uploadChatPhoto(Object f, final CallBack<String> callBack){
        upload(f, "chatphoto", callBack);
    }
}
