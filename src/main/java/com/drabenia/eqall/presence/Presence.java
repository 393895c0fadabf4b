/*
 * Collects a presence document's tuples in a mutable list that starts empty.
 */
package com.drabenia.eqall.presence;

import java.util.ArrayList;
import java.util.List;

public class Presence {
    public List<Tuple> tuples;

    public Presence(){
        tuples = new ArrayList<>();
    }
}
