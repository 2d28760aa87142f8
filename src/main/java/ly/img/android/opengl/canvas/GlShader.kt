package ly.img.android.opengl.canvas

/**
 * Stand-in for the editor's OpenGL renderer, which this build does not have: a shader keeps its
 * GLSL source, which documents what its program computes; the program draws on a Bitmap/Canvas.
 */
abstract class GlShader(val source: String)

/**
 * Vertex and fragment shaders differ only in type, so a program can't be handed one in place of
 * the other.
 */
class GlVertexShader(source: String) : GlShader(source)

class GlFragmentShader(source: String) : GlShader(source)
