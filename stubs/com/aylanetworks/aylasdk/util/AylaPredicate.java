// Stand-in for the Ayla Android SDK's AylaPredicate: a filter for results.
package com.aylanetworks.aylasdk.util;

public interface AylaPredicate<T> {
    boolean test(T t);
}
