package app.geometry;

/**
 * Object handed out by a pool; recycle returns it to the pool and onRecycled is the hook called
 * on that return.
 */
public interface Recyclable {
    public abstract class RecyclableHelper {
        public static void release(Recyclable recyclable) {
        }
    }

    Recyclable getParent();

    default void onRecycled() {
    }

    void recycle();

    void setParent(Recyclable recyclable);
}
