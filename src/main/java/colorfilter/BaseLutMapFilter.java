/*
 * Maps every pixel of an image through a 3D colour lookup table stored as a 2D texture. In that
 * texture each blue level owns one tile, and red and green run along the tile's x and y axes. Each
 * setter resolves its uniform's location once and caches it until onHandlesInvalidated sets it
 * back to -1. It then sends the value through GLES20, which writes to whichever program is current
 * at that moment, and keeps a copy in a field. drawStandIn repeats the fragment shader's
 * arithmetic on the CPU from those kept copies and draws the result onto a Canvas.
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

public abstract class BaseLutMapFilter extends GlProgram {

    /**
     * A value of -1 means the location is not known yet, so the next call to the matching setter
     * fetches it with getUniform and later calls reuse it.
     */
    private int intensityLocation = -1;
    private int hTileCountLocation = -1;
    private int imageLocation = -1;
    private int vTileCountLocation = -1;
    private int texResLocation = -1;
    private int lutTextureLocation = -1;

    // The uniform values as given; GLES20 does nothing on this host, and drawStandIn reads them
    private float intensity;
    private float hTileCount;
    private float vTileCount;
    private float texRes;
    private ImageResult inputImage;
    private ImageResult lutTexture;

    /**
     * The fragment shader scales each unpremultiplied channel by its range and reads the lookup
     * texels at the floor and ceil of red, green and blue. It then blends them trilinearly and
     * mixes the result with the input by intensity. Worked example with texRes 512 and 8 by 8
     * tiles: all three ranges are 63 and each tile is 64 pixels wide. Blue 0.5 scales to 31.5, so
     * the floor tile 31 sits at column 7, row 3, pixel (448, 192). The ceil tile 32 sits at column
     * 0, row 4, pixel (0, 256), and the two are mixed half and half.
     */
    public BaseLutMapFilter() {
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
                + "// Lut-Texture with config MIN_FILTER and MAG_FILTER: GL_NEAREST, WRAP_S and WRAP_T: CLAMP_TO_EDGE, MIPMAP: NO!!!\n"
                + "uniform sampler2D u_lutTexture;\n"
                + "\n"
                + "uniform float u_texRes;     // Texture-Resolution, must be power of 2: 64, 128, 256, 512, 1024, 2048, 4096\n"
                + "uniform float u_hTileCount; // Horizontal Blue Tiles\n"
                + "uniform float u_vTileCount; // Vertical Blue Tiles\n"
                + "uniform float u_intensity;  // Internsity of the mapped color range(0.0 - 1.0). (Values over 1.0 are possible and do intense the color differenz it's a nice effect.)\n"
                + "\n"
                + "varying vec2 v_texCoord;\n"
                + "\n"
                + "const float EPSILON = 0.000001;\n"
                + "\n"
                + "// Try to get the exact pixel of the lut map image\n"
                + "vec3 lutColor(int texPosX, int texPosY) {\n"
                + "    return texture2D(u_lutTexture, (0.5 / u_texRes) + vec2(float(texPosX), float(texPosY)) / u_texRes).rgb;\n"
                + "}\n"
                + "\n"
                + "vec3 bilinearInterpolate(vec3 cRfGf, vec3 cRfGc, vec3 cRcGf, vec3 cRcGc, float redFract, float greenFract) {\n"
                + "    return mix(mix(cRfGf, cRcGf, redFract), mix(cRfGc, cRcGc, redFract), greenFract);\n"
                + "}\n"
                + "\n"
                + "void main() {\n"
                + "    vec4 inputColor = clamp(texture2D(u_image, v_texCoord), 0.0, 1.0);\n"
                + "\n"
                + "    // Revert premultiplied alpha\n"
                + "    vec3 sourceColor = vec3(inputColor.rgb / max(inputColor.a, EPSILON));\n"
                + "\n"
                + "    //float rRange = floor(u_texRes / u_hTileCount - 1.0);\n"
                + "    //float gRange = floor(u_texRes / u_vTileCount - 1.0);\n"
                + "    //float bRange = floor(u_hTileCount * u_hTileCount - 1.0);\n"
                + "\n"
                + "    vec3 ranges;\n"
                + "    ranges.r = floor(u_texRes / u_hTileCount - 1.0);\n"
                + "    ranges.g = floor(u_texRes / u_vTileCount - 1.0);\n"
                + "    ranges.b = floor(u_hTileCount * u_vTileCount - 1.0);\n"
                + "\n"
                + "    ivec3 floorColor = ivec3(sourceColor * ranges);\n"
                + "    ivec3 ceilColor  = ivec3(ceil(sourceColor * ranges));\n"
                + "\n"
                + "    ivec2 tileCount = ivec2(u_hTileCount, u_vTileCount);\n"
                + "\n"
                + "    ivec2 tileFloor; // Blue tile index\n"
                + "    tileFloor.y = floorColor.b / tileCount.x;\n"
                + "    tileFloor.x = floorColor.b - (tileFloor.y * tileCount.x);\n"
                + "\n"
                + "    ivec2 tileCeil; // Blue tile index\n"
                + "    tileCeil.y = ceilColor.b / tileCount.x;\n"
                + "    tileCeil.x = ceilColor.b - (tileCeil.y * tileCount.x);\n"
                + "\n"
                + "    // Map tile index to tile pixel pos.\n"
                + "    tileFloor *= ivec2(u_texRes) / tileCount;\n"
                + "    tileCeil  *= ivec2(u_texRes) / tileCount;\n"
                + "\n"
                + "    vec3 lutPrecisionFracts = fract(sourceColor * ranges);\n"
                + "\n"
                + "    // Interpolate between red and green\n"
                + "    vec3 lutColorFB = bilinearInterpolate(\n"
                + "        lutColor(tileFloor.x + floorColor.r, tileFloor.y + floorColor.g),\n"
                + "        lutColor(tileFloor.x + floorColor.r, tileFloor.y + ceilColor.g),\n"
                + "        lutColor(tileFloor.x + ceilColor.r,  tileFloor.y + floorColor.g),\n"
                + "        lutColor(tileFloor.x + ceilColor.r,  tileFloor.y + ceilColor.g),\n"
                + "        lutPrecisionFracts.r,\n"
                + "        lutPrecisionFracts.g\n"
                + "    );\n"
                + "    vec3 lutColorCB = bilinearInterpolate(\n"
                + "        lutColor(tileCeil.x + floorColor.r, tileCeil.y + floorColor.g),\n"
                + "        lutColor(tileCeil.x + floorColor.r, tileCeil.y + ceilColor.g),\n"
                + "        lutColor(tileCeil.x + ceilColor.r,  tileCeil.y + floorColor.g),\n"
                + "        lutColor(tileCeil.x + ceilColor.r,  tileCeil.y + ceilColor.g),\n"
                + "        lutPrecisionFracts.r,\n"
                + "        lutPrecisionFracts.g\n"
                + "    );\n"
                + "\n"
                + "    // Interpolate between the blue values\n"
                + "    vec3 interpolation = mix(lutColorFB, lutColorCB, lutPrecisionFracts.b);\n"
                + "\n"
                + "    // Mix the intensity and do premultiplie alpha\n"
                + "    gl_FragColor = clamp(mix(inputColor, vec4(interpolation.rgb * inputColor.a, inputColor.a), u_intensity), 0.0, 1.0);\n"
                + "}")
        );
    }

    /**
     * Number of blue tiles per row of the lookup image. Dividing texRes by it gives the tile
     * width. It also splits a blue index into a tile column (the remainder) and a row (the
     * quotient).
     */
    public void setHTileCount(float hTileCount) {
        if (hTileCountLocation == -1) {
            hTileCountLocation = getUniform("u_hTileCount");
        }
        GLES20.glUniform1f(hTileCountLocation, hTileCount);
        this.hTileCount = hTileCount;
    }

    /**
     * The image goes to texture unit 0. It is also kept so drawStandIn can read it when texture(0)
     * returns null.
     */
    public void bindInputImage(ImageResult inputImage) {
        if (imageLocation == -1) {
            imageLocation = getUniform("u_image");
        }
        inputImage.bindToUnit(imageLocation, GLES20.GL_TEXTURE0);
        this.inputImage = inputImage;
    }

    /**
     * Weight of the final mix. 0 returns the input colour, 1 returns the looked-up colour with the
     * input alpha applied.
     */
    public void setIntensity(float intensity) {
        if (intensityLocation == -1) {
            intensityLocation = getUniform("u_intensity");
        }
        GLES20.glUniform1f(intensityLocation, intensity);
        this.intensity = intensity;
    }

    /**
     * The lookup image goes to texture unit 1. lutColor addresses single texels of it by pixel
     * position rather than sampling it smoothly.
     */
    public void bindLutTexture(ImageResult lutTexture) {
        if (lutTextureLocation == -1) {
            lutTextureLocation = getUniform("u_lutTexture");
        }
        lutTexture.bindToUnit(lutTextureLocation, GLES20.GL_TEXTURE1);
        this.lutTexture = lutTexture;
    }

    /**
     * Side length of the lookup image in pixels. Texel x is read at (x + 0.5) / texRes, so when
     * this matches the image size every read lands on a texel centre.
     */
    public void setTexRes(float texRes) {
        if (texResLocation == -1) {
            texResLocation = getUniform("u_texRes");
        }
        GLES20.glUniform1f(texResLocation, texRes);
        this.texRes = texRes;
    }

    /**
     * Number of blue tiles per column. texRes divided by it gives the tile height and the green
     * range.
     */
    public void setVTileCount(float vTileCount) {
        if (vTileCountLocation == -1) {
            vTileCountLocation = getUniform("u_vTileCount");
        }
        GLES20.glUniform1f(vTileCountLocation, vTileCount);
        this.vTileCount = vTileCount;
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void onHandlesInvalidated() {
        imageLocation = -1;
        hTileCountLocation = -1;
        intensityLocation = -1;
        texResLocation = -1;
        vTileCountLocation = -1;
        lutTextureLocation = -1;
    }

    /**
     * Does on the CPU what the fragment shader above does, pixel by pixel, with the values given
     * to the setters. Without a lookup image, or with tile counts below 1 or a texRes of 0 (the
     * shader's result is undefined then), the input is drawn unchanged.
     */
    @Override
    public void drawStandIn(Canvas target, Rect source, RectF destination) {
        // The result of texture(0) takes precedence; the image given to bindInputImage is used
        // only when that result is null. The lookup image is chosen the same way from texture(1).
        ImageResult image = texture(0) != null ? texture(0) : inputImage;
        ImageResult lut = texture(1) != null ? texture(1) : lutTexture;
        Bitmap imageBitmap = image != null ? image.getBitmap() : null;
        Bitmap lutBitmap = lut != null ? lut.getBitmap() : null;
        // Without an input bitmap nothing is drawn at all, not even the unchanged image.
        if (imageBitmap == null) {
            return;
        }
        if (lutBitmap == null || texRes < 1f || hTileCount < 1f || vTileCount < 1f) {
            super.drawStandIn(target, source, destination);
            return;
        }

        final int lutWidth = lutBitmap.getWidth();
        final int lutHeight = lutBitmap.getHeight();
        // The whole lookup image is copied into an int array once per draw, so each per-pixel read
        // is a plain array index.
        final int[] lutPixels = new int[lutWidth * lutHeight];
        lutBitmap.getPixels(lutPixels, 0, lutWidth, 0, 0, lutWidth, lutHeight);

        // Copied into locals so every pixel of this draw uses the values as they were when the
        // call started.
        final float texRes = this.texRes;
        final float intensity = this.intensity;
        // Same ranges as the shader. With texRes 512 and tile counts 8 and 8 this gives floor(63),
        // floor(63) and floor(63), that is 63 steps per channel.
        final float[] ranges = {
            (float) Math.floor(texRes / hTileCount - 1f),
            (float) Math.floor(texRes / vTileCount - 1f),
            (float) Math.floor(hTileCount * vTileCount - 1f)
        };
        // Integer division, as in the shader's ivec2 division. 512 / 8 gives 64, while a texRes of
        // 500 with 8 tiles gives 62 and leaves the remainder unused.
        final int tileCountX = (int) hTileCount;
        final int tileSizeX = (int) texRes / tileCountX;
        final int tileSizeY = (int) texRes / (int) vTileCount;

        // The eight lut colours around a source colour: index (ceilB * 4 + ceilR * 2 + ceilG) * 3
        final float[] lutColors = new float[8 * 3];
        // Scratch arrays are allocated once here and overwritten for each pixel, so the per-pixel
        // lambda allocates nothing.
        final float[] texel = new float[4];
        final float[] sourceColor = new float[3];
        final int[] floorColor = new int[3];
        final int[] ceilColor = new int[3];
        final float[] fracts = new float[3];

        // The lambda receives one pixel's four components in rgba and overwrites them in place
        // with the filtered colour.
        FragmentStandIn.draw(target, imageBitmap, source, destination, getPaint(), rgba -> {
            for (int c = 0; c < 3; c++) {
                // Revert premultiplied alpha (the input is clamped to 0..1 already)
                sourceColor[c] = rgba[c] / Math.max(rgba[3], 0.000001f);
                // For a non-negative value the int cast equals the floor. With 0.5 and range 63
                // this gives 31.5, floor 31, ceil 32 and fraction 0.5. An exact integer makes
                // floor and ceil equal and the fraction 0, so both neighbours are the same texel.
                float scaled = sourceColor[c] * ranges[c];
                floorColor[c] = (int) scaled;
                ceilColor[c] = (int) Math.ceil(scaled);
                fracts[c] = scaled - (float) Math.floor(scaled);
            }
            // b picks the floor blue tile (0) or the ceil blue tile (1). The blue index becomes a
            // tile row by division and a column by remainder. For example, 31 with 8 tiles per row
            // gives row 3, column 7, which becomes pixel offset (448, 192) with 64-pixel tiles.
            for (int b = 0; b < 2; b++) {
                int blue = b == 0 ? floorColor[2] : ceilColor[2];
                int tileY = blue / tileCountX;
                int tileX = blue - tileY * tileCountX;
                tileX *= tileSizeX;
                tileY *= tileSizeY;
                for (int r = 0; r < 2; r++) {
                    for (int g = 0; g < 2; g++) {
                        // Inside the tile, red picks the column and green the row, each at its
                        // floor or ceil value.
                        int x = tileX + (r == 0 ? floorColor[0] : ceilColor[0]);
                        int y = tileY + (g == 0 ? floorColor[1] : ceilColor[1]);
                        // lutColor: NEAREST, CLAMP_TO_EDGE at (0.5 / u_texRes) + vec2(x, y) / u_texRes
                        int column = texelIndex((0.5f / texRes) + x / texRes, lutWidth);
                        // The lookup array is row-major, so the texel sits at row * lutWidth +
                        // column.
                        int row = texelIndex((0.5f / texRes) + y / texRes, lutHeight);
                        FragmentStandIn.texel(lutPixels[row * lutWidth + column], texel);
                        // Only the first three texel entries, the colour, are copied into the slot
                        // for this blue, red and green combination.
                        System.arraycopy(texel, 0, lutColors, (b * 4 + r * 2 + g) * 3, 3);
                    }
                }
            }
            // Saved before the loop, because the loop overwrites rgba's colour entries but the
            // premultiply needs the original alpha.
            float alpha = rgba[3];
            for (int c = 0; c < 3; c++) {
                // bilinear between red and green in both blue tiles, then linear between the tiles
                float floorBlue = mix(
                    mix(lutColors[c], lutColors[2 * 3 + c], fracts[0]),
                    mix(lutColors[3 + c], lutColors[3 * 3 + c], fracts[0]),
                    fracts[1]);
                float ceilBlue = mix(
                    mix(lutColors[4 * 3 + c], lutColors[6 * 3 + c], fracts[0]),
                    mix(lutColors[5 * 3 + c], lutColors[7 * 3 + c], fracts[0]),
                    fracts[1]);
                float interpolation = mix(floorBlue, ceilBlue, fracts[2]);
                // Mix the intensity and premultiply alpha
                rgba[c] = mix(rgba[c], interpolation * alpha, intensity);
            }
            // Both ends of this mix are the source alpha, so alpha is left unchanged, as in the
            // shader, where both vec4 operands carry inputColor.a.
            rgba[3] = mix(alpha, alpha, intensity);
        });
    }

    // The texel a NEAREST, CLAMP_TO_EDGE sampler reads at texture coordinate position
    private static int texelIndex(float position, int size) {
        // Position times size is floored and then clamped to 0..size-1. Texel 448 of a 512 lookup
        // image gives 448.5 / 512 * 512 = 448.5, which floors to 448. With a 256-pixel image the
        // same position gives 224.25, which floors to 224.
        return (int) Math.min(Math.max((float) Math.floor(position * size), 0f), size - 1f);
    }

    // GLSL mix
    private static float mix(float x, float y, float a) {
        // Linear blend from x at a = 0 to y at a = 1. For example, mix(2, 4, 0.25) = 2.5, and a
        // above 1 extrapolates past y.
        return x * (1f - a) + y * a;
    }

}
