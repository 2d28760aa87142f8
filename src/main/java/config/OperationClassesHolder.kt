package config

import ly.img.android.pesdk.backend.operator.rox.RoxCropMaskOperation
import ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation

/**
 * The operations of the editor's render chain, in the order an image passes them: the video
 * operation gives the frames of a video source, which the load operation passes on in place of an
 * image.
 */
object OperationClassesHolder {
    @JvmField
    val classes: Array<Any> = arrayOf(
        RoxVideoCompositionOperation::class.java,
        RoxLoadOperation::class.java,
        RoxFilterOperation::class.java,
        RoxLayerCombineOperation::class.java,
        RoxCropMaskOperation::class.java,
        RoxWatermarkOperation::class.java,
        RoxScreenOperation::class.java,
        RoxSaveOperation::class.java
    )
}
