/*
 * Static helpers that swap a fragment into an activity's container and can record the change on
 * the back stack, so that Back reverses it.
 */
package com.melrodex.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrodex.android.v2.R;

public class FragmentNavigator {
    public static boolean enabled = false;
    public static void popBackStack(AppCompatActivity appCompatActivity) {
        // A null name with the inclusive flag pops every back stack entry, returning to the state
        // before the first recorded transaction.
        appCompatActivity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void replaceFragment(Fragment fragment, int containerId, String fragmentName, boolean add_to_backstack, String tag, AppCompatActivity appCompatActivity){
        FragmentTransaction transaction = appCompatActivity.getSupportFragmentManager().beginTransaction();
        // The four animations are, in order, enter and exit for the forward change, then enter and
        // exit when the entry is popped.
        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        transaction.replace(containerId, fragment, fragmentName);
        if(add_to_backstack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    public static void addFragment(Fragment fragment, int sourceContainer, String fragmentTag, boolean addToBackStack, String stackName, AppCompatActivity activity){
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // This also uses replace, like replaceFragment but without custom animations, so any
        // fragments already in the container are removed.
        fragmentTransaction.replace(sourceContainer, fragment, fragmentTag);
        if(addToBackStack)
            fragmentTransaction.addToBackStack(stackName);
        fragmentTransaction.commit();
    }
}
