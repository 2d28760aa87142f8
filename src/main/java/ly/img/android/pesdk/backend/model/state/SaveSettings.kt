package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import app.media.ExportMode
import app.media.ExportTarget
import app.media.ExportFormat
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class SaveSettings constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    companion object {

        // Replaces each <pattern> tag of a file name with the current date formatted by that pattern.
        var nameTemplateProcessor: (String) -> String = { name ->
            Regex("[<]([^<]*)[>]").replace(name) {
                // A match always has a capture group, so the empty-string branch is only a guard.
                if (it.groupValues.size > 1) {
                    SimpleDateFormat(it.groupValues[1], locale).format(Date())
                } else {
                    ""
                }
            }
        }
            private set
        /**
         * Dates in file names default to Locale.US, so they do not depend on the device language.
         */
        var locale: Locale = Locale.US
            private set
    }

    override fun hasCustomRevert() = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    val outputFolder by property<String?>(null)

    val outputName by property<String?>(null)

    var outputUri by property<Uri?>(null, "AbstractSaveSettings.OUTPUT_URI")
        private set

    val outputMode by property(ExportMode.EXPORT_ALWAYS)

    val exportFormat by property(ExportFormat.AUTO)

    /**
     * Returns export result type.
     *
     * @see ExportTarget
     */
    fun getOutputType() = this.outputTypeValue

    private var outputTypeValue by property(ExportTarget.TEMP)

    /**
     * Set the output uri for the exported image/video and change to USER URI type
     *
     * @param outputUri output uri
     */
    fun setUserOutputUri(outputUri: Uri) {
        // The type is set before the URI, so anything reading the URI sees the USER_URI type.
        this.outputTypeValue = ExportTarget.USER_URI
        this.outputUri = outputUri
    }
}
