/*
 * Keeps a settings object's delegated properties in declaration order, so one index ties each
 * property to its parcel entry, its dump entry and its enabled flag. Each Property registers
 * itself in provideDelegate and takes a restored value if the parcel constructor left a cache at
 * that index. onAttach then sets every lock state from allowsEditingFor, and that state decides
 * reads, writes and change notifications. createDump snapshots all values by index, hasDifferences
 * applies such an array back, and writeToParcel stores one ParcelCache per property for the parcel
 * constructor to read.
 */
@file:Suppress("EXPOSED_PARAMETER_TYPE")

package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import config.ConfigKey
import revert.Revertible
import parceling.instantiableType
import parceling.readTyped
import parceling.writeTyped
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.typeOf
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Very abstract saving system that is used to config the State Manager
 */
abstract class ImglySettings : Settings<Enum<*>> {
    /**
     * UNINITIALIZED holds until updateLockState runs. UNLOCKED reads and writes the current value.
     * LOCKED reads initialValue and ignores writes.
     */
    private enum class LockState {
        UNLOCKED,
        LOCKED,
        UNINITIALIZED
    }

    /**
     * Delegate that holds one setting's value and lock state. Its hooks run around dump and apply
     * calls, and the keys in callOnChange are notified on unlocked writes.
     */
    class Property<T> constructor(
        value: T,
        override val type: Class<*>?,
        private val revertStrategy: RevertStrategy,
        private val editable: Boolean,
        private val callOnChange: Array<String>,
        private val licenceCheck: ConfigKey?,
        private val beforeGet: (() -> Unit)?,
        private val afterGet: (() -> Unit)?,
        private val beforeSet: (() -> Unit)?,
        private val afterSet: (() -> Unit)?
    ) : SettingProperty {
        /**
         * Not reassigned in the code shown. isChanged compares against it, and locked reads return
         * it, so a locked property still reads its declared default.
         */
        private var initialValue: Any? = value
        override var value: Any? = value
            private set

        private var lockState = LockState.UNINITIALIZED

        /**
         * Set in provideDelegate. updateLockState and unlocked writes use it, so they must only
         * run after delegation.
         */
        private lateinit var settings: ImglySettings

        /**
         * The position is taken before appending, so it equals the declaration index: the third
         * delegated property gets position 2 and reads parcelCaches[2].
         */
        operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): Property<T> {
            settings = thisRef
            with(thisRef) {
                val position = properties.size
                parcelCaches.getOrNull(position)?.let {
                    restore(it) // Restore from parcel
                    // Clearing the slot keeps a later lookup at this index from restoring the same
                    // cache twice.
                    parcelCaches[position] = null // Erase parcel cache
                }
                properties += this@Property
                // Sticky flag: one property with any strategy other than NONE marks the whole
                // settings object revertible.
                isRevertible = isRevertible || revertStrategy != RevertStrategy.NONE
            }
            return this
        }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T = getDelegatedValue(thisRef, property) as T

        fun setCurrentValue(value: Any?) {
            this.value = value
        }

        /**
         * Example: a property declared with 0, later set to 5, and unlocked counts as changed. The
         * same property while LOCKED or UNINITIALIZED, or when not editable, does not.
         */
        override fun isChanged(): Boolean {
            return lockState == LockState.UNLOCKED && isEditable() && initialValue != value
        }

        /**
         * For collection types, a fresh instance of the instantiable type is filled with the
         * cached elements. If the cached value is not a Collection, it stays empty rather than
         * null.
         */
        override fun restore(parcelCache: ParcelCache) {
            if (type != null) { // if type is null, this field is transient
                if (MutableCollection::class.java.isAssignableFrom(type)) {
                    @Suppress("UNCHECKED_CAST")
                    val list = type.instantiableType().newInstance() as MutableCollection<Any?>

                    (parcelCache.value as? Collection<*>)?.let { parcelList ->
                        list.addAll(parcelList)
                    }

                    setCurrentValue(list)
                } else {
                    setCurrentValue(parcelCache.value)
                }
            }
        }

        override fun getDelegatedValue(thisRef: Settings<*>, property: KProperty<*>): Any? {
            // Before onAttach the live value is returned, so values set during construction or
            // restore are readable.
            return if (lockState == LockState.UNLOCKED || lockState == LockState.UNINITIALIZED) {
                value
            } else {
                initialValue
            }
        }

        /**
         * Locking nulls the live value but keeps initialValue, which getDelegatedValue then
         * returns.
         */
        override fun updateLockState() {
            if (settings.allowsEditingFor(licenceCheck)) {
                lockState = LockState.UNLOCKED
            } else {
                setCurrentValue(null)
                lockState = LockState.LOCKED
            }
        }

        /**
         * Returns true whenever no exception is thrown. afterSet runs in finally, so it follows
         * beforeSet even if the cast or copy fails.
         */
        override fun applyDumpValue(any: Any?): Boolean {
            beforeSet?.invoke()
            try {
                val value = Settings.SavedState.copyIfCloned(any, revertStrategy)

                when (revertStrategy) {
                    RevertStrategy.SETTINGS_LIST_REVERT -> {
                        @Suppress("UNCHECKED_CAST")
                        (this.value as MutableList<Settings<*>>).apply {
                            clear()
                            // Iterates the raw argument, not the copied value. Entries that are
                            // not ListItem are dropped, and each kept item is checked with
                            // assertValid before its layer settings are added.
                            for (it in any as List<*>) {
                                if (it is Settings.SavedState.ListItem) {
                                    it.assertValid()
                                    add(it.layerSettings)
                                }
                            }
                        }
                    }
                    // No-op when the current value is null or does not implement Revertible.
                    RevertStrategy.REVERTIBLE_INTERFACE -> (this.value as? Revertible)?.revertTo(value)
                    RevertStrategy.NONE -> {
                        // DO NOTHING
                    }
                    else -> setCurrentValue(value)
                }
                return true
            } finally {
                afterSet?.invoke()
            }
        }

        /**
         * afterGet runs in finally, so the hooks stay paired even if snapshotting throws.
         */
        override fun dumpValue(): Any? {
            beforeGet?.invoke()
            try {
                return Settings.SavedState.snapshotValue(value, revertStrategy)
            } finally {
                afterGet?.invoke()
            }
        }

        override fun isEditable(): Boolean {
            return editable
        }

        /**
         * Only UNLOCKED writes notify: each key in callOnChange goes to settings.notifyChanged
         * after the value is stored. Writes before onAttach are stored silently.
         */
        operator override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: Any?) {
            when (lockState) {
                LockState.UNINITIALIZED -> {
                    setCurrentValue(value)
                }
                LockState.UNLOCKED -> {
                    setCurrentValue(value)
                    callOnChange.forEach {
                        settings.notifyChanged(it)
                    }
                }
                LockState.LOCKED -> {
                    Log.i("IMGLY", "INFO: Your current licence, doesn't allow editing ${thisRef::class.java.simpleName}. Your changes are ignored")
                }
            }
        }
    }

    /** A [Property] of this settings class, its type taken from [T]. */
    protected inline fun <reified T> property(
        value: T,
        vararg callOnChange: String,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        editable: Boolean = true,
        configKey: ConfigKey? = null,
        noinline lockRead: (() -> Unit)? = null,
        noinline unlockRead: (() -> Unit)? = null,
        noinline lockWrite: (() -> Unit)? = null,
        noinline unlockWrite: (() -> Unit)? = null
    ) = Property(
        value, (typeOf<T>().classifier as KClass<*>).javaObjectType, revertStrategy, editable, arrayOf(*callOnChange), configKey,
        lockRead, unlockRead, lockWrite, unlockWrite
    )

    constructor() : super()

    /**
     * Reads the count and then that many caches, mirroring writeToParcel. This must run before
     * subclass delegates call provideDelegate, which consumes the caches by index.
     */
    protected constructor(parcel: Parcel?) : super(parcel) {
        parcel?.run {
            val classLoader = ParcelCache::class.java.classLoader
            val size = readInt()

            repeat(size) {
                parcelCaches += readParcelable<ParcelCache>(classLoader)
            }

            properties.forEachIndexed { index, settingProperty ->
                val cache = parcelCaches[index]
                // A registered property takes its cache here, and the slot is cleared so
                // provideDelegate does not restore it again.
                settingProperty.restore(cache!!)
                parcelCaches[index] = null
            }
        }
    }

    /**
     * Lock states depend on allowsEditingFor, so they are evaluated only once the settings are
     * attached.
     */
    override fun onAttach() {
        super.onAttach()
        properties.forEach { it.updateLockState() }
    }

    /**
     * True as soon as any single property reports isChanged. Stops at the first match.
     */
    override fun hasCustomRevert(): Boolean {
        properties.forEach {
            if (it.isChanged()) {
                return true
            }
        }
        return false
    }

    fun createDump(): Array<Any?> {
        // Properties without a type are wrapped so they can be told apart when the dump is applied
        return properties.map {
            if (it.type == null) {
                DumpEntry.Value(it.dumpValue())
            } else {
                it.dumpValue()
            }
        }.toTypedArray()
    }

    /**
     * Computed lazily on first call, so properties registered after that call are not included.
     */
    fun getEnabledStates(): Array<Boolean> {
        return enabledStates
    }

    fun hasRevertibleProperties(): Boolean {
        return isRevertible
    }

    /**
     * Returns true if these settings may be edited
     *
     * @return true if these settings may be edited
     */
    protected open fun allowsEditing(): Boolean {
        return true
    }

    /**
     * Returns true if these settings may be edited under the given licence check
     *
     * @return true if these settings may be edited
     */
    protected open fun allowsEditingFor(licenceCheck: ConfigKey?): Boolean {
        return allowsEditing()
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * The dump is indexed by property position and must be at least as long as properties.
     * applyDumpValue is placed before the || so every entry is still applied after a difference
     * has been found. Because it returns true, any entry that is not Skipped makes the result
     * true.
     */
    fun hasDifferences(dump: Array<Any?>): Boolean {
        var differenceDetected = false
        properties.forEachIndexed { index, settingProperty ->
            val any = dump[index]

            when (any) {
                is DumpEntry.Skipped -> {
                    // nothing to apply for skipped entries
                }
                is DumpEntry.Value -> {
                    differenceDetected =
                        settingProperty.applyDumpValue(any.value) || differenceDetected
                }
                else -> {
                    differenceDetected =
                        settingProperty.applyDumpValue(any) || differenceDetected
                }
            }
        }
        return differenceDetected
    }

    /**
     * Writes the count and then one ParcelCache per property in declaration order, matching the
     * reads in the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.apply {
            writeInt(properties.size)

            properties.forEach {
                writeParcelable(ParcelCache(it), 0)
            }
        }
    }

    /**
     * Declaration-ordered registry filled by provideDelegate. Indices here must line up with dumps
     * and parcel caches.
     */
    private var properties = ArrayList<SettingProperty>()

    /**
     * Caches read from a parcel, consumed and nulled one by one as properties register.
     */
    private var parcelCaches: MutableList<ParcelCache?> = mutableListOf()

    private var isRevertible: Boolean = false

    /**
     * Contract shared by the dump, restore, lock and parcel paths. A null type marks a property
     * that is not parcelled.
     */
    interface SettingProperty {
        val type: Class<*>?
        val value: Any?
        fun isChanged(): Boolean
        fun restore(parcelCache: ParcelCache)
        fun getDelegatedValue(thisRef: Settings<*>, property: KProperty<*>): Any?
        fun updateLockState()
        /**
         * Set a value to the processed SettingProperty.
         *
         * @return If the value was successful set.
         */
        fun applyDumpValue(any: Any?): Boolean
        fun dumpValue(): Any?
        fun isEditable(): Boolean
        fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: Any?)
    }

    /**
     * A null type stores a null value, so fields without a type come back as null.
     */
    protected class ParcelCache : Parcelable {
        private val type: Class<*>?
        val value: Any?

        constructor(value: SettingProperty) {
            this.type = value.type
            this.value = if (type != null) value.value else null // null if not serializable
        }

        /**
         * Reads the class first, because readTyped needs it to decode the value.
         */
        constructor(parcel: Parcel) {
            val type = parcel.readSerializable()
            this.type = type as? Class<*>
            this.value = parcel.readTyped(this.type)
        }

        override fun describeContents() = 0

        /**
         * The class must be written before the value to match the read order of the parcel
         * constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(type)
            dest.writeTyped(value, type)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ParcelCache> {
                override fun createFromParcel(source: Parcel) = ParcelCache(source)

                override fun newArray(size: Int): Array<ParcelCache?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * Backs getEnabledStates with one editable flag per property, in the same order as properties.
     */
    @get:JvmName("computeEnabledStates")
    private val enabledStates by lazy { properties.map { it.isEditable() }.toTypedArray() }
}
