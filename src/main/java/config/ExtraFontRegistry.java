/*
 * Appends seven font files to the FontAsset registry, each under its own id, then five more ids
 * that point at those same files, so several ids render with one file.
 */
package config;

import app.state.events.StateHolder;

import assets.AssetRegistry;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;

abstract class ExtraFontRegistry {
    static void registerExtraFonts(StateHolder stateHolder)
    {
        // This adds to the same FontAsset registry as RegularFontRegistry. ConfigLoader calls this
        // afterwards, so these entries follow the regular fonts.
        AssetRegistry assetRegistry = stateHolder.getSettings(AssetConfig.class).getAssetRegistry(FontAsset.class);
        assetRegistry.add(new FontAsset("imgly_font_open_sans_bold", "fonts/imgly_font_open_sans_bold.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_bungee_inline", "fonts/imgly_font_bungee_inline.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_outfit_bold", "fonts/imgly_font_outfit_bold.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_lexend_bold", "fonts/imgly_font_lexend_bold.ttf"));
        // This file is also reached from RegularFontRegistry, which maps
        // imgly_font_gagalin_regular to this same path, so both registries depend on it.
        assetRegistry.add(new FontAsset("imgly_font_permanent_marker", "fonts/imgly_font_permanent_marker.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_roboto_black_italic", "fonts/imgly_font_roboto_black_italic.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_roboto_light_italic", "fonts/imgly_font_roboto_light_italic.ttf"));

        // Further font ids that reuse the font files above
        assetRegistry.add(new FontAsset("imgly_font_intro_inline", "fonts/imgly_font_bungee_inline.ttf"));
        // Example: imgly_font_panton_black_italic_caps loads
        // fonts/imgly_font_roboto_black_italic.ttf, the file registered above as
        // imgly_font_roboto_black_italic, so renaming or removing that file affects both ids.
        assetRegistry.add(new FontAsset("imgly_font_panton_black_italic_caps", "fonts/imgly_font_roboto_black_italic.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_panton_light_italic_caps", "fonts/imgly_font_roboto_light_italic.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_galano_grotesque_bold", "fonts/imgly_font_lexend_bold.ttf"));
        assetRegistry.add(new FontAsset("imgly_font_campton_bold", "fonts/imgly_font_outfit_bold.ttf"));
    }
}
