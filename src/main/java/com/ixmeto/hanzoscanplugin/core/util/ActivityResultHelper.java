package com.ixmeto.hanzoscanplugin.core.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class ActivityResultHelper {
    private ResultFragment resultFragment;
    /**
     * The fragment is found by tag or added, so helpers created for the same activity share one
     * fragment.
     */
    public ActivityResultHelper(Activity activity){
        resultFragment = getOrAddResultFragment(activity);
    }
    private ResultFragment findResultFragment(Activity activity){
        return (ResultFragment) activity.getFragmentManager().findFragmentByTag("EvvirexScanAvoidOnResult");
    }
    private ResultFragment getOrAddResultFragment(Activity activity){
        ResultFragment fragment = findResultFragment(activity);
        if(fragment == null){
            fragment = new ResultFragment();
            FragmentManager fragmentManager = activity.getFragmentManager();
            // commitAllowingStateLoss still commits after state is saved.
            // executePendingTransactions attaches the fragment now, so startForResult can launch
            // at once.
            fragmentManager.beginTransaction()
                    .add(fragment, "EvvirexScanAvoidOnResult").commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * requestCode also keys the pending callback. Reusing a code while a launch is pending
     * replaces the earlier callback.
     */
    public void startForResult(Intent intent, int requestCode, Callback callback){
        resultFragment.launchForResult(intent, requestCode, callback);
    }
    /**
     * Callback interface for when an Activity result is delivered.
     */
    public interface Callback {

        /**
         * Callback method.
         *
         * @param requestCode The integer request code originally supplied to startActivityForResult(),
         *                    allowing you to identify who this result came from.
         * @param resultCode  The integer result code returned by the child activity through its setResult().
         * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
