/*
 * Headless fragment that starts an activity for a result and keeps the callback for each request
 * code until that result arrives.
 */
package com.ixmeto.hanzoscanplugin.core.util;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ResultFragment extends Fragment {
    private Map<Integer, ActivityResultHelper.Callback> pendingCallbacks = new HashMap<>();

    public void launchForResult(Intent intent, int requestCode, ActivityResultHelper.Callback callback){
        // A second launch with the same request code replaces the earlier pending callback.
        pendingCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removing the callback makes it fire at most once, and results for unknown codes are
        // dropped.
        ActivityResultHelper.Callback callback = pendingCallbacks.remove(requestCode);
        if(callback != null){
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保留fragment实例，activity重建后可以拿到之前的fragment，从而避免回调丢失。
        setRetainInstance(true);
    }
}
