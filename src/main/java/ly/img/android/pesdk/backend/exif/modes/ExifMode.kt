package ly.img.android.pesdk.backend.exif.modes

import android.os.Parcel
import android.os.Parcelable
import exif.ExifTags
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * How the EXIF metadata of the source is written into an exported JPEG.
 */
abstract class ExifMode : Parcelable {
    /**
     * One value per tag; setting a tag again replaces its value.
     */
    private val tagValues = HashMap<ExifTags.Tag, Short>()

    /** A value the exported metadata gets for [tag], whatever the source says. */
    fun setTagValue(tag: ExifTags.Tag, value: Short) {
        tagValues[tag] = value
    }

    /** The EXIF (APP1) segment to write for the source's metadata, or null for none. */
    protected abstract fun exifSegment(sourceExif: ByteArray?): ByteArray?

    /**
     * Copies the JPEG [image] (a whole file, or its header when more data follows) to [out] with the
     * EXIF segment this mode makes of the metadata of [metadataSource].
     */
    fun save(metadataSource: InputStream?, image: InputStream, out: OutputStream, closeOutput: Boolean) {
        // Tag values are patched into the segment the mode returns. When that segment is null, no
        // EXIF is written and nothing is patched.
        val segment = exifSegment(metadataSource?.let { readExifSegment(it) })?.also { patchTags(it) }
        val input = DataInputStream(image.buffered())
        // Anything not starting with SOI (0xFFD8) throws before a byte reaches out.
        if (input.readUnsignedShort() != 0xFFD8) throw IllegalArgumentException("Not a JPEG image")
        out.write(0xFF)
        out.write(0xD8)
        // The mode's segment goes directly after SOI, ahead of every segment of the image.
        segment?.let { out.write(it) }
        // copy the image's segments up to the scan, leaving out its own EXIF segment
        while (true) {
            // A stream ending before the scan stops the walk; the bytes already written stay.
            val marker = try {
                input.readUnsignedShort()
            } catch (e: EOFException) {
                break
            }
            // At start of scan (0xFFDA), or at two bytes that are no marker, those bytes are
            // written and the rest is copied raw, because scan data has no length fields.
            if (marker == 0xFFDA || marker and 0xFF00 != 0xFF00) {
                out.write(marker shr 8)
                out.write(marker and 0xFF)
                break
            }
            // The length counts its own two bytes but not the marker; length 0x0010 means 14
            // payload bytes.
            val length = input.readUnsignedShort()
            val data = ByteArray(length - 2).also { input.readFully(it) }
            // Only the image's own EXIF APP1 is dropped, so the output holds just the one written
            // above. Other APP1 segments are copied.
            if (marker == 0xFFE1 && isExif(data)) continue
            out.write(marker shr 8)
            out.write(marker and 0xFF)
            out.write(length shr 8)
            out.write(length and 0xFF)
            out.write(data)
        }
        input.copyTo(out)
        out.flush()
        // The image stream is never closed here.
        if (closeOutput) out.close()
    }

    /** Writes the values set with [setTagValue] into the first IFD of an EXIF segment. */
    private fun patchTags(segment: ByteArray) {
        if (tagValues.isEmpty()) return
        val tiff = 10 // marker (2), length (2), "Exif\0\0" (6)
        // "II" means little-endian; anything else is read big-endian.
        val little = segment[tiff] == 'I'.code.toByte()
        fun u16(at: Int) = if (little) (segment[at].toInt() and 0xFF) or ((segment[at + 1].toInt() and 0xFF) shl 8)
        else ((segment[at].toInt() and 0xFF) shl 8) or (segment[at + 1].toInt() and 0xFF)
        fun u32(at: Int) = if (little) u16(at) or (u16(at + 2) shl 16) else (u16(at) shl 16) or u16(at + 2)
        // IFD0's offset is stored at TIFF start + 4, relative to TIFF start; an offset of 8 puts
        // IFD0 at byte 18.
        val ifd = tiff + u32(tiff + 4)
        if (ifd + 2 > segment.size) return
        // An IFD is a 2-byte entry count followed by 12-byte entries: tag (2), type (2), count
        // (4), value (4).
        for (i in 0 until u16(ifd)) {
            val entry = ifd + 2 + i * 12
            if (entry + 12 > segment.size) return
            val tag = ExifTags.Tag.values().firstOrNull { it.id == u16(entry) } ?: continue
            val value = tagValues[tag] ?: continue
            // Only SHORT entries are written. Their value sits in the first two bytes of the value
            // field, in the file's byte order.
            if (u16(entry + 2) != 3) continue // SHORT
            val v = value.toInt() and 0xFFFF
            if (little) {
                segment[entry + 8] = v.toByte(); segment[entry + 9] = (v shr 8).toByte()
            } else {
                segment[entry + 8] = (v shr 8).toByte(); segment[entry + 9] = v.toByte()
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as a count followed by (tag ordinal, value) pairs; readTagValues reads the same
        // order. Reordering ExifTags.Tag changes what old parcels mean.
        dest.writeInt(tagValues.size)
        tagValues.forEach { (tag, value) ->
            dest.writeInt(tag.ordinal)
            dest.writeInt(value.toInt())
        }
    }

    /**
     * For the parcel constructors of subclasses; the layout must match writeToParcel.
     */
    protected fun readTagValues(parcel: Parcel) {
        repeat(parcel.readInt()) {
            tagValues[ExifTags.Tag.values()[parcel.readInt()]] = parcel.readInt().toShort()
        }
    }

    companion object {
        /**
         * Only "Exif" is compared; six bytes are required so the two bytes that follow it are
         * present.
         */
        private fun isExif(data: ByteArray) = data.size >= 6 && String(data, 0, 4, Charsets.US_ASCII) == "Exif"

        /** The whole EXIF APP1 segment (marker included) of a JPEG stream, or null. */
        @JvmStatic
        fun readExifSegment(jpeg: InputStream): ByteArray? = try {
            // Returns the first EXIF APP1 before the scan. A non-JPEG, truncated or unreadable
            // stream gives null rather than an exception.
            val input = DataInputStream(jpeg.buffered())
            if (input.readUnsignedShort() != 0xFFD8) null else {
                var result: ByteArray? = null
                while (result == null) {
                    val marker = input.readUnsignedShort()
                    if (marker == 0xFFDA || marker and 0xFF00 != 0xFF00) break
                    val length = input.readUnsignedShort()
                    val data = ByteArray(length - 2).also { input.readFully(it) }
                    if (marker == 0xFFE1 && isExif(data)) {
                        result = ByteArrayOutputStream().apply {
                            // The marker and length are put back so save can write the array as it
                            // is.
                            write(0xFF); write(0xE1); write(length shr 8); write(length and 0xFF); write(data)
                        }.toByteArray()
                    }
                }
                result
            }
        } catch (e: Exception) {
            null
        }
    }
}
