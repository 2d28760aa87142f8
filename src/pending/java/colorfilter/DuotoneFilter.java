package colorfilter;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.d_2;
import ly.img.android.opengl.canvas.i_2;
import ly.img.android.opengl.canvas.l_2;

import texture.ImageResult;

/**
 * Produces a two-color image in which luminance picks a point between the dark color and the light
 * color.
 */
public abstract class DuotoneFilter extends i_2 {

    private int imageLocation = -1;
    private int intensityLocation = -1;
    private int darkLocation = -1;
    private int lightLocation = -1;

    /**
     * Intensity bends the tones before the luminance step. Above 0, 1-(1-c)^(i+1) brightens them
     * (i=1, c=0.5 gives 0.75). Below 0, c^(1-i) darkens them (i=-1, c=0.5 gives 0.25). At 0 the
     * tones are unchanged.
     */
    public DuotoneFilter() {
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
                + "precision mediump float; // highp recommended because otherwise the values can beyond the range.\n"
                + "\n"
                + "// Input Image #INPUT_TYPE is replaced with the input image type. ex. sampler2D or samplerExternalOES\n"
                + "uniform #INPUT_TYPE u_image;\n"
                + "\n"
                + "uniform float u_intensity;\n"
                + "\n"
                + "uniform vec4 u_light;\n"
                + "uniform vec4 u_dark;\n"
                + "\n"
                + "varying vec2 v_texCoord;\n"
                + "\n"
                + "const float EPSILON = 0.000001;\n"
                + "const vec3 GRAYSCALE_WEIGHTS = vec3(0.2126, 0.7152, 0.0722);\n"
                + "\n"
                + "vec4 mapColor(vec4 color) {\n"
                + "    if (u_intensity > 0.0) {\n"
                + "        color.rgb = 1.0 - pow(1.0 - color.rgb, vec3(max(u_intensity + 1.0, EPSILON)));\n"
                + "    } else {\n"
                + "        color.rgb = pow(color.rgb, vec3(max(-u_intensity + 1.0, EPSILON)));\n"
                + "    }\n"
                + "\n"
                + "    // Colorimetric (perceptual luminance-preserving) RGB to grayscale conversion\n"
                + "    // https://en.wikipedia.org/wiki/Grayscale#Colorimetric_(perceptual_luminance-preserving)_conversion_to_grayscale\n"
                + "    float luminance = dot(GRAYSCALE_WEIGHTS, color.rgb);\n"
                + "\n"
                + "    // Apply DuoTone\n"
                + "    vec4 duotone = mix(u_dark, u_light, clamp(luminance, 0.0, 1.0));\n"
                + "    duotone.a *= color.a;\n"
                + "\n"
                + "    return duotone;\n"
                + "}\n"
                + "\n"
                + "void main() {\n"
                + "    vec4 color = texture2D(u_image, v_texCoord);\n"
                + "    color.rgb /= max(color.a, EPSILON);       // Revert premultiplied alpha\n"
                + "    color = mapColor(color);\n"
                + "    color.rgb *= color.a;\n"
                + "    gl_FragColor = color;\n"
                + "}")
        );
    }

    /**
     * Takes a straight, not premultiplied, color, and luminance 0 gives this color. Its alpha is
     * scaled by the source alpha, and the shader premultiplies afterwards.
     */
    public void setDarkColor(float red, float green, float blue, float alpha) {
        if (darkLocation == -1) {
            darkLocation = o("u_dark");
        }
        GLES20.glUniform4f(darkLocation, red, green, blue, alpha);
    }

    /**
     * The input image always goes to texture unit 0.
     */
    public void bindInputImage(ImageResult inputImage) {
        if (imageLocation == -1) {
            imageLocation = o("u_image");
        }
        inputImage.bindToUnit(imageLocation, GLES20.GL_TEXTURE0);
    }

    public void setIntensity(float intensity) {
        if (intensityLocation == -1) {
            intensityLocation = o("u_intensity");
        }
        GLES20.glUniform1f(intensityLocation, intensity);
    }

    /**
     * Luminance 1 gives this color, and its alpha is also scaled by the source alpha.
     */
    public void setLightColor(float red, float green, float blue, float alpha) {
        if (lightLocation == -1) {
            lightLocation = o("u_light");
        }
        GLES20.glUniform4f(lightLocation, red, green, blue, alpha);
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void t() {
        imageLocation = -1;
        intensityLocation = -1;
        darkLocation = -1;
        lightLocation = -1;
    }

}
