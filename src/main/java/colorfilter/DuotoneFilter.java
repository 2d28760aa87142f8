/*
 * Recolours an image as a blend between a dark and a light colour, chosen by each pixel's
 * luminance after a brightness curve set by intensity. Each setter caches its uniform location
 * until onHandlesInvalidated resets it, sends the value through GLES20, and keeps a copy in a
 * field. drawStandIn computes the same per-pixel result on the CPU from those copies and draws it
 * onto a Canvas. The output is premultiplied by the duotone alpha, which is itself scaled by the
 * source alpha.
 */
package colorfilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;

import texture.ImageResult;

public abstract class DuotoneFilter extends GlProgram {

    private int imageLocation = -1;
    private int intensityLocation = -1;
    private int darkLocation = -1;
    private int lightLocation = -1;

    // The uniform values as given; GLES20 does nothing on this host, and drawStandIn reads them
    private float intensity;
    /**
     * RGBA as passed to the setters, index 0 to 3. Both start as all zeros, so an unset colour is
     * transparent black.
     */
    private final float[] dark = new float[4];
    private final float[] light = new float[4];
    private ImageResult inputImage;

    public DuotoneFilter() {
        super(
            new GlVertexShader(""
                + "attribute vec4 a_position;\n"
                + "attribute vec4 a_texCoord;\n"
                + "\n"
                + "varying highp vec2 v_texCoord;\n"
                + "\n"
                + "void main() {\n"
                + "    gl_Position = a_position;\n"
                + "    v_texCoord = a_texCoord.xy;\n"
                + "}"),
            new GlFragmentShader(""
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
     * Colour used at luminance 0, mixed linearly towards the light colour as luminance rises.
     */
    public void setDarkColor(float red, float green, float blue, float alpha) {
        if (darkLocation == -1) {
            darkLocation = getUniform("u_dark");
        }
        GLES20.glUniform4f(darkLocation, red, green, blue, alpha);
        dark[0] = red;
        dark[1] = green;
        dark[2] = blue;
        dark[3] = alpha;
    }

    public void bindInputImage(ImageResult inputImage) {
        if (imageLocation == -1) {
            imageLocation = getUniform("u_image");
        }
        inputImage.bindToUnit(imageLocation, GLES20.GL_TEXTURE0);
        this.inputImage = inputImage;
    }

    /**
     * Positive values lift each channel by 1 - (1 - v)^(i + 1), and negative values lower it by
     * v^(1 - i). For v 0.5, intensity 1 gives 0.75 and intensity -1 gives 0.25, while intensity 0
     * gives an exponent of 1 and leaves v unchanged.
     */
    public void setIntensity(float intensity) {
        if (intensityLocation == -1) {
            intensityLocation = getUniform("u_intensity");
        }
        GLES20.glUniform1f(intensityLocation, intensity);
        this.intensity = intensity;
    }

    /**
     * Colour used at luminance 1.
     */
    public void setLightColor(float red, float green, float blue, float alpha) {
        if (lightLocation == -1) {
            lightLocation = getUniform("u_light");
        }
        GLES20.glUniform4f(lightLocation, red, green, blue, alpha);
        light[0] = red;
        light[1] = green;
        light[2] = blue;
        light[3] = alpha;
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void onHandlesInvalidated() {
        imageLocation = -1;
        intensityLocation = -1;
        darkLocation = -1;
        lightLocation = -1;
    }

    /**
     * Does on the CPU what the fragment shader above does, pixel by pixel, with the values given
     * to the setters.
     */
    @Override
    public void drawStandIn(Canvas target, Rect source, RectF destination) {
        // texture(0) takes precedence over the stored input image. With no bitmap from either,
        // nothing is drawn.
        ImageResult image = texture(0) != null ? texture(0) : inputImage;
        Bitmap imageBitmap = image != null ? image.getBitmap() : null;
        if (imageBitmap == null) {
            return;
        }
        final float intensity = this.intensity;
        // Cloned so that setter calls made while this draw runs cannot change the colours the
        // lambda reads.
        final float[] dark = this.dark.clone();
        final float[] light = this.light.clone();
        final float epsilon = 0.000001f;
        final float[] grayscaleWeights = {0.2126f, 0.7152f, 0.0722f};

        FragmentStandIn.draw(target, imageBitmap, source, destination, getPaint(), color -> {
            float sourceAlpha = color[3];
            // Revert premultiplied alpha, then mapColor
            float luminance = 0f;
            for (int c = 0; c < 3; c++) {
                // With alpha 0 the divisor is the epsilon, so a zero colour stays zero instead of
                // dividing by zero.
                float value = color[c] / Math.max(sourceAlpha, epsilon);
                if (intensity > 0f) {
                    // pow is undefined below 0, where a rounding error could take 1 - value
                    float exponent = Math.max(intensity + 1f, epsilon);
                    value = 1f - (float) Math.pow(Math.max(1f - value, 0f), exponent);
                } else {
                    // Used for intensity 0 and below. At exactly 0 the exponent is 1 and the value
                    // passes through unchanged.
                    value = (float) Math.pow(value, Math.max(-intensity + 1f, epsilon));
                }
                // The three weights add up to 1, so a grey of value g yields luminance g.
                luminance += grayscaleWeights[c] * value;
            }
            // The clamp keeps the mix inside the two colours even when the curve pushes luminance
            // past 0 or 1.
            float mixing = Math.min(Math.max(luminance, 0f), 1f);
            // Example: dark (0, 0, 0, 1), light (1, 1, 1, 1), luminance 0.25 and source alpha 0.5.
            // This gives alpha 0.5, and each colour channel becomes 0.25 * 0.5 = 0.125.
            float alpha = (dark[3] * (1f - mixing) + light[3] * mixing) * sourceAlpha;
            for (int c = 0; c < 3; c++) {
                // premultiplied with the duotone's alpha
                color[c] = (dark[c] * (1f - mixing) + light[c] * mixing) * alpha;
            }
            color[3] = alpha;
        });
    }

}
