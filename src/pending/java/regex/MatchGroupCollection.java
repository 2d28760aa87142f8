/*
 * A raw Collection that is also a MappedMarker, adding no methods.
 */
package regex;

import java.util.Collection;

import markers.MappedMarker;

public interface MatchGroupCollection extends Collection, MappedMarker {
}
