package programs

import ly.img.android.opengl.canvas.GlProgram

/**
 * Stand-in for the GL program that prepares the pixels of an export for PNG encoding (the editor's GL
 * renderer is not part of this build): the input is drawn over the whole frame buffer; Bitmap pixels
 * already are what the PNG encoder takes.
 */
class GlProgramPreparePNGData : GlProgram(null, null)
