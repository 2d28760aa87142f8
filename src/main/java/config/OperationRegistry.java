/*
 * Fills the shared FilterAsset registry with the filter choices in a fixed insertion order:
 * FilterAsset.NONE, then the duotone presets, then the LUT presets. Every call builds new preset
 * objects. ConfigLoader.registerAll calls it once, after the filter tool registration and before
 * the transform tool.
 */
package config;

import app.filter.presets.Ad1920LutFilter;
import app.filter.presets.AncientLutFilter;
import app.filter.presets.BleachedBlueLutFilter;
import app.filter.presets.BleachedLutFilter;
import app.filter.presets.BlueShadowsLutFilter;
import app.filter.presets.BluesLutFilter;
import app.filter.presets.BreezeLutFilter;
import app.filter.presets.BreezyDuotoneFilter;
import app.filter.presets.BwLutFilter;
import app.filter.presets.CelsiusLutFilter;
import app.filter.presets.ChestLutFilter;
import app.filter.presets.ClashDuotoneFilter;
import app.filter.presets.ClassicLutFilter;
import app.filter.presets.ColorfulLutFilter;
import app.filter.presets.CoolLutFilter;
import app.filter.presets.CottonCandyLutFilter;
import app.filter.presets.CreamyLutFilter;
import app.filter.presets.DeepBlueDuotoneFilter;
import app.filter.presets.DesertDuotoneFilter;
import app.filter.presets.EightiesLutFilter;
import app.filter.presets.ElderLutFilter;
import app.filter.presets.EveningLutFilter;
import app.filter.presets.FallLutFilter;
import app.filter.presets.FixieLutFilter;
import app.filter.presets.FoodLutFilter;
import app.filter.presets.FrogDuotoneFilter;
import app.filter.presets.HighContrastLutFilter;
import app.filter.presets.K1LutFilter;
import app.filter.presets.K2LutFilter;
import app.filter.presets.K6LutFilter;
import app.filter.presets.KDynamicLutFilter;
import app.filter.presets.KeenLutFilter;
import app.filter.presets.LeninLutFilter;
import app.filter.presets.LithoLutFilter;
import app.filter.presets.Lomo100LutFilter;
import app.filter.presets.LomoLutFilter;
import app.filter.presets.LucidLutFilter;
import app.filter.presets.MellowLutFilter;
import app.filter.presets.NeatLutFilter;
import app.filter.presets.NoGreenLutFilter;
import app.filter.presets.OrchidLutFilter;
import app.filter.presets.PaleLutFilter;
import app.filter.presets.PeachDuotoneFilter;
import app.filter.presets.PitchedLutFilter;
import app.filter.presets.PlateLutFilter;
import app.filter.presets.PlumDuotoneFilter;
import app.filter.presets.Pola669LutFilter;
import app.filter.presets.PolaSxLutFilter;
import app.filter.presets.Pro400LutFilter;
import app.filter.presets.QuoziLutFilter;
import app.filter.presets.SepiaHighLutFilter;
import app.filter.presets.SettledLutFilter;
import app.filter.presets.SeventiesLutFilter;
import app.filter.presets.SinLutFilter;
import app.filter.presets.SoftLutFilter;
import app.filter.presets.SteelLutFilter;
import app.filter.presets.SummerLutFilter;
import app.filter.presets.SunsetDuotoneFilter;
import app.filter.presets.SunsetLutFilter;
import app.filter.presets.TenderLutFilter;
import app.filter.presets.TexasLutFilter;
import app.filter.presets.TwilightLutFilter;
import app.filter.presets.WinterLutFilter;
import app.filter.presets.X400LutFilter;
import app.filter.presets.FridgeLutFilter;
import app.filter.presets.FrontLutFilter;
import app.filter.presets.ClamLutFilter;
import app.filter.presets.GobblinLutFilter;
import app.filter.presets.HighCarbLutFilter;

import app.filter.FilterAsset;

import app.state.events.StateHolder;

import assets.AssetRegistry;

import ly.img.android.pesdk.backend.model.state.AssetConfig;

/**
 * Abstract and holding only a static method, so it is used without creating instances.
 */
abstract class OperationRegistry {
    static void registerOperations(StateHolder stateHolder) {
        // Every filter below goes into the registry that getAssetRegistry returns for FilterAsset.class.
        AssetRegistry assetRegistry = stateHolder.getSettings(AssetConfig.class).getAssetRegistry(FilterAsset.class);
        // NONE is the one shared constant in this list, while every other entry is a new instance
        // made on each call. Because it is added first, it holds position 0 in insertion order.
        assetRegistry.add(FilterAsset.NONE);

        // The eight duotone presets take positions 1 to 8, sorted by class name from Breezy to
        // Sunset, all ahead of every LUT preset; a ninth duotone added to this block would push
        // each LUT preset one place later.
        assetRegistry.add(new BreezyDuotoneFilter());
        assetRegistry.add(new ClashDuotoneFilter());
        assetRegistry.add(new DeepBlueDuotoneFilter());
        assetRegistry.add(new DesertDuotoneFilter());
        assetRegistry.add(new FrogDuotoneFilter());
        assetRegistry.add(new PeachDuotoneFilter());
        assetRegistry.add(new PlumDuotoneFilter());
        assetRegistry.add(new SunsetDuotoneFilter());

        // The 61 LUT presets that follow are close to, but not strictly in, alphabetical order.
        // Bleached precedes BleachedBlue, Blues precedes BlueShadows, and Lomo precedes Lomo100.
        // Fridge, Front, Clam, Gobblin and HighCarb sit between Food and HighContrast. Re-sorting the list changes
        // insertion order.
        assetRegistry.add(new Ad1920LutFilter());
        assetRegistry.add(new AncientLutFilter());
        assetRegistry.add(new BleachedLutFilter());
        assetRegistry.add(new BleachedBlueLutFilter());
        assetRegistry.add(new BluesLutFilter());
        assetRegistry.add(new BlueShadowsLutFilter());
        assetRegistry.add(new BreezeLutFilter());
        assetRegistry.add(new BwLutFilter());
        assetRegistry.add(new CelsiusLutFilter());
        assetRegistry.add(new ChestLutFilter());
        assetRegistry.add(new ClassicLutFilter());
        assetRegistry.add(new ColorfulLutFilter());
        assetRegistry.add(new CoolLutFilter());
        assetRegistry.add(new CottonCandyLutFilter());
        assetRegistry.add(new CreamyLutFilter());
        assetRegistry.add(new EightiesLutFilter());
        assetRegistry.add(new ElderLutFilter());
        assetRegistry.add(new EveningLutFilter());
        assetRegistry.add(new FallLutFilter());
        assetRegistry.add(new FixieLutFilter());
        // Food is the 21st LUT preset, at position 29, so the five inserted presets below take 30
        // to 34 and HighContrast lands at 35; adding or removing any earlier entry shifts all of
        // these positions.
        assetRegistry.add(new FoodLutFilter());
        // Fridge, Front, Clam, Gobblin and HighCarb are inserted here, after Food and before HighContrast.
        assetRegistry.add(new FridgeLutFilter());
        assetRegistry.add(new FrontLutFilter());
        // Within the inserted five, Clam follows Front and precedes Gobblin, so this group keeps
        // the order listed here rather than sorting by name.
        assetRegistry.add(new ClamLutFilter());
        assetRegistry.add(new GobblinLutFilter());
        assetRegistry.add(new HighCarbLutFilter());
        // From HighContrast on, entries again run by class name through X400, with Lomo before
        // Lomo100 and Pola669 before PolaSx.
        assetRegistry.add(new HighContrastLutFilter());
        // K1, K2 and K6 come before KDynamic and Keen because digits sort ahead of letters.
        assetRegistry.add(new K1LutFilter());
        assetRegistry.add(new K2LutFilter());
        assetRegistry.add(new K6LutFilter());
        assetRegistry.add(new KDynamicLutFilter());
        assetRegistry.add(new KeenLutFilter());
        assetRegistry.add(new LeninLutFilter());
        assetRegistry.add(new LithoLutFilter());
        assetRegistry.add(new LomoLutFilter());
        assetRegistry.add(new Lomo100LutFilter());
        assetRegistry.add(new LucidLutFilter());
        assetRegistry.add(new MellowLutFilter());
        assetRegistry.add(new NeatLutFilter());
        assetRegistry.add(new NoGreenLutFilter());
        assetRegistry.add(new OrchidLutFilter());
        assetRegistry.add(new PaleLutFilter());
        assetRegistry.add(new PitchedLutFilter());
        assetRegistry.add(new PlateLutFilter());
        assetRegistry.add(new Pola669LutFilter());
        assetRegistry.add(new PolaSxLutFilter());
        assetRegistry.add(new Pro400LutFilter());
        assetRegistry.add(new QuoziLutFilter());
        assetRegistry.add(new SepiaHighLutFilter());
        assetRegistry.add(new SettledLutFilter());
        assetRegistry.add(new SeventiesLutFilter());
        assetRegistry.add(new SinLutFilter());
        assetRegistry.add(new SoftLutFilter());
        assetRegistry.add(new SteelLutFilter());
        assetRegistry.add(new SummerLutFilter());
        assetRegistry.add(new SunsetLutFilter());
        assetRegistry.add(new TenderLutFilter());
        assetRegistry.add(new TexasLutFilter());
        assetRegistry.add(new TwilightLutFilter());
        assetRegistry.add(new WinterLutFilter());
        // X400 is the last entry, at position 69, so one call adds 70 filters: NONE, 8 duotone
        // presets and 61 LUT presets.
        assetRegistry.add(new X400LutFilter());
    }
}
