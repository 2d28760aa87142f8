package ly.img.android.pesdk.ui.adapter

/** The adapter of a list view that shows nothing (yet). */
class EmptyAdapter : ListAdapter()
