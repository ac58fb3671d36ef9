/*
 * Copies every key of one property-list dictionary into another, replacing target values that
 * share a key.
 */
package com.dc.libraries;

import com.dd.plist.NSDictionary;

public class DCUtility {
    public static void mergeDictionaries(NSDictionary source, NSDictionary target) {
        String[] keys = source.allKeys();

        for(int i = 0; i < keys.length; i++ ) {
            String key = keys[i];
            target.put(key, source.objectForKey(key));
        }

    }
}
