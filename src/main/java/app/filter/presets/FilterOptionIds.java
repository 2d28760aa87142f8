/*
 * Maps the no-filter choice, each duotone and LUT preset, and each filter category to the string
 * resource id of its title. A preset title shares its upper-case name, after the DUOTONE_ or LUT_
 * prefix, with its lookup drawable in LutAssetPaths. For example, LUT_CLAM pairs with
 * LutAssetPaths.CLAM. The duotone titles have no counterpart there. The class only holds constants
 * and cannot be instantiated.
 */
package app.filter.presets;

import resources.R;

/**
 * The string resource of each filter's title and of each filter category's title
 * (src/main/res/values/imgly_filter_strings.xml, each named after the id of its filter or
 * category).
 */
public final class FilterOptionIds {

    /**
     * This title belongs to FilterAsset.NONE, whose id "imgly_filter_none" is also the name of
     * this string resource.
     */
    public static final int FILTER_NONE = R.string.imgly_filter_none;

    /**
     * A constant name puts an underscore between words, but the resource name does not:
     * DUOTONE_DEEP_BLUE is imgly_duotone_deepblue. A new entry's string must be named in that
     * joined form.
     */
    public static final int DUOTONE_DESERT = R.string.imgly_duotone_desert;
    public static final int DUOTONE_PEACH = R.string.imgly_duotone_peach;
    public static final int DUOTONE_CLASH = R.string.imgly_duotone_clash;
    public static final int DUOTONE_PLUM = R.string.imgly_duotone_plum;
    public static final int DUOTONE_BREEZY = R.string.imgly_duotone_breezy;
    public static final int DUOTONE_DEEP_BLUE = R.string.imgly_duotone_deepblue;
    public static final int DUOTONE_FROG = R.string.imgly_duotone_frog;
    /**
     * DUOTONE_SUNSET and LUT_SUNSET are separate strings; the imgly_duotone_ and imgly_lut_
     * prefixes keep the two sunset titles apart.
     */
    public static final int DUOTONE_SUNSET = R.string.imgly_duotone_sunset;

    /**
     * Each LUT title is named after the id its preset class passes to its super constructor. For
     * example, ClamLutFilter uses "imgly_lut_clam", which is the name of LUT_CLAM's resource.
     */
    public static final int LUT_AD1920 = R.string.imgly_lut_ad1920;
    public static final int LUT_ANCIENT = R.string.imgly_lut_ancient;
    public static final int LUT_BLEACHED = R.string.imgly_lut_bleached;
    public static final int LUT_BLEACHED_BLUE = R.string.imgly_lut_bleachedblue;
    public static final int LUT_BLUES = R.string.imgly_lut_blues;
    public static final int LUT_BLUE_SHADOWS = R.string.imgly_lut_blueshadows;
    public static final int LUT_BREEZE = R.string.imgly_lut_breeze;
    /**
     * LUT_BW is the title of the black-and-white LUT preset, imgly_lut_bw. It is a different
     * string from CATEGORY_BW, imgly_filter_category_bw.
     */
    public static final int LUT_BW = R.string.imgly_lut_bw;
    public static final int LUT_CELSIUS = R.string.imgly_lut_celsius;
    public static final int LUT_CHEST = R.string.imgly_lut_chest;
    public static final int LUT_CLAM = R.string.imgly_lut_clam;
    public static final int LUT_CLASSIC = R.string.imgly_lut_classic;
    public static final int LUT_COLORFUL = R.string.imgly_lut_colorful;
    public static final int LUT_COOL = R.string.imgly_lut_cool;
    public static final int LUT_COTTON_CANDY = R.string.imgly_lut_cottoncandy;
    public static final int LUT_CREAMY = R.string.imgly_lut_creamy;
    public static final int LUT_EIGHTIES = R.string.imgly_lut_eighties;
    public static final int LUT_ELDER = R.string.imgly_lut_elder;
    public static final int LUT_EVENING = R.string.imgly_lut_evening;
    public static final int LUT_FALL = R.string.imgly_lut_fall;
    public static final int LUT_FIXIE = R.string.imgly_lut_fixie;
    public static final int LUT_FOOD = R.string.imgly_lut_food;
    /**
     * LUT_FRIDGE, LUT_FRONT, LUT_CLAM, LUT_GOBBLIN and LUT_HIGH_CARB are the titles of the five
     * preset classes in this package. Renaming one of these resources means changing that class's
     * id string as well.
     */
    public static final int LUT_FRIDGE = R.string.imgly_lut_fridge;
    public static final int LUT_FRONT = R.string.imgly_lut_front;
    public static final int LUT_GOBBLIN = R.string.imgly_lut_gobblin;
    public static final int LUT_HIGH_CARB = R.string.imgly_lut_highcarb;
    public static final int LUT_HIGH_CONTRAST = R.string.imgly_lut_highcontrast;
    public static final int LUT_K1 = R.string.imgly_lut_k1;
    public static final int LUT_K2 = R.string.imgly_lut_k2;
    public static final int LUT_K6 = R.string.imgly_lut_k6;
    public static final int LUT_KEEN = R.string.imgly_lut_keen;
    /**
     * The joined-name rule holds here too: K_DYNAMIC is imgly_lut_kdynamic. Its line sits after
     * KEEN, so these lines are not in strict alphabetical order.
     */
    public static final int LUT_K_DYNAMIC = R.string.imgly_lut_kdynamic;
    public static final int LUT_LENIN = R.string.imgly_lut_lenin;
    public static final int LUT_LITHO = R.string.imgly_lut_litho;
    public static final int LUT_LOMO = R.string.imgly_lut_lomo;
    public static final int LUT_LOMO100 = R.string.imgly_lut_lomo100;
    public static final int LUT_LUCID = R.string.imgly_lut_lucid;
    public static final int LUT_MELLOW = R.string.imgly_lut_mellow;
    public static final int LUT_NEAT = R.string.imgly_lut_neat;
    public static final int LUT_NO_GREEN = R.string.imgly_lut_nogreen;
    public static final int LUT_ORCHID = R.string.imgly_lut_orchid;
    public static final int LUT_PALE = R.string.imgly_lut_pale;
    public static final int LUT_PITCHED = R.string.imgly_lut_pitched;
    public static final int LUT_PLATE = R.string.imgly_lut_plate;
    public static final int LUT_POLA669 = R.string.imgly_lut_pola669;
    public static final int LUT_POLA_SX = R.string.imgly_lut_polasx;
    public static final int LUT_PRO400 = R.string.imgly_lut_pro400;
    public static final int LUT_QUOZI = R.string.imgly_lut_quozi;
    public static final int LUT_SEPIA_HIGH = R.string.imgly_lut_sepiahigh;
    public static final int LUT_SETTLED = R.string.imgly_lut_settled;
    public static final int LUT_SEVENTIES = R.string.imgly_lut_seventies;
    public static final int LUT_SIN = R.string.imgly_lut_sin;
    public static final int LUT_SOFT = R.string.imgly_lut_soft;
    public static final int LUT_STEEL = R.string.imgly_lut_steel;
    public static final int LUT_SUMMER = R.string.imgly_lut_summer;
    public static final int LUT_SUNSET = R.string.imgly_lut_sunset;
    public static final int LUT_TENDER = R.string.imgly_lut_tender;
    public static final int LUT_TEXAS = R.string.imgly_lut_texas;
    public static final int LUT_TWILIGHT = R.string.imgly_lut_twilight;
    public static final int LUT_WINTER = R.string.imgly_lut_winter;
    public static final int LUT_X400 = R.string.imgly_lut_x400;

    /**
     * Category titles share their resource names with the CATEGORY_ thumbnails in LutAssetPaths.
     * Only the resource type differs, for example R.string and R.drawable
     * imgly_filter_category_bw.
     */
    public static final int CATEGORY_DUOTONE = R.string.imgly_filter_category_duotone;
    public static final int CATEGORY_BW = R.string.imgly_filter_category_bw;
    public static final int CATEGORY_VINTAGE = R.string.imgly_filter_category_vintage;
    public static final int CATEGORY_SMOOTH = R.string.imgly_filter_category_smooth;
    public static final int CATEGORY_COLD = R.string.imgly_filter_category_cold;
    public static final int CATEGORY_WARM = R.string.imgly_filter_category_warm;
    public static final int CATEGORY_LEGACY = R.string.imgly_filter_category_legacy;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private FilterOptionIds() {
    }
}
