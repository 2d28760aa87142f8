/*
 * Throws IllegalArgumentException without a message whenever the condition is false.
 */
package app.util;

public abstract class ArgumentChecks {

    public static void checkArgument(boolean value) {
        if (!value) {
            throw new java.lang.IllegalArgumentException();
        }
    }
}
