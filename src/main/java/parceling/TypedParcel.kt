package parceling

import android.os.Parcel

/** A concrete class for a declared collection type, so that an instance can be made of it. */
fun Class<*>.instantiableType(): Class<*> = when {
    // Concrete classes are returned as they are. Abstract types and interfaces map to HashSet or
    // ArrayList.
    !isInterface && !java.lang.reflect.Modifier.isAbstract(modifiers) -> this
    java.util.Set::class.java.isAssignableFrom(this) -> java.util.HashSet::class.java
    // Checked after Set, so a Set subtype gets HashSet; Queue and other Collections get ArrayList.
    java.util.List::class.java.isAssignableFrom(this) || java.util.Collection::class.java.isAssignableFrom(this) -> java.util.ArrayList::class.java
    else -> throw IllegalArgumentException("No instantiable type for $this")
}

/** Writes a value of the declared type; null types write nothing. */
fun Parcel.writeTyped(value: Any?, type: Class<*>?) {
    // A null type writes nothing, so the reader must pass null as well or it reads the wrong
    // value.
    if (type != null) writeValue(value)
}

/** Reads a value written by [writeTyped] with the same type. */
fun Parcel.readTyped(type: Class<*>?): Any? =
    if (type != null) readValue(type.classLoader ?: Parcel::class.java.classLoader) else null
