package colorfilter;

import android.opengl.GLES20;

import ly.img.android.opengl.canvas.d_2;
import ly.img.android.opengl.canvas.i_2;
import ly.img.android.opengl.canvas.l_2;

import texture.ImageResult;

/**
 * Maps each pixel through a tiled lookup texture. Red runs across a tile, green runs down it, and
 * the blue level picks the tile.
 */
public abstract class BaseLutMapFilter extends i_2 {

    private int intensityLocation = -1;
    private int hTileCountLocation = -1;
    private int imageLocation = -1;
    private int vTileCountLocation = -1;
    private int texResLocation = -1;
    private int lutTextureLocation = -1;

    /**
     * With texRes 512 and an 8x8 tile grid, each channel has 64 levels (all ranges are 63). Blue
     * level 63 is in tile column 7, row 7, at pixel offset 448,448. Alpha is undone before the
     * lookup and reapplied afterwards.
     */
    public BaseLutMapFilter() {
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
     * The location is cached after the first lookup; -1 means it has not been fetched yet. texRes
     * should be a multiple of both tile counts, because the tile offsets use integer division.
     */
    public void setHTileCount(float hTileCount) {
        if (hTileCountLocation == -1) {
            hTileCountLocation = o("u_hTileCount");
        }
        GLES20.glUniform1f(hTileCountLocation, hTileCount);
    }

    /**
     * The input image is bound to unit 0 and the lookup texture to unit 1, so the two must stay on
     * different units.
     */
    public void bindInputImage(ImageResult inputImage) {
        if (imageLocation == -1) {
            imageLocation = o("u_image");
        }
        inputImage.bindToUnit(imageLocation, GLES20.GL_TEXTURE0);
    }

    /**
     * 0 keeps the input and 1 applies the full mapping. Values above 1 push past the mapped color,
     * and the output is clamped to 0..1.
     */
    public void setIntensity(float intensity) {
        if (intensityLocation == -1) {
            intensityLocation = o("u_intensity");
        }
        GLES20.glUniform1f(intensityLocation, intensity);
    }

    public void bindLutTexture(ImageResult lutTexture) {
        if (lutTextureLocation == -1) {
            lutTextureLocation = o("u_lutTexture");
        }
        lutTexture.bindToUnit(lutTextureLocation, GLES20.GL_TEXTURE1);
    }

    /**
     * Divides both texture axes, so the lookup texture is read as square. Samples are shifted by
     * 0.5 / texRes so they land on texel centers.
     */
    public void setTexRes(float texRes) {
        if (texResLocation == -1) {
            texResLocation = o("u_texRes");
        }
        GLES20.glUniform1f(texResLocation, texRes);
    }

    public void setVTileCount(float vTileCount) {
        if (vTileCountLocation == -1) {
            vTileCountLocation = o("u_vTileCount");
        }
        GLES20.glUniform1f(vTileCountLocation, vTileCount);
    }


    // Uniform locations must be looked up again after the program handles become invalid
    @Override
    public void t() {
        imageLocation = -1;
        hTileCountLocation = -1;
        intensityLocation = -1;
        texResLocation = -1;
        vTileCountLocation = -1;
        lutTextureLocation = -1;
    }

}
