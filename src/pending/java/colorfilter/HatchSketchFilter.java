/*
 * Shader program that turns an image into black-and-white strokes. A pixel turns black when the
 * Sobel edge strength, from its eight neighbours one pixel apart, is high, when it is dark enough
 * and lies on a diagonal hatch line, or when it is very dark. All output alpha is 1. Each setter
 * stores the location returned by o on its first call and reuses it until t resets every cached
 * location to -1.
 */
package colorfilter;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.d_2;
import ly.img.android.opengl.canvas.i_2;
import ly.img.android.opengl.canvas.l_2;

import texture.ImageResult;

public abstract class HatchSketchFilter extends i_2 {

    /**
     * A value of -1 marks a location not yet fetched.
     */
    private int heightLocation = -1;
    private int imageLocation = -1;
    private int widthLocation = -1;
    private int deltaLocation = -1;
    // Never looked up here; only reset together with the others
    private int intensityLocation = -1;

    /**
     * Every threshold is scaled by (2 - intensity). At intensity 1 the edge limit is 0.4 and the
     * darkness limits are 0.38, 0.25 and 0.18, while at intensity 0 they double to 0.8, 0.76, 0.5
     * and 0.36.
     */
    public HatchSketchFilter() {
        super(
            new l_2(""
                + "attribute vec4 a_position;\n"
                + "attribute vec4 a_texCoord;\n"
                + "\n"
                + "varying highp vec2 v_texCoord;\n"
                + "\n"
                + "void main() {\n"
                + "    gl_Position = a_position;\n"
                + "    v_texCoord = a_texCoord.xy;\n"
                + "}"),
            new d_2(""
                + "precision mediump float;\n"
                + "\n"
                + "varying vec2 v_texCoord;\n"
                + "uniform #INPUT_TYPE u_image;\n"
                + "\n"
                + "uniform float width;\n"
                + "uniform float height;\n"
                + "uniform float delta;\n"
                + "\n"
                + "uniform float intensity;\n"
                + "\n"
                + "const float EPSILON = 0.0000001;\n"
                + "const vec3 weights = vec3(0.3, 0.59, 0.1);\n"
                + "\n"
                + "vec4 getColorAt(float x, float y) {\n"
                + "    return clamp(texture2D(u_image, vec2(x, y) / vec2(width, height)), 0.0, 1.0);\n"
                + "}\n"
                + "\n"
                + "void main() {\n"
                + "\n"
                + "  float x = v_texCoord.x * float(width);\n"
                + "  float y = v_texCoord.y * float(height);\n"
                + "\n"
                + "  vec4 color = getColorAt(x, y);\n"
                + "\n"
                + "  float lum = clamp(dot(color.rgb, weights), 0.0, 1.0);\n"
                + "\n"
                + "  // sample neightbors\n"
                + "  vec3 topLeft  = getColorAt(x - 1.0, y - 1.0).rgb;\n"
                + "  vec3 top      = getColorAt(x      , y - 1.0).rgb;\n"
                + "  vec3 topRight = getColorAt(x + 1.0, y - 1.0).rgb;\n"
                + "\n"
                + "  vec3 bottomLeft  = getColorAt(x - 1.0, y + 1.0).rgb;\n"
                + "  vec3 bottom      = getColorAt(x      , y + 1.0).rgb;\n"
                + "  vec3 bottomRight = getColorAt(x + 1.0, y + 1.0).rgb;\n"
                + "\n"
                + "  vec3 left  = getColorAt(x - 1.0, y).rgb;\n"
                + "  vec3 right = getColorAt(x + 1.0, y).rgb;\n"
                + "\n"
                + "  float horizontalSobel = dot( topLeft + 2.0 * top  + topRight   - bottomLeft - 2.0 * bottom - bottomRight, weights);\n"
                + "  float verticalSobel   = dot(-topLeft - 2.0 * left - bottomLeft + topRight   + 2.0 * right  + bottomRight, weights);\n"
                + "  float edge = sqrt(horizontalSobel * horizontalSobel + verticalSobel * verticalSobel);\n"
                + "\n"
                + "  float flippedX = height - x - 1.0;\n"
                + "\n"
                + "  bool isPixelBlack =\n"
                + "      // filter noise\n"
                + "      (edge > 0.4 * (2.0 - intensity))\n"
                + "      // if dark enough use first hatch stage, that is strokes with distance of 'delta'.\n"
                + "      || (lum < 0.38 * (2.0 - intensity) && mod(abs(flippedX - y), delta) <= 1.5)\n"
                + "      // if even darker use second hatch stage, that is strokes with distance of a third 'delta'.\n"
                + "      || (lum < 0.25 * (2.0 - intensity) && mod(abs(flippedX - y), delta * 0.3) <= 1.5)\n"
                + "      // if too dark, just output black\n"
                + "      || (lum < 0.18 * (2.0 - intensity));\n"
                + "\n"
                + "  vec4 outputColor = vec4(\n"
                + "      !isPixelBlack,\n"
                + "      !isPixelBlack,\n"
                + "      !isPixelBlack,\n"
                + "      1.0\n"
                + "  );\n"
                + "\n"
                + "  gl_FragColor = outputColor;\n"
                + "}")
        );
    }

    /**
     * Hatch spacing in pixels. A pixel lies on a stroke when |flippedX - y| mod delta is at most
     * 1.5. Delta 10 gives strokes every 10 pixels at the first stage and every 3 pixels at the
     * second.
     */
    public void setDelta(float delta) {
        if (deltaLocation == -1) {
            deltaLocation = o("delta");
        }
        GLES20.glUniform1f(deltaLocation, delta);
    }

    /**
     * Image height in pixels. getColorAt divides pixel coordinates by width and height, so the
     * one-pixel neighbour offsets hit adjacent texels only when these match the image size.
     */
    public void setHeight(float height) {
        if (heightLocation == -1) {
            heightLocation = o("height");
        }
        GLES20.glUniform1f(heightLocation, height);
    }

    /**
     * The image goes to texture unit 0.
     */
    public void bindInputImage(ImageResult inputImage) {
        if (imageLocation == -1) {
            imageLocation = o("u_image");
        }
        inputImage.bindToUnit(imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * Image width in pixels. A width of 1000 makes a neighbour offset of 1.0 equal 0.001 in
     * texture coordinates.
     */
    public void setWidth(float width) {
        if (widthLocation == -1) {
            widthLocation = o("width");
        }
        GLES20.glUniform1f(widthLocation, width);
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void t() {
        // intensityLocation is reset with the rest, although nothing in this class fetches it.
        imageLocation = -1;
        deltaLocation = -1;
        heightLocation = -1;
        intensityLocation = -1;
        widthLocation = -1;
    }

}
