package tools

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.pesdk.backend.model.config.BaseAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import java.lang.reflect.InvocationTargetException

/**
 * A tool of the editor: its id and the class of the panel that
 * [UiStateMenu][ly.img.android.pesdk.ui.model.state.UiStateMenu] puts on its tool stack when the
 * tool is opened. Tools are registered with `UiState.registerPanel`.
 */
class ToolData : BaseAsset {
    val panelClass: Class<out AbstractToolPanel>

    constructor(id: String, panelClass: Class<out AbstractToolPanel>) : super(id) {
        this.panelClass = panelClass
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Reads what writeToParcel wrote after the base fields, so the two orders must match.
        @Suppress("UNCHECKED_CAST")
        panelClass = parcel.readSerializable() as Class<out AbstractToolPanel>
    }

    /**
     * A new panel of [panelClass] for the given editor, made with the panel's (StateHandler)
     * constructor; null if the panel can't be made, for example when a class it needs is missing.
     */
    fun createPanel(stateHandler: StateHandler): AbstractToolPanel? = try {
        // getConstructor finds only a public constructor that takes exactly a StateHandler.
        panelClass.getConstructor(StateHandler::class.java).newInstance(stateHandler)
    } catch (e: InvocationTargetException) {
        // Exceptions thrown by the panel's constructor itself propagate unwrapped instead of
        // giving null.
        throw e.targetException
    } catch (e: ReflectiveOperationException) {
        // Covers, for example, no such constructor, an abstract class, or no access.
        Log.e("IMGLY", "Panel ${panelClass.name} of tool $id can't be made", e)
        null
    } catch (e: LinkageError) {
        Log.e("IMGLY", "Panel ${panelClass.name} of tool $id can't be made", e)
        null
    }

    override val configType: Class<*>
        get() = ToolData::class.java

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeSerializable(panelClass)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which the Parcelable lookup requires.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToolData> {
            override fun createFromParcel(source: Parcel) = ToolData(source)
            override fun newArray(size: Int) = arrayOfNulls<ToolData>(size)
        }
    }
}
