/*
 * A final class that declares nothing of its own and takes everything from HatchSketchFilter.
 */
package colorfilter;

public final class PencilSketchFilter extends HatchSketchFilter {
}
