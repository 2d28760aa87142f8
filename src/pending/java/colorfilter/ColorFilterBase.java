/*
 * Shader program that multiplies each unpremultiplied pixel by a 4x4 colour matrix, adds an
 * offset, clamps to 0..1 and premultiplies again. Fragments whose background coordinate lies
 * outside 0..1 are replaced by diagonal stripes of the line colour or by transparent black. Each
 * setter stores the location returned by o on its first call and reuses it until t sets it back to
 * -1. The setters send values through GLES20 only and keep no copies.
 */
package colorfilter;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.d_2;
import ly.img.android.opengl.canvas.i_2;
import ly.img.android.opengl.canvas.l_2;

import texture.ImageResult;

public abstract class ColorFilterBase extends i_2 {

    /**
     * A value of -1 marks a location not yet fetched.
     */
    private int outsideLineAspectLocation = -1;
    private int colorMatrixLocation = -1;
    private int imageLocation = -1;
    private int colorOffsetLocation = -1;
    private int outsideLineColorLocation = -1;
    private int outsideRangeRectLocation = -1;

    /**
     * The stripe test is mod(50 * (x * aspect + y), 2) < 1.5, so three quarters of each period is
     * drawn and the rest is transparent. With aspect 1, the point (0.01, 0.005) gives 0.75 and is
     * drawn. The point (0.02, 0.015) gives 1.75 and is not.
     */
    public ColorFilterBase() {
        super(
                new l_2(""
                        + "attribute vec4 a_position;\n"
                        + "attribute vec4 a_texCoord;\n"
                        + "attribute vec4 a_backgroundTexCoord;\n"
                        + "    \n"
                        + "varying vec2 v_texCoord;\n"
                        + "varying vec2 v_backgroundTexCoord;\n"
                        + "    \n"
                        + "void main() {\n"
                        + "    gl_Position = a_position;\n"
                        + "    v_texCoord = a_texCoord.xy;\n"
                        + "    v_backgroundTexCoord = a_backgroundTexCoord.xy;\n"
                        + "}"),
                new d_2(""
                        + "precision mediump float;\n"
                        + "\n"
                        + "uniform mediump #INPUT_TYPE u_image;\n"
                        + "uniform mat4 u_colorMatrix;\n"
                        + "uniform vec4 u_colorOffset;\n"
                        + "\n"
                        + "uniform vec4 u_outsideLineColor;\n"
                        + "uniform vec4 u_outsideRangeRect; //(left, top, width, height)\n"
                        + "uniform float u_outsideLineAspect;\n"
                        + "\n"
                        + "varying vec2 v_texCoord;\n"
                        + "varying vec2 v_backgroundTexCoord;\n"
                        + "\n"
                        + "const float lineCount   = 50.0;\n"
                        + "const float lineWeight  = 1.5;\n"
                        + "const vec3  grayWeights = vec3(0.0125, 0.025, 0.00625);\n"
                        + "\n"
                        + "void main() {\n"
                        + "    vec4 color = texture2D(u_image, v_texCoord);\n"
                        + "\n"
                        + "    color.rgb /= color.a; // Undo premultiply alpha\n"
                        + "\n"
                        + "    // Apply Color Matrix\n"
                        + "    color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);\n"
                        + "\n"
                        + "    color.rgb *= color.a; // Do premultiply alpha\n"
                        + "\n"
                        + "    // Calculate outside stripes\n"
                        + "    vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;\n"
                        + "    bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);\n"
                        + "\n"
                        + "    // Check if outside\n"
                        + "    gl_FragColor = mix(\n"
                        + "        color,\n"
                        + "        mix(\n"
                        + "          vec4(0.,0.,0., 0.),\n"
                        + "          clamp(u_outsideLineColor.yxzw * color.a, 0.0, 1.0),\n"
                        + "          float(vis)\n"
                        + "        ),\n"
                        + "        float(\n"
                        + "            v_backgroundTexCoord.x < 0.0 || // Left\n"
                        + "            v_backgroundTexCoord.y < 0.0 || // Top\n"
                        + "            v_backgroundTexCoord.x > 1.0 || // Right\n"
                        + "            v_backgroundTexCoord.y > 1.0    // Bottom\n"
                        + "        )\n"
                        + "    );\n"
                        + "\n"
                        + "}")
        );
    }

    /**
     * The shader computes color * u_colorMatrix, a row vector times a matrix. Because the array is
     * uploaded column-major without transposing, output channel i is the dot product of the input
     * with entries 4i to 4i + 3. An identity layout therefore leaves colours unchanged.
     */
    public void setColorMatrix(float[] colorMatrix) {
        if (colorMatrixLocation == -1) {
            colorMatrixLocation = o("u_colorMatrix");
        }
        GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
    }

    /**
     * Added after the matrix product and before the clamp to 0..1.
     */
    public void setColorOffset(float red, float green, float blue, float alpha) {
        if (colorOffsetLocation == -1) {
            colorOffsetLocation = o("u_colorOffset");
        }
        GLES20.glUniform4f(colorOffsetLocation, red, green, blue, alpha);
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
     * Scales the x term of the stripe test, which changes the stripes' slope. With 0, the stripes
     * depend on y only and run horizontally.
     */
    public void setOutsideLineAspect(float outsideLineAspect) {
        if (outsideLineAspectLocation == -1) {
            outsideLineAspectLocation = o("u_outsideLineAspect");
        }
        GLES20.glUniform1f(outsideLineAspectLocation, outsideLineAspect);
    }

    /**
     * Four floats are read from index 0 of the array. The result is multiplied by the pixel's
     * alpha and clamped before it is drawn.
     */
    public void setOutsideLineColor(float[] outsideLineColor) {
        if (outsideLineColorLocation == -1) {
            outsideLineColorLocation = o("u_outsideLineColor");
        }
        GLES20.glUniform4fv(outsideLineColorLocation, 1, outsideLineColor, 0);
    }

    /**
     * Maps a background coordinate to stage coordinates as background * (width, height) + (left,
     * top). The stripe pattern is computed in those stage coordinates.
     */
    public void setOutsideRangeRect(float left, float top, float width, float height) {
        if (outsideRangeRectLocation == -1) {
            outsideRangeRectLocation = o("u_outsideRangeRect");
        }
        GLES20.glUniform4f(outsideRangeRectLocation, left, top, width, height);
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void t() {
        outsideLineAspectLocation = -1;
        colorMatrixLocation = -1;
        imageLocation = -1;
        colorOffsetLocation = -1;
        outsideLineColorLocation = -1;
        outsideRangeRectLocation = -1;
    }

}
