/*
 * Gives tests a card by its position under chartsParent, and a depth-first search for the first
 * view of a wanted class inside it.
 */
package com.belvadex.tgchart;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Finds a card's views by class: MainActivity gives the chart, preview and legend new ids. */
public final class Views {

    public static ViewGroup card(Activity activity, int index) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.chartsParent)).getChildAt(index);
    }

    /**
     * Checks the view before its children, so a matching container wins over matching descendants;
     * returns null when no view in the subtree matches.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
