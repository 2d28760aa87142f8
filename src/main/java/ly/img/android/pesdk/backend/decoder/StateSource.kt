/*
 * Pairs a source Uri with the DecodeOptions that describe how to decode it, and carries both
 * through a Parcel. The Parcel constructor must read the values in the same order that
 * writeToParcel writes them: the uri first, then the options.
 */
package ly.img.android.pesdk.backend.decoder

import android.content.res.Resources
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.media.DecodeOptions

/**
 * State Source is a parcelable holding a source Uri and [DecodeOptions].
 */
open class StateSource : Parcelable {

  /** The uri of the source */
  @JvmField
  val uri: Uri

  /** The DrawableState holding information on how to decode the uri */
  @JvmField
  val drawableState: DecodeOptions

  constructor(drawableState: DecodeOptions, uri: Uri) {
    this.uri = uri
    this.drawableState = drawableState
  }

  /**
   * The resource id becomes a Uri through Decoder.resourceToUri, so the source is stored and
   * parcelled like any other Uri.
   */
  constructor(drawableState: DecodeOptions, resources: Resources?, resourceId: Int) {
    this.uri = Decoder.resourceToUri(resources, resourceId)
    this.drawableState = drawableState
  }

  protected constructor(`in`: Parcel) {
    // The non-null assertions throw if the parcel holds null for either value.
    uri = `in`.readParcelable<Uri>(Uri::class.java.classLoader)!!
    drawableState = `in`.readParcelable<DecodeOptions>(DecodeOptions::class.java.classLoader)!!
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeParcelable(uri, flags)
    dest.writeParcelable(drawableState, flags)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<StateSource> = object : Parcelable.Creator<StateSource> {
      override fun createFromParcel(`in`: Parcel): StateSource    = StateSource(`in`)
      override fun newArray(size: Int):            Array<StateSource?> = arrayOfNulls(size)
    }
  }
}
