/*
 * Declares an abstract ObjectPool subclass with no members of its own.
 */
package ly.img.android.pesdk.backend.operator.preview;

import operation.ObjectPool;

public abstract class GlScreenOperation extends ObjectPool {
}
