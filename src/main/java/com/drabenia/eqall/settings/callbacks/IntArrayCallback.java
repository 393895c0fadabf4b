/*
 * Callback that receives a whole array of int values whenever they change.
 */
package com.drabenia.eqall.settings.callbacks;

public interface IntArrayCallback {

    void onValuesChanged(int[] values);

}
