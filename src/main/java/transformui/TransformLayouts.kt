/*
 * Resource ids for the transform tool, split by kind of resource into four objects. JvmField makes
 * each a plain static field, so Java code reads them without a getter or the INSTANCE reference.
 */
package transformui

import uiresources.R

/**
 * The resources of the transform tool's panel.
 */
object TransformLayouts {
    @JvmField
    val transformPanel = R.layout.imgly_panel_transform
}

object TransformIds {
    @JvmField
    val angleSlider = R.id.imgly_transform_angle_slider

    @JvmField
    val rotateButton = R.id.imgly_transform_rotate_button

    @JvmField
    val flipButton = R.id.imgly_transform_flip_button
}

object TransformDrawables {
    @JvmField
    val rotateIcon = R.drawable.imgly_icon_rotate

    @JvmField
    val flipIcon = R.drawable.imgly_icon_flip
}

object TransformStrings {
    @JvmField
    val toolTitle = R.string.pesdk_transform_title_name
}
