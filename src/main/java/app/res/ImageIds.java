/*
 * Abstract holder of one public int constant, imageId.
 */
package app.res;

public abstract class ImageIds {
    public static final int imageId =
        2130969844;
}
