package colorfilter

/** The LUT program ([LutMapFilter]) under the name its Kotlin callers use. */
typealias GlProgram3DLut = LutMapFilter
