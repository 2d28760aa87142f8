/*
 * Builds the two-level filter menu as a DataSourceIdItemList: a top-level none entry followed by
 * seven category entries, each wrapping a sub-list of filter entries whose ids are the ones used
 * by the preset classes in this package. The method reuses one scratch sub-list for every
 * category. It fills that list with one category's entries, passes it to that category's
 * constructor, then clears it before the next category is filled. Keeping the steps in that order
 * stops a category from picking up another category's entries.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList;

/**
 * Declared abstract with only a static member, so callers use createDefaultFilterList directly and
 * the class itself cannot be instantiated with new.
 */
public abstract class FilterListFactory {
    /**
     * The order of the addItem calls is the order of entries in the returned list. Each entry's id
     * string must equal the id passed by its preset class, for example "imgly_lut_fall" in
     * FallLutFilter. Every call returns a freshly built list.
     */
    public static DataSourceIdItemList createDefaultFilterList() {
        // The list that is returned; it ends with eight entries, the none entry plus seven
        // categories.
        DataSourceIdItemList filterList = new DataSourceIdItemList();
        // Scratch list reused for every category; at any moment it holds only the entries of the
        // category currently being built.
        DataSourceIdItemList subList = new DataSourceIdItemList();

        // The none entry is added first and outside any category, so it stays at the top level
        // rather than inside a sub-list.
        filterList.addItem(new panelitem.FilterItem("imgly_filter_none", FilterOptionIds.FILTER_NONE));

        // Duotone category, eight entries. Duotone ids use the imgly_duotone_ prefix, so
        // imgly_duotone_sunset here and imgly_lut_sunset in the warm category are distinct entries
        // for two different preset classes.
        subList.addItem(new panelitem.FilterItem("imgly_duotone_desert", FilterOptionIds.DUOTONE_DESERT));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_peach", FilterOptionIds.DUOTONE_PEACH));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_clash", FilterOptionIds.DUOTONE_CLASH));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_plum", FilterOptionIds.DUOTONE_PLUM));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_breezy", FilterOptionIds.DUOTONE_BREEZY));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_deepblue", FilterOptionIds.DUOTONE_DEEP_BLUE));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_frog", FilterOptionIds.DUOTONE_FROG));
        subList.addItem(new panelitem.FilterItem("imgly_duotone_sunset", FilterOptionIds.DUOTONE_SUNSET));
        // A category entry takes its id, its FilterOptionIds constant, an ImageSource from the
        // matching LutAssetPaths CATEGORY_ constant, and the sub-list filled just above. It must
        // be added after its items and before the clear.
        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_duotone", FilterOptionIds.CATEGORY_DUOTONE, ImageSource.create(LutAssetPaths.CATEGORY_DUOTONE), subList));
        // Emptying the scratch list here keeps the duotone entries from being passed again with
        // the bw entries below. Removing any clear in this method would make each later category
        // receive the entries of all earlier ones as well.
        subList.clear();

        // Seven entries for the bw category. LUT ids are the preset name in lowercase with no
        // separators after imgly_lut_, as with imgly_lut_sepiahigh for SepiaHighLutFilter.
        subList.addItem(new panelitem.FilterItem("imgly_lut_ad1920", FilterOptionIds.LUT_AD1920));
        subList.addItem(new panelitem.FilterItem("imgly_lut_bw", FilterOptionIds.LUT_BW));
        subList.addItem(new panelitem.FilterItem("imgly_lut_x400", FilterOptionIds.LUT_X400));
        subList.addItem(new panelitem.FilterItem("imgly_lut_litho", FilterOptionIds.LUT_LITHO));
        subList.addItem(new panelitem.FilterItem("imgly_lut_sepiahigh", FilterOptionIds.LUT_SEPIA_HIGH));
        subList.addItem(new panelitem.FilterItem("imgly_lut_plate", FilterOptionIds.LUT_PLATE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_sin", FilterOptionIds.LUT_SIN));

        // Built from the same scratch list, which now holds only the seven bw entries because of
        // the clear above.
        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_bw", FilterOptionIds.CATEGORY_BW, ImageSource.create(LutAssetPaths.CATEGORY_BW), subList));
        subList.clear();

        // Five vintage entries. A new category follows this same pattern: add its items, construct
        // its FilterCategoryItem with a CATEGORY_ id and asset, then clear.
        subList.addItem(new panelitem.FilterItem("imgly_lut_blues", FilterOptionIds.LUT_BLUES));
        subList.addItem(new panelitem.FilterItem("imgly_lut_front", FilterOptionIds.LUT_FRONT));
        subList.addItem(new panelitem.FilterItem("imgly_lut_texas", FilterOptionIds.LUT_TEXAS));
        subList.addItem(new panelitem.FilterItem("imgly_lut_celsius", FilterOptionIds.LUT_CELSIUS));
        subList.addItem(new panelitem.FilterItem("imgly_lut_cool", FilterOptionIds.LUT_COOL));

        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_vintage", FilterOptionIds.CATEGORY_VINTAGE, ImageSource.create(LutAssetPaths.CATEGORY_VINTAGE), subList));
        subList.clear();

        // Six smooth entries; ids with digits such as imgly_lut_pola669 keep the digits as written
        // in the class name Pola669LutFilter.
        subList.addItem(new panelitem.FilterItem("imgly_lut_chest", FilterOptionIds.LUT_CHEST));
        subList.addItem(new panelitem.FilterItem("imgly_lut_winter", FilterOptionIds.LUT_WINTER));
        subList.addItem(new panelitem.FilterItem("imgly_lut_kdynamic", FilterOptionIds.LUT_K_DYNAMIC));
        subList.addItem(new panelitem.FilterItem("imgly_lut_fall", FilterOptionIds.LUT_FALL));
        subList.addItem(new panelitem.FilterItem("imgly_lut_lenin", FilterOptionIds.LUT_LENIN));
        subList.addItem(new panelitem.FilterItem("imgly_lut_pola669", FilterOptionIds.LUT_POLA669));

        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_smooth", FilterOptionIds.CATEGORY_SMOOTH, ImageSource.create(LutAssetPaths.CATEGORY_SMOOTH), subList));
        subList.clear();

        // Six cold entries, including imgly_lut_bleachedblue and imgly_lut_blueshadows, whose ids
        // join the class name's words without separators.
        subList.addItem(new panelitem.FilterItem("imgly_lut_elder", FilterOptionIds.LUT_ELDER));
        subList.addItem(new panelitem.FilterItem("imgly_lut_orchid", FilterOptionIds.LUT_ORCHID));
        subList.addItem(new panelitem.FilterItem("imgly_lut_bleached", FilterOptionIds.LUT_BLEACHED));
        subList.addItem(new panelitem.FilterItem("imgly_lut_bleachedblue", FilterOptionIds.LUT_BLEACHED_BLUE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_breeze", FilterOptionIds.LUT_BREEZE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_blueshadows", FilterOptionIds.LUT_BLUE_SHADOWS));

        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_cold", FilterOptionIds.CATEGORY_COLD, ImageSource.create(LutAssetPaths.CATEGORY_COLD), subList));
        subList.clear();

        // Five warm entries; this category is added after cold and before legacy, which fixes
        // where it appears in the returned list.
        subList.addItem(new panelitem.FilterItem("imgly_lut_sunset", FilterOptionIds.LUT_SUNSET));
        subList.addItem(new panelitem.FilterItem("imgly_lut_eighties", FilterOptionIds.LUT_EIGHTIES));
        subList.addItem(new panelitem.FilterItem("imgly_lut_evening", FilterOptionIds.LUT_EVENING));
        subList.addItem(new panelitem.FilterItem("imgly_lut_k2", FilterOptionIds.LUT_K2));
        subList.addItem(new panelitem.FilterItem("imgly_lut_nogreen", FilterOptionIds.LUT_NO_GREEN));

        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_warm", FilterOptionIds.CATEGORY_WARM, ImageSource.create(LutAssetPaths.CATEGORY_WARM), subList));
        subList.clear();

        // Legacy category, the largest with 32 entries; across all seven categories there are 69
        // filter entries besides none (8 + 7 + 5 + 6 + 6 + 5 + 32).
        subList.addItem(new panelitem.FilterItem("imgly_lut_ancient", FilterOptionIds.LUT_ANCIENT));
        subList.addItem(new panelitem.FilterItem("imgly_lut_cottoncandy", FilterOptionIds.LUT_COTTON_CANDY));
        subList.addItem(new panelitem.FilterItem("imgly_lut_classic", FilterOptionIds.LUT_CLASSIC));
        subList.addItem(new panelitem.FilterItem("imgly_lut_colorful", FilterOptionIds.LUT_COLORFUL));
        subList.addItem(new panelitem.FilterItem("imgly_lut_creamy", FilterOptionIds.LUT_CREAMY));
        subList.addItem(new panelitem.FilterItem("imgly_lut_fixie", FilterOptionIds.LUT_FIXIE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_food", FilterOptionIds.LUT_FOOD));
        subList.addItem(new panelitem.FilterItem("imgly_lut_fridge", FilterOptionIds.LUT_FRIDGE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_clam", FilterOptionIds.LUT_CLAM));
        subList.addItem(new panelitem.FilterItem("imgly_lut_gobblin", FilterOptionIds.LUT_GOBBLIN));
        subList.addItem(new panelitem.FilterItem("imgly_lut_highcontrast", FilterOptionIds.LUT_HIGH_CONTRAST));
        subList.addItem(new panelitem.FilterItem("imgly_lut_highcarb", FilterOptionIds.LUT_HIGH_CARB));
        subList.addItem(new panelitem.FilterItem("imgly_lut_k1", FilterOptionIds.LUT_K1));
        subList.addItem(new panelitem.FilterItem("imgly_lut_k6", FilterOptionIds.LUT_K6));
        subList.addItem(new panelitem.FilterItem("imgly_lut_keen", FilterOptionIds.LUT_KEEN));
        subList.addItem(new panelitem.FilterItem("imgly_lut_lomo", FilterOptionIds.LUT_LOMO));
        subList.addItem(new panelitem.FilterItem("imgly_lut_lomo100", FilterOptionIds.LUT_LOMO100));
        subList.addItem(new panelitem.FilterItem("imgly_lut_lucid", FilterOptionIds.LUT_LUCID));
        subList.addItem(new panelitem.FilterItem("imgly_lut_mellow", FilterOptionIds.LUT_MELLOW));
        subList.addItem(new panelitem.FilterItem("imgly_lut_neat", FilterOptionIds.LUT_NEAT));
        subList.addItem(new panelitem.FilterItem("imgly_lut_pale", FilterOptionIds.LUT_PALE));
        subList.addItem(new panelitem.FilterItem("imgly_lut_pitched", FilterOptionIds.LUT_PITCHED));
        subList.addItem(new panelitem.FilterItem("imgly_lut_polasx", FilterOptionIds.LUT_POLA_SX));
        subList.addItem(new panelitem.FilterItem("imgly_lut_pro400", FilterOptionIds.LUT_PRO400));
        subList.addItem(new panelitem.FilterItem("imgly_lut_quozi", FilterOptionIds.LUT_QUOZI));
        subList.addItem(new panelitem.FilterItem("imgly_lut_settled", FilterOptionIds.LUT_SETTLED));
        subList.addItem(new panelitem.FilterItem("imgly_lut_seventies", FilterOptionIds.LUT_SEVENTIES));
        subList.addItem(new panelitem.FilterItem("imgly_lut_soft", FilterOptionIds.LUT_SOFT));
        subList.addItem(new panelitem.FilterItem("imgly_lut_steel", FilterOptionIds.LUT_STEEL));
        subList.addItem(new panelitem.FilterItem("imgly_lut_summer", FilterOptionIds.LUT_SUMMER));
        subList.addItem(new panelitem.FilterItem("imgly_lut_tender", FilterOptionIds.LUT_TENDER));
        subList.addItem(new panelitem.FilterItem("imgly_lut_twilight", FilterOptionIds.LUT_TWILIGHT));

        // Last category added, so legacy is the final entry of the top-level list.
        filterList.addItem(new panelitem.FilterCategoryItem("imgly_filter_category_legacy", FilterOptionIds.CATEGORY_LEGACY, ImageSource.create(LutAssetPaths.CATEGORY_LEGACY), subList));
        subList.clear();

        // The returned list holds the none entry and the seven categories; subList is a local of
        // this call and is not returned.
        return filterList;
    }

}
