/*
 * Names the eight grab points of a crop rectangle and resolves each to coordinates on a MultiRect:
 * corner handles read two edges, while edge handles read one edge plus the rectangle's center on
 * the other axis. Every constant overrides all five abstract methods, so a new constant must
 * supply each of them. getPosition bundles getX and getY, and the static arrays give fixed subsets
 * in a fixed order to iterate.
 */
package app.media;

import app.geometry.MultiRect;

public enum CropHandle {

    TOP_LEFT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getLeft();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getTop();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return TOP_RIGHT;
        }

        @Override
        public CropHandle getOpposite() {
            return BOTTOM_RIGHT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return BOTTOM_LEFT;
        }
    },
    /**
     * Edge handles sit midway along their edge, for example a rect from left 0 to right 100 puts
     * TOP at x 50.
     */
    TOP {
        @Override
        public float getX(MultiRect rect) {
            return rect.centerX();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getTop();
        }

        // For edge handles the neighbors are other edges rather than mirror images: TOP's
        // horizontal neighbor is RIGHT and its vertical neighbor is LEFT.
        @Override
        public CropHandle getHorizontalNeighbor() {
            return RIGHT;
        }

        @Override
        public CropHandle getOpposite() {
            return BOTTOM;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return LEFT;
        }
    },
    LEFT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getLeft();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.centerY();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return BOTTOM;
        }

        @Override
        public CropHandle getOpposite() {
            return RIGHT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return TOP;
        }
    },
    RIGHT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getRight();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.centerY();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return BOTTOM;
        }

        @Override
        public CropHandle getOpposite() {
            return LEFT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return TOP;
        }
    },
    BOTTOM {
        @Override
        public float getX(MultiRect rect) {
            return rect.centerX();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getBottom();
        }


        @Override
        public CropHandle getHorizontalNeighbor() {
            return RIGHT;
        }

        @Override
        public CropHandle getOpposite() {
            return TOP;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return LEFT;
        }
    },
    TOP_RIGHT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getRight();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getTop();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return TOP_LEFT;
        }

        @Override
        public CropHandle getOpposite() {
            return BOTTOM_LEFT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return BOTTOM_RIGHT;
        }
    },
    BOTTOM_RIGHT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getRight();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getBottom();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return BOTTOM_LEFT;
        }

        @Override
        public CropHandle getOpposite() {
            return TOP_LEFT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return TOP_RIGHT;
        }
    },
    BOTTOM_LEFT {
        @Override
        public float getX(MultiRect rect) {
            return rect.getLeft();
        }

        @Override
        public float getY(MultiRect rect) {
            return rect.getBottom();
        }

        @Override
        public CropHandle getHorizontalNeighbor() {
            return BOTTOM_RIGHT;
        }

        @Override
        public CropHandle getOpposite() {
            return TOP_RIGHT;
        }


        @Override
        public CropHandle getVerticalNeighbor() {
            return TOP_LEFT;
        }
    };

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left, which is clockwise on a y-down
     * screen, so consecutive entries share an edge.
     */
    public static final CropHandle[] corners = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT};
    public static final CropHandle[] edges = {TOP, LEFT, RIGHT, BOTTOM};
    /**
     * Lists the four corners before the four edges, and this array order is the order callers
     * iterate in.
     */
    public static final CropHandle[] allHandles = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, TOP, LEFT, RIGHT, BOTTOM};
    /**
     * Holds the corners plus LEFT and RIGHT only, leaving out TOP and BOTTOM.
     */
    public static final CropHandle[] sideHandles = {TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT, LEFT, RIGHT};

    /**
     * Allocates a new two-element array {x, y} on each call by delegating to this constant's getX
     * and getY.
     */
    public final float[] getPosition(MultiRect rect) {
        return new float[]{getX(rect), getY(rect)};
    }

    /**
     * Reads the coordinate straight from rect on every call, so the result follows the rect's
     * current edges.
     */
    public abstract float getX(MultiRect rect);

    public abstract float getY(MultiRect rect);

    /**
     * For corners returns the corner across the vertical center line (TOP_LEFT gives TOP_RIGHT),
     * and calling it twice returns the starting corner.
     */
    public abstract CropHandle getHorizontalNeighbor();

    /**
     * Returns the handle mirrored through the center, such as TOP_LEFT to BOTTOM_RIGHT or LEFT to
     * RIGHT, and applying it twice yields the original handle.
     */
    public abstract CropHandle getOpposite();

    /**
     * For corners returns the corner across the horizontal center line, so TOP_LEFT gives
     * BOTTOM_LEFT and BOTTOM_LEFT gives TOP_LEFT back.
     */
    public abstract CropHandle getVerticalNeighbor();
}
