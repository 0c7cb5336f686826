package com.vs98.tsapp.util;

import android.app.Activity;
import android.view.View;

import com.vs98.tsapp.BaseActivity;

import java.lang.reflect.Field;

/**
 * Sets a screen's @BindView fields up, and registers screens in BaseActivity's list.
 */
public class ActivityUtils {

    /** Binds every @BindView field of the activity to its view; a view not there yet is left. */
    public static void setupWindow(Activity activity) {
        // Stops before Activity, so fields of the app's base screens are bound but framework
        // classes are not scanned.
        for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                BindView bind = field.getAnnotation(BindView.class);
                if (bind == null) {
                    continue;
                }
                // A nonzero id takes precedence over value.
                View view = activity.findViewById(bind.id() != 0 ? bind.id() : bind.value());
                // The field is left as it was, so setupWindow can be run again once the view
                // exists.
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(activity, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if (bind.click()) {
                    // With click set, the activity must implement View.OnClickListener, or this
                    // cast throws ClassCastException.
                    view.setOnClickListener((View.OnClickListener) activity);
                }
            }
        }
    }

    public static void addActivity(Activity activity) {
        // A screen registered twice is kept in the list only once.
        if (!BaseActivity.activities.contains(activity)) {
            BaseActivity.activities.add(activity);
        }
    }
}
