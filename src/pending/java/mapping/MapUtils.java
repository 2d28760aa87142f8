/*
 * Static helpers for Map implementations: equality by entry sets, a brace-delimited string form,
 * and shared Transformer constants that pull the key or the value out of a Map.Entry.
 */
package mapping;

import functions.Transformer;

import java.util.Map;

public abstract class MapUtils {
    /**
     * Maps with equal entry sets are equal whatever their classes; a non-map or null argument
     * gives false.
     */
    static boolean mapEquals(Map<?, ?> thisMap, Object that) {
        if (thisMap == that) {
            return true;
        } else if (that instanceof Map) {
            Map<?, ?> thatMap = (Map<?, ?>) that;
            return thisMap.entrySet().equals(thatMap.entrySet());
        }
        return false;
    }

    static Transformer keyExtractor() {
        return EntryExtractor.KEY;
    }

    /**
     * Writes entries in the map's iteration order, for example {a=1, b=2}; an empty map gives {}.
     */
    static String mapToString(Map<?, ?> map) {
        StringBuilder sb = CollectionUtils.newStringBuilder(map.size());
        sb.append('{');
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            }

            sb
                    .append(entry.getKey())
                    .append('=')
                    .append(entry.getValue());

            first = false;
        }
        return sb.append('}').toString();
    }

    static Transformer valueExtractor() {
        return EntryExtractor.VALUE;
    }

    /**
     * apply casts its input to Map.Entry, so anything else throws ClassCastException. The two
     * constants are the shared instances returned by keyExtractor and valueExtractor.
     */
    private enum EntryExtractor implements Transformer {
        KEY {
            @Override
            public Object apply(Object in) {
                return extractEntry((Map.Entry) in);
            }

            public Object extractEntry(Map.Entry entry) {
                return entry.getKey();
            }
        },
        VALUE {
            @Override
            public Object apply(Object in) {
                return extractEntry((Map.Entry) in);
            }

            public Object extractEntry(Map.Entry entry) {
                return entry.getValue();
            }
        }
    }
}
