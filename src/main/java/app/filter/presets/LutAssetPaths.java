/*
 * Maps each LUT preset and each filter category to the drawable resource id of its lookup image or
 * thumbnail. A preset class hands its entry to ImageSource.create, as ClamLutFilter does with
 * CLAM. It also declares the grid layout the image must match: 5, 5, 128 for the five presets
 * shown. The fields mirror the LUT_ and CATEGORY_ fields of FilterOptionIds, without the LUT_
 * prefix. There are no drawables here for the duotone filters or for the no-filter choice.
 */
package app.filter.presets;

import resources.R;

/**
 * The drawable resource of each preset's lookup image and of each filter category's thumbnail
 * (src/main/res/drawable-nodpi, each named after the id of its preset or category). The lookup
 * images are identity LUTs in the layout their preset declares, so a preset changes nothing
 * until its real LUT replaces the file; the thumbnails are plain placeholders.
 */
public final class LutAssetPaths {

    /**
     * Multi-word constants drop the underscore in the resource name, so BLEACHED_BLUE is
     * imgly_lut_bleachedblue. A drawable added for a new preset has to follow that joined naming.
     */
    public static final int AD1920 = R.drawable.imgly_lut_ad1920;
    public static final int ANCIENT = R.drawable.imgly_lut_ancient;
    public static final int BLEACHED = R.drawable.imgly_lut_bleached;
    public static final int BLEACHED_BLUE = R.drawable.imgly_lut_bleachedblue;
    public static final int BLUES = R.drawable.imgly_lut_blues;
    public static final int BLUE_SHADOWS = R.drawable.imgly_lut_blueshadows;
    public static final int BREEZE = R.drawable.imgly_lut_breeze;
    public static final int BW = R.drawable.imgly_lut_bw;
    public static final int CELSIUS = R.drawable.imgly_lut_celsius;
    public static final int CHEST = R.drawable.imgly_lut_chest;
    /**
     * ClamLutFilter loads this through ImageSource.create. FridgeLutFilter, FrontLutFilter,
     * GobblinLutFilter and HighCarbLutFilter do the same with FRIDGE, FRONT, GOBBLIN and
     * HIGH_CARB.
     */
    public static final int CLAM = R.drawable.imgly_lut_clam;
    public static final int CLASSIC = R.drawable.imgly_lut_classic;
    public static final int COLORFUL = R.drawable.imgly_lut_colorful;
    public static final int COOL = R.drawable.imgly_lut_cool;
    public static final int COTTON_CANDY = R.drawable.imgly_lut_cottoncandy;
    public static final int CREAMY = R.drawable.imgly_lut_creamy;
    public static final int EIGHTIES = R.drawable.imgly_lut_eighties;
    public static final int ELDER = R.drawable.imgly_lut_elder;
    public static final int EVENING = R.drawable.imgly_lut_evening;
    public static final int FALL = R.drawable.imgly_lut_fall;
    public static final int FIXIE = R.drawable.imgly_lut_fixie;
    public static final int FOOD = R.drawable.imgly_lut_food;
    public static final int FRIDGE = R.drawable.imgly_lut_fridge;
    public static final int FRONT = R.drawable.imgly_lut_front;
    public static final int GOBBLIN = R.drawable.imgly_lut_gobblin;
    public static final int HIGH_CARB = R.drawable.imgly_lut_highcarb;
    public static final int HIGH_CONTRAST = R.drawable.imgly_lut_highcontrast;
    public static final int K1 = R.drawable.imgly_lut_k1;
    public static final int K2 = R.drawable.imgly_lut_k2;
    public static final int K6 = R.drawable.imgly_lut_k6;
    public static final int KEEN = R.drawable.imgly_lut_keen;
    public static final int K_DYNAMIC = R.drawable.imgly_lut_kdynamic;
    /**
     * Each field here is named like its title in FilterOptionIds minus the prefix. LENIN here
     * pairs with LUT_LENIN there.
     */
    public static final int LENIN = R.drawable.imgly_lut_lenin;
    public static final int LITHO = R.drawable.imgly_lut_litho;
    public static final int LOMO = R.drawable.imgly_lut_lomo;
    public static final int LOMO100 = R.drawable.imgly_lut_lomo100;
    public static final int LUCID = R.drawable.imgly_lut_lucid;
    public static final int MELLOW = R.drawable.imgly_lut_mellow;
    public static final int NEAT = R.drawable.imgly_lut_neat;
    public static final int NO_GREEN = R.drawable.imgly_lut_nogreen;
    public static final int ORCHID = R.drawable.imgly_lut_orchid;
    public static final int PALE = R.drawable.imgly_lut_pale;
    public static final int PITCHED = R.drawable.imgly_lut_pitched;
    public static final int PLATE = R.drawable.imgly_lut_plate;
    public static final int POLA669 = R.drawable.imgly_lut_pola669;
    public static final int POLA_SX = R.drawable.imgly_lut_polasx;
    public static final int PRO400 = R.drawable.imgly_lut_pro400;
    public static final int QUOZI = R.drawable.imgly_lut_quozi;
    public static final int SEPIA_HIGH = R.drawable.imgly_lut_sepiahigh;
    public static final int SETTLED = R.drawable.imgly_lut_settled;
    public static final int SEVENTIES = R.drawable.imgly_lut_seventies;
    public static final int SIN = R.drawable.imgly_lut_sin;
    public static final int SOFT = R.drawable.imgly_lut_soft;
    public static final int STEEL = R.drawable.imgly_lut_steel;
    public static final int SUMMER = R.drawable.imgly_lut_summer;
    public static final int SUNSET = R.drawable.imgly_lut_sunset;
    public static final int TENDER = R.drawable.imgly_lut_tender;
    public static final int TEXAS = R.drawable.imgly_lut_texas;
    public static final int TWILIGHT = R.drawable.imgly_lut_twilight;
    public static final int WINTER = R.drawable.imgly_lut_winter;
    public static final int X400 = R.drawable.imgly_lut_x400;

    /**
     * Thumbnails for the filter categories. Each shares its resource name with the category title
     * string of the same CATEGORY_ name in FilterOptionIds.
     */
    public static final int CATEGORY_DUOTONE = R.drawable.imgly_filter_category_duotone;
    public static final int CATEGORY_BW = R.drawable.imgly_filter_category_bw;
    public static final int CATEGORY_VINTAGE = R.drawable.imgly_filter_category_vintage;
    public static final int CATEGORY_SMOOTH = R.drawable.imgly_filter_category_smooth;
    public static final int CATEGORY_COLD = R.drawable.imgly_filter_category_cold;
    public static final int CATEGORY_WARM = R.drawable.imgly_filter_category_warm;
    public static final int CATEGORY_LEGACY = R.drawable.imgly_filter_category_legacy;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private LutAssetPaths() {
    }
}
