/*
 * Looks for a parent activity by trying to load each listed class name, skipping the activity's
 * own class.
 */
package com.brabevik.djkhaled2020;

/**
 * Tells whether a screen has a top-level activity above it to navigate up to.
 */
public class ParentChecker {

    /**
     * True when the app's top-level activity classes name an existing activity other than this
     * one. The style names the theme family the screen is drawn in.
     */
    boolean check(AndromoActivity activity, String style) {
        for (String className : activity.getParentClassNamesArray()) {
            if (className.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // Loading the class is the existence test; the first class found ends the search,
                // and an empty list gives false.
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        return false;
    }
}
