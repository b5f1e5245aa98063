package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Stand-in of the background-work library (AndroidX WorkManager): a read-only copy of a set. */
public final class CollectionUtils {

    public static <T> Set<T> toSet(Set<T> set) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }
}
