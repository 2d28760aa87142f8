/*
 * Registers the first group of editor fonts: twenty-three ids that each name their own bundled
 * font file, then six ids that reuse files already named elsewhere. Each FontAsset pairs an id
 * string with a path under fonts/.
 */
package config;

import app.state.events.StateHolder;

import assets.AssetRegistry;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

abstract class RegularFontRegistry {
    static void registerRegularFonts(StateHolder stateHolder)
    {
        // This is the same FontAsset registry that ExtraFontRegistry fills. Both call
        // getAssetRegistry(FontAsset.class), and ConfigLoader runs this one first, so these entries come first.
        AssetRegistry assetRegistry = stateHolder.getSettings(AssetConfig.class).getAssetRegistry(FontAsset.class);

        // Four of these paths end in .otf (aleo_bold, ostrich_sans_black, lobster and
        // ostrich_sans_bold) and the rest in .ttf, so each extension has to match the file that is
        // actually bundled.
        assetRegistry.add(new FontAsset("imgly_font_aleo_bold", "fonts/imgly_font_aleo_bold.otf"));
        assetRegistry.add(new FontAsset("imgly_font_ostrich_sans_black", "fonts/imgly_font_ostrich_sans_black.otf"));
        assetRegistry.add(new FontAsset("imgly_font_amaticsc", "fonts/imgly_font_amaticsc.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_sancreek", "fonts/imgly_font_sancreek.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_kumar_one_outline", "fonts/imgly_font_kumar_one_outline.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_fira_sans_regular", "fonts/imgly_font_fira_sans_regular.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_nixie_one", "fonts/imgly_font_nixie_one.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_lobster", "fonts/imgly_font_lobster.otf"));
        assetRegistry.add(new FontAsset("imgly_font_molle", "fonts/imgly_font_molle.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_ostrich_sans_bold", "fonts/imgly_font_ostrich_sans_bold.otf"));
        assetRegistry.add(new FontAsset("imgly_font_oswald_semi_bold", "fonts/imgly_font_oswald_semi_bold.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_codystar", "fonts/imgly_font_codystar.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_poppins", "fonts/imgly_font_poppins.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_trash_hand", "fonts/imgly_font_trash_hand.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_imgly_font_archivo_black", "fonts/imgly_font_archivo_black.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_carter_one", "fonts/imgly_font_carter_one.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_krona_one", "fonts/imgly_font_krona_one.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_monoton", "fonts/imgly_font_monoton.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_notable", "fonts/imgly_font_notable.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_palanquin_dark_semi_bold", "fonts/imgly_font_palanquin_dark_semi_bold.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_stint_ultra_expanded", "fonts/imgly_font_stint_ultra_expanded.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_yeseva_one", "fonts/imgly_font_yeseva_one.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_vt323", "fonts/imgly_font_vt323.ttf"));

        // Further font ids that reuse other bundled font files
        assetRegistry.add(new FontAsset("imgly_font_bernier_regular", "fonts/imgly_font_sancreek.ttf"));
        // Example: imgly_font_cheque_regular renders with imgly_font_kumar_one_outline.ttf, the
        // file registered above under its own id, so the two ids share one file.
        assetRegistry.add(new FontAsset("imgly_font_cheque_regular", "fonts/imgly_font_kumar_one_outline.ttf"));
        // This path is not registered by this method; it is the file that ExtraFontRegistry adds
        // under imgly_font_permanent_marker, and ConfigLoader runs that registry after this one.
        assetRegistry.add(new FontAsset("imgly_font_gagalin_regular", "fonts/imgly_font_permanent_marker.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_hagin_caps_thin", "fonts/imgly_font_nixie_one.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_nexa_script", "fonts/imgly_font_molle.ttf"));
        // This is the 29th and last entry added here, so counting from 0 the first
        // ExtraFontRegistry entry, imgly_font_open_sans_bold, lands at position 29.
        assetRegistry.add(new FontAsset("imgly_font_perfograma", "fonts/imgly_font_codystar.ttf"));
    }
}
