/*
 * Lets the user pick the font of the selected text layer from two lists inside an expandable view:
 * a horizontal font list and a vertical list of font previews. onAttached fills both adapters from
 * UiConfigText, then selects and scrolls to the item that matches the layer's font. A click in
 * either list reaches applyFontItem. That method keeps both selections in step, collapses the
 * expandable view and stores the font id in UiStateText. When a text layer is selected, it also
 * writes the font into that layer's sticker config. The selected layer is looked up again on each
 * call, not cached.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.AdapterItem;
import ly.img.android.pesdk.ui.adapter.ListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiStateText;
import ly.img.android.pesdk.ui.widgets.DraggableExpandView;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.VerticalListView;
import ly.img.android.pesdk.utils.ViewVisibilityListener;

import panelitem.FontItem;

import coreui.CoreIds;
import textui.TextIds;
import textui.TextLayouts;

public class TextFontOptionToolPanel extends AbstractToolPanel implements ListAdapter.OnItemClickListener {
    private static final int layoutResource = TextLayouts.fontOptionPanel;
    private ListAdapter horizontalAdapter;
    private HorizontalListView horizontalList;
    private UiStateText textState;
    private AssetConfig assetConfig;
    private ListAdapter verticalAdapter;
    private DraggableExpandView expandView;
    private VerticalListView verticalList;
    private LayerListSettings layerListSettings;
    private UiConfigText textConfig;

    public TextFontOptionToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        textState = stateHandler.getStateModel(UiStateText.class);
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        textConfig = stateHandler.getSettingsModel(UiConfigText.class);
        layerListSettings = stateHandler.getSettingsModel(LayerListSettings.class);
    }

    @Override
    protected int getHistoryLevel() {
        return 2;
    }

    /**
     * Only LayerListSettings is listed, since a font change is written into the selected text
     * layer held there.
     */
    @Override
    protected Class[] getHistorySettings() {
        return new Class[]{
                LayerListSettings.class
        };
    }

    @Override
    protected int getLayoutResource() {
        return layoutResource;
    }

    /**
     * Fades the root view and slides it down by the horizontal list's height rather than its own,
     * so onAttached must have set horizontalList first.
     */
    @Override
    protected Animator createExitAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, horizontalList.getHeight())
        );
        animatorSet.addListener(new ViewVisibilityListener(view));
        animatorSet.setDuration(ANIMATION_DURATION);
        return animatorSet;
    }

    /**
     * Animates the three child views found in onAttached, not the view passed in. The horizontal
     * list rises from its own height and the expand view from half of its height, while both lists
     * fade in.
     */
    @Override
    protected Animator createShowAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(horizontalList, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(verticalList, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(horizontalList, "translationY", horizontalList.getHeight(), 0f),
                ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2f, 0f)
        );
        animatorSet.addListener(new ViewVisibilityListener(horizontalList, verticalList));
        animatorSet.setDuration(ANIMATION_DURATION);
        return animatorSet;
    }

    @Override
    protected void onAttached(Context context, View view) {
        super.onAttached(context, view);
        horizontalList = view.findViewById(CoreIds.optionList);
        expandView = view.findViewById(TextIds.expandView);
        verticalList = view.findViewById(TextIds.fontList);

        TextLayerSettings textLayerSettings = getTextLayerSettings();
        verticalAdapter = new ListAdapter();
        horizontalAdapter = new ListAdapter();

        // The horizontal list shows getFontList and the vertical list shows getFontPreviewList.
        // The single selected item comes from getFontList and is handed to both adapters.
        horizontalAdapter.setData(textConfig.getFontList());
        verticalAdapter.setData(textConfig.getFontPreviewList());

        FontItem item = null;
        if (textLayerSettings != null) {
            // This looks up the layer's current font id in the horizontal list's data, and the
            // result is used for both adapters.
            // A config without a font (the default config) has no item.
            FontAsset font = textLayerSettings.getStickerConfig().getFont();
            item = font == null ? null : (FontItem) textConfig.getFontList().findById(font.getId());
            horizontalAdapter.setSelection(item);
            verticalAdapter.setSelection(item);
            // previewText is a static field on FontAsset, so the layer's text becomes the preview
            // text for every font asset.
            FontAsset.previewText = textLayerSettings.getStickerConfig().getText();
        }
        horizontalAdapter.setOnItemClickListener(this);
        verticalAdapter.setOnItemClickListener(this);

        horizontalList.setAdapter(horizontalAdapter);
        verticalList.setAdapter(verticalAdapter);

        // Scrolling happens only when a matching item was found. Its index comes from the font
        // list, the same data the horizontal adapter holds.
        if (item != null) {
            int index = textConfig.getFontList().indexOf(item);
            horizontalList.scrollToPosition(index);
        }
    }

    /**
     * Collapses the expandable font view and passes the base class's delay through unchanged.
     */
    @Override
    protected int onBeforeDetach(View view, boolean revert) {
        final int delay = super.onBeforeDetach(view, revert);
        expandView.collapse();
        return delay;
    }

    @Override
    protected void onDetached() {

    }

    @Override
    public void onItemClick(AdapterItem item) {
        applyFontItem((FontItem) item);
    }

    /**
     * Shared by clicks from both lists. Both selections are set to the item and the horizontal
     * list jumps to it. The font id is stored in UiStateText even when no text layer is selected,
     * and TextToolPanel.commitText reads that id for the font of a new layer. The item must not be
     * null, since its id is read.
     */
    public void applyFontItem(FontItem item) {
        expandView.collapse();
        horizontalAdapter.setSelection(item);
        verticalAdapter.setSelection(item);
        horizontalList.scrollItemToVisibleAreaImmediately(item);
        textState.setFontId(item.getId());
        TextLayerSettings textLayerSettings = getTextLayerSettings();
        if (textLayerSettings != null) {
            // The item resolves its FontAsset from the asset registry. dispatchConfigChanged then
            // reports the changed sticker config for this layer.
            textLayerSettings.getStickerConfig().setFont(item.findAsset(assetConfig.getAssetRegistry(FontAsset.class)));
            textLayerSettings.dispatchConfigChanged();
        }

    }

    private TextLayerSettings getTextLayerSettings() {
        // The selected layer is used only if it is a TextLayerSettings. Any other layer type, or
        // null, gives null.
        AbsLayerSettings layerSettings = layerListSettings.getSelectedLayer();
        return layerSettings instanceof TextLayerSettings ? (TextLayerSettings) layerSettings : null;
    }
}
