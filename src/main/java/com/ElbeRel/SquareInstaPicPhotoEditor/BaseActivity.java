package com.ElbeRel.SquareInstaPicPhotoEditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Activity whose content area holds one fragment at a time.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Shows the fragment named fragmentClassName, with args as its arguments, in place of the one
     * shown now. With a backStackName the change goes on the back stack under that name, so that
     * back returns to the fragment before; without one, back leaves the activity.
     */
    public void replaceFragment(String fragmentClassName, String backStackName, Bundle args) {
        Fragment fragment = Fragment.instantiate(this, fragmentClassName, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        if (backStackName != null) {
            transaction.addToBackStack(backStackName);
        }
        transaction.commit();
    }
}
