/*
 * Abstract holder of one public int constant, valueId.
 */
package app.res.values;

public abstract class ValueIds {
    public static final int valueId =
        2131427379;
}
