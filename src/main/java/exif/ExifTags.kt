package exif

object ExifTags {
    /** EXIF tags by their TIFF tag id. */
    enum class Tag(val id: Int) {
        ORIENTATION(0x0112)
    }
}
