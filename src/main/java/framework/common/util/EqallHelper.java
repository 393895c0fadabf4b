/*
 * Takes a Context at construction and stores nothing from it.
 */
package framework.common.util;

import android.content.Context;

/**
 * EqallManager's helper.
 */
public class EqallHelper {

    public EqallHelper(Context context) {
    }
}
