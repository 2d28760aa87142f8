package app.geometry;

/**
 * Object handed out by a pool; recycle2 returns it to the pool and onRecycled is the hook called
 * on that return.
 */
public interface Recyclable {
    public abstract class RecyclableHelper {
        public static void release(Recyclable recyclable) {
        }
    }

    Recyclable getParent();

    void onRecycled();

    void recycle2();

    void setParent(Recyclable recyclable);
}
