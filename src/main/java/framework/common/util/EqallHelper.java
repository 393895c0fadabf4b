package framework.common.util;

import android.content.Context;

/**
 * EqallManager's helper; keeps the context it was made with.
 */
public class EqallHelper {
    private final Context context;

    public EqallHelper(Context context) {
        this.context = context;
    }
}
