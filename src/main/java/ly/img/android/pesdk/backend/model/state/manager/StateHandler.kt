/*
 * Maps each state class to one live model, which is built on first request and then attached. A
 * Settings subclass comes from the SettingsList; any other class is built by reflection. An object
 * given to `register` gets one EventAccessor for each class in its hierarchy that has a call
 * registry. Each accessor joins the EventDispatcher of every event that registry lists, in its
 * synchronous, main-thread or worker-thread group. `dispatchChange` records the event as seen,
 * runs its dispatcher, then notifies the EventListener callbacks. Handlers are also kept per
 * Context in a weak static map, so a view can find its handler by walking the ContextWrapper
 * chain.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import app.state.events.CallbackRegistry
import app.state.events.EventAccessor
import app.state.events.EventDispatcher
import app.state.events.StateHolder
import config.ConfigKey
import editor.EditorType
import events.StateCallRegistry
import keys.SettingsKey
import resolver.KeyResolver
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * The live state of one editor: it creates, attaches and hands out the settings of its
 * [SettingsList] and every other state model, and delivers the change events of those models to the
 * objects registered at it, through the event table of each object's class.
 */
class StateHandler(context: Context?, val stateList: SettingsList) : StateHolder {

    /** Told of every event the handler dispatches. */
    fun interface EventListener {
        /**
         * isRedo is the flag passed to dispatchChange.
         */
        fun onEvent(event: String, isRedo: Boolean)
    }

    /**
     * This is the common supertype, so callers of getInstance can catch the not-found case as a
     * StateException.
     */
    open class StateException(message: String) : Exception(message)

    class StateHandlerNotFoundException(message: String) : StateException(message)

    /**
     * A fresh random UUID for each handler, so no two handlers share an id.
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * Keyed by findRootClass, so a concrete class and the abstract settings class it stands for
     * share one entry. Every access holds the map's own lock.
     */
    private val models = HashMap<Class<*>, StateModel>()
    /**
     * This set is shared with each EventAccessor. hasEvent reads it.
     */
    private val seenEvents: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Holds one dispatcher per event name, created on demand by dispatcher().
     */
    private val dispatchers = ConcurrentHashMap<String, EventDispatcher>()
    /**
     * Weak keys drop an otherwise unreachable object together with its accessor list. Lookup goes
     * by equals, so objects that are equal count as already registered.
     */
    private val accessors = WeakHashMap<Any, List<EventAccessor>>()
    private val callbacks = CallbackRegistry()

    init {
        if (context != null) {
            // Both the key and the value are weak, so this map keeps neither the context nor the
            // handler alive.
            synchronized(handlers) { handlers[context] = WeakReference(this) }
        }
    }

    override fun getConfig(): EditorType = stateList.config

    /** The one instance of this state class in this handler, created and attached on first request. */
    fun <T : StateModel> getStateModel(stateClass: Class<T>): T {
        // Lookup and storage both use the root class. Asking for a class whose abstract superclass
        // is listed in stateClasses therefore returns the model stored under that superclass.
        val root = findRootClass(stateClass)
        // First check under the lock. The model is built outside the lock, so two threads may both
        // build one.
        synchronized(models) {
            models[root]?.let {
                @Suppress("UNCHECKED_CAST")
                return it as T
            }
        }
        // Settings classes are taken from stateList, which is handed the root class.
        val model: StateModel = if (Settings::class.java.isAssignableFrom(root)) {
            @Suppress("UNCHECKED_CAST")
            stateList.getSettings(root as Class<Settings<*>>)
        } else {
            // Picks the editor's implementation. With EditorType.VESDK, SaveSettings becomes
            // VideoEditorSaveSettings; any other config gives PhotoEditorSaveSettings.
            val stateClassImpl = findStateClass(config, stateClass)
            try {
                // getConstructor finds only a public no-argument constructor.
                stateClassImpl.getConstructor().newInstance() as StateModel
            } catch (e: ReflectiveOperationException) {
                throw RuntimeException("StateClass \"$stateClassImpl\" has no default constructor", e)
            }
        }
        // Second check under the lock: if another thread stored a model meanwhile, that one is
        // returned and the one built here is dropped without being attached.
        synchronized(models) {
            models[root]?.let {
                @Suppress("UNCHECKED_CAST")
                return it as T
            }
            models[root] = model
        }
        // Attaching happens after the lock is released. The entry is already stored, so
        // registerStateModel's putIfAbsent leaves it as it is.
        model.attachToHandler(this)
        @Suppress("UNCHECKED_CAST")
        return model as T
    }

    /**
     * These overloads and aliases all resolve through getStateModel(Class), so they share one
     * cache and the same root-class rule.
     */
    fun <T : StateModel> getStateModel(stateClass: KClass<T>): T = getStateModel(stateClass.java)

    operator fun <T : StateModel> get(stateClass: Class<T>): T = getStateModel(stateClass)

    operator fun <T : StateModel> get(stateClass: KClass<T>): T = getStateModel(stateClass.java)

    fun <T : StateModel> getSettingsModel(stateClass: Class<T>): T = getStateModel(stateClass)

    fun <T : StateModel> obtainSettings(stateClass: Class<T>): T = getStateModel(stateClass)

    fun <T : StateModel> getSettingsModel(stateClass: KClass<T>): T = getStateModel(stateClass.java)

    override fun <T : Settings<*>> getSettings(settingsClass: Class<T>): T = getStateModel(settingsClass)

    /**
     * Throws ClassNotFoundException for an unknown name.
     */
    fun getStateModelByName(stateClassName: String): StateModel {
        @Suppress("UNCHECKED_CAST")
        return getStateModel(Class.forName(stateClassName) as Class<StateModel>)
    }

    /** The state model of the named class, or null if there is no such class in this editor. */
    fun <T> getModel(stateClassName: String, type: Class<T>): T? = try {
        // type.cast throws ClassCastException when the model is not of that type. Only an unknown
        // class name gives null.
        type.cast(getStateModelByName(stateClassName))
    } catch (e: ClassNotFoundException) {
        null
    }

    /**
     * Only reports a model that was already created or registered; it never creates one.
     */
    fun hasStateModel(stateClass: Class<*>): Boolean = synchronized(models) { models.containsKey(findRootClass(stateClass)) }

    fun hasStateModelByName(stateClassName: String): Boolean =
        try {
            // An unknown class name gives false instead of throwing.
            hasStateModel(Class.forName(stateClassName))
        } catch (e: ClassNotFoundException) {
            false
        }

    /**
     * KeyResolver turns the key into a class, which then takes the usual getStateModel path.
     */
    override fun getSettingsByKey(settingsKey: SettingsKey): StateModel {
        @Suppress("UNCHECKED_CAST")
        return getStateModel(KeyResolver.toStateClass(settingsKey) as Class<StateModel>)
    }

    /**
     * Delegated to stateList; the models map is left untouched here.
     */
    override fun resetSettings(settingsClass: Class<*>) {
        stateList.resetSettings(settingsClass)
    }

    /**
     * config is getConfig(), which is stateList.config.
     */
    override fun hasConfigKey(key: ConfigKey): Boolean = config.hasKey(key)

    /** Called by a model once it is attached to this handler. */
    fun registerStateModel(model: StateModel) {
        // putIfAbsent keeps a model already stored under the same root.
        synchronized(models) { models.putIfAbsent(findRootClass(model.javaClass), model) }
        register(model)
    }

    fun unregisterStateModel(model: StateModel) {
        // The two-argument remove only deletes the entry when this exact model is stored. A model
        // that was never the stored one therefore leaves the current entry in place.
        synchronized(models) { models.remove(findRootClass(model.javaClass), model) }
        unregister(model)
    }

    /**
     * Registers an object for the events of the event table of its class and of each superclass that
     * has one; each table's init call is made at once.
     */
    fun register(obj: Any) {
        // Makes register a no-op for an object that is already registered.
        synchronized(accessors) { if (accessors.containsKey(obj)) return }
        val list = ArrayList<EventAccessor>()
        var type: Class<*>? = obj.javaClass
        // Walks up to, but not including, Object. Each class with its own registry adds its own
        // accessor, so a subclass of a listed class also gets the listed class's calls.
        while (type != null && type != Any::class.java) {
            val registry = callRegistry(type)
            if (registry != null) {
                val accessor = EventAccessor(obj, registry, seenEvents, this)
                // The registry keys are event names. The accessor joins that event's dispatcher in
                // the group the key was listed under.
                registry.synchronyCalls.keys.forEach { dispatcher(it).addSynchronyCall(accessor) }
                registry.mainThreadCalls.keys.forEach { dispatcher(it).addMainThreadCall(accessor) }
                registry.workerThreadCalls.keys.forEach { dispatcher(it).addWorkerThreadCall(accessor) }
                list += accessor
            }
            type = type.superclass
        }
        // The list is stored even when empty, so a later register of the same object still returns
        // early.
        synchronized(accessors) { accessors[obj] = list }
    }

    fun unregister(obj: Any) {
        // Removing an object that was never registered gives null, and nothing happens.
        val list = synchronized(accessors) { accessors.remove(obj) } ?: return
        list.forEach { accessor ->
            accessor.release()
        }
    }

    /** Delivers an event to every object registered for it and to every [EventListener]. */
    fun dispatchChange(event: String, isRedo: Boolean) {
        // The event is marked as seen before dispatch, so code reached during dispatch already
        // finds hasEvent true.
        seenEvents += event
        // An event no object registered for has no dispatcher and goes straight to the callbacks.
        dispatchers[event]?.dispatch(false)
        callbacks.dispatch(event, isRedo)
    }

    /** True once the event has been dispatched. */
    fun hasEvent(event: String): Boolean = seenEvents.contains(event)

    /** Registers a listener for the given events, or for every event when none is given. */
    fun registerCallback(listener: EventListener, vararg events: String) {
        // The vararg is copied into a fresh array for the registry.
        callbacks.register(listener, arrayOf(*events))
    }

    fun unregisterCallback(listener: EventListener) {
        callbacks.unregister(listener)
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap stores through putIfAbsent, so concurrent callers end
     * up with the same dispatcher.
     */
    private fun dispatcher(event: String): EventDispatcher = dispatchers.getOrPut(event) { EventDispatcher(event) }

    companion object {
        /**
         * Holds the handlers filled by the init block and searched by findInContext.
         */
        private val handlers = WeakHashMap<Context, WeakReference<StateHandler>>()

        /** Abstract settings classes and the class each editor uses for them. */
        private val stateClasses = mapOf(
            "ly.img.android.pesdk.backend.model.state.SaveSettings" to mapOf(
                EditorType.VESDK to "ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings",
                null to "ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings"
            )
        )

        /** The event table of each class that has one. */
        private val callRegistryNames = mapOf(
            "ly.img.android.pesdk.backend.model.state.LayerListSettings" to "ly.img.android.pesdk.backend.model.state.LayerListCallRegistry",
            "ly.img.android.pesdk.backend.model.state.LoadState" to "ly.img.android.pesdk.backend.model.state.LoadStateCallRegistry",
            "ly.img.android.pesdk.backend.model.state.VideoState" to "ly.img.android.pesdk.backend.model.state.VideoStateCallRegistry",
            "ly.img.android.pesdk.backend.model.state.VideoCompositionSettings" to "ly.img.android.pesdk.backend.model.state.VideoCompositionCallRegistry",
            "ly.img.android.pesdk.ui.model.state.UiStateMenu" to "menu.callbacks.LayerMenuCalls",
            "ly.img.android.pesdk.ui.model.state.UiState" to "menu.callbacks.ToolStackCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation" to "ly.img.android.pesdk.backend.operator.rox.FilterCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation" to "ly.img.android.pesdk.backend.operator.rox.LoadCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation" to "ly.img.android.pesdk.backend.operator.rox.LayerCombineCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation" to "ly.img.android.pesdk.backend.operator.rox.CropMaskCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation" to "ly.img.android.pesdk.backend.operator.rox.ScreenCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation" to "ly.img.android.pesdk.backend.operator.rox.WatermarkCalls",
            "ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation" to "ly.img.android.pesdk.backend.operator.rox.VideoCompositionCalls",
            "ly.img.android.pesdk.ui.panels.ColorOptionToolPanel" to "ly.img.android.pesdk.ui.panels.ColorPipetteCalls",
            "ly.img.android.pesdk.ui.panels.TextOptionToolPanel" to "ly.img.android.pesdk.ui.panels.TextOptionToolPanelCalls",
            "ly.img.android.pesdk.ui.panels.TransformToolPanel" to "ly.img.android.pesdk.ui.panels.TransformToolPanelCalls",
            "ly.img.android.pesdk.ui.panels.VideoTrimToolPanel" to "ly.img.android.pesdk.ui.panels.VideoTrimToolPanelCalls",
            "ly.img.android.pesdk.ui.widgets.ImgLyTitleBar" to "ly.img.android.pesdk.ui.widgets.ToolMenuStateCalls",
            "ly.img.android.pesdk.ui.widgets.ProgressView" to "ly.img.android.pesdk.ui.widgets.ProgressViewCalls",
            "ly.img.android.pesdk.ui.widgets.EditorRootView" to "ly.img.android.pesdk.ui.widgets.EditorRootProgressCalls",
            "ly.img.android.pesdk.ui.widgets.TrimSlider" to "ly.img.android.pesdk.ui.widgets.TrimSliderCalls",
            "ly.img.android.pesdk.ui.widgets.ToolContainer" to "ly.img.android.pesdk.ui.widgets.ToolContainerCalls",
            "ly.img.android.pesdk.ui.widgets.buttons.AcceptButton" to "ly.img.android.pesdk.ui.widgets.buttons.AcceptButtonCalls",
            "ly.img.android.pesdk.ui.widgets.buttons.CancelButton" to "ly.img.android.pesdk.ui.widgets.buttons.CancelButtonCalls",
            "ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel" to "ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanelCalls",
            "app.editor.TextLayerRenderer" to "app.editor.TransformHandler",
            "app.editor.CropOverlayLayer" to "app.editor.AspectRotationHandler"
        )
        /**
         * Caches one lookup per class. Unit stands for "no registry", because ConcurrentHashMap
         * cannot hold null, so a missing entry or missing class is looked up only once.
         */
        private val callRegistries = ConcurrentHashMap<Class<*>, Any>()

        private fun callRegistry(type: Class<*>): StateCallRegistry? {
            val registry = callRegistries.getOrPut(type) {
                callRegistryNames[type.name]?.let {
                    try {
                        // The registry class needs a public no-argument constructor. Reflective
                        // errors other than ClassNotFoundException propagate.
                        Class.forName(it).getConstructor().newInstance()
                    } catch (e: ClassNotFoundException) {
                        null
                    }
                } ?: Unit
            }
            // The safe cast turns the Unit placeholder into null.
            return registry as? StateCallRegistry
        }

        /** The class that is made for a requested state class in the given editor. */
        @JvmStatic
        fun findStateClass(config: EditorType?, stateClass: Class<*>): Class<*> {
            // A class not listed in stateClasses is its own implementation.
            val implementations = stateClasses[stateClass.name] ?: return stateClass
            // A config with no entry of its own falls back to the null entry.
            return Class.forName(implementations[config] ?: implementations.getValue(null))
        }

        /** The class a state model is kept under: the abstract settings class it implements, or its own. */
        @JvmStatic
        fun findRootClass(stateClass: Class<*>): Class<*> {
            var type: Class<*>? = stateClass
            while (type != null) {
                // The class must be both listed and abstract. A concrete class whose name is
                // listed does not count, and the walk goes on to its superclass.
                if (stateClasses.containsKey(type.name) && Modifier.isAbstract(type.modifiers)) return type
                type = type.superclass
            }
            // With no such ancestor, the class is its own root.
            return stateClass
        }

        /** The handler made with this context, or with a context it wraps. */
        @JvmStatic
        @Throws(StateHandlerNotFoundException::class)
        fun findInContext(context: Context): StateHandler {
            var current: Context? = context
            while (current != null) {
                // A cleared reference gives null, and the walk moves on to the base context.
                synchronized(handlers) { handlers[current]?.get() }?.let { return it }
                // A context that is not a ContextWrapper ends the walk.
                current = (current as? ContextWrapper)?.baseContext
            }
            // Thrown once the whole wrapper chain has been checked without a match.
            throw StateHandlerNotFoundException("No StateHandler found in context $context")
        }

        /**
         * getInstance and findInViewContext are plain aliases of findInContext.
         */
        @JvmStatic
        @Throws(StateException::class)
        fun getInstance(context: Context): StateHandler = findInContext(context)

        @JvmStatic
        @Throws(StateHandlerNotFoundException::class)
        fun findInViewContext(context: Context): StateHandler = findInContext(context)
    }
}
