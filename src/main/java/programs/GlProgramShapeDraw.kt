package programs

import ly.img.android.opengl.canvas.GlProgram

/**
 * Stand-in for the GL program that draws a texture into a shape as it is (the editor's GL renderer is
 * not part of this build).
 */
class GlProgramShapeDraw : GlProgram(null, null)
