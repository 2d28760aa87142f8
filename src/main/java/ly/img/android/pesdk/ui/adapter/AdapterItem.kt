package ly.img.android.pesdk.ui.adapter

import android.os.Parcelable

/**
 * An item of the editor's list views. Items sit in the lists the settings hold, so they are
 * parcelled with those settings.
 */
interface AdapterItem : Parcelable
