// Stand-in for com.tonyodev.fetch2:fetch2core (MutableExtras), which no registry here serves.
package com.tonyodev.fetch2core;

public class MutableExtras extends Extras {
    public void putInt(String key, int value) {
        data.put(key, Integer.toString(value));
    }

    public void putString(String key, String value) {
        data.put(key, value);
    }
}
