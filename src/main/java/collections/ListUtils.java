/*
 * A static factory for a new, empty, mutable ArrayList; the class is never instantiated.
 */
package collections;

import java.util.ArrayList;

/**
 * List helpers.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<>();
    }
}
