/*
 * Drives the crop and rotation tool: a slider for fine rotation between -45 and 45, rotate and
 * flip buttons, and a horizontal list of crop aspect items. Every edit goes into
 * TransformSettings, which is also the panel's only history setting. The slider value is negated
 * while the image is flipped, both when onValueChange writes it and when updateSliderValue reads
 * it. List clicks reach applyAspectItem, which either sets the aspect or resets the settings.
 * TransformSettings is marked selected from onAttached until onBeforeDetach.
 */
package ly.img.android.pesdk.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.adapter.AdapterItem;
import ly.img.android.pesdk.ui.adapter.ListAdapter;
import ly.img.android.pesdk.ui.model.state.UiConfigAspect;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;
import ly.img.android.pesdk.utils.ViewVisibilityListener;

import panelitem.CropItem;
import panelitem.ToggleCropItem;

import coreui.CoreIds;
import transformui.TransformDrawables;
import transformui.TransformIds;
import transformui.TransformLayouts;

public class TransformToolPanel extends AbstractToolPanel implements
        ListAdapter.OnItemClickListener,
        View.OnClickListener,
        AdjustSlider.OnValueChangeListener {
    private static final int layoutResource = TransformLayouts.transformPanel;
    private AdjustSlider angleSlider;
    private UiConfigAspect aspectConfig;
    private AssetConfig assetConfig;
    private ImageSourceView flipView;
    private ListAdapter optionAdapter;
    private HorizontalListView optionList;
    private ImageSourceView rotateView;
    private TransformSettings transformSettings;

    public TransformToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        aspectConfig = stateHandler.getSettingsModel(UiConfigAspect.class);
        transformSettings = stateHandler.getSettingsModel(TransformSettings.class);

    }

    @Override
    protected Class[] getHistorySettings() {
        return new Class[]{
                TransformSettings.class
        };
    }

    @Override
    protected int getLayoutResource() {
        return layoutResource;
    }

    /**
     * The slider value becomes the orientation offset, negated while flipped. Example: when
     * flipped, a slider value of 10 gives an offset of -10. updateSliderValue reads it back as
     * -(-10) = 10, so the slider keeps its value. The interacting flag is not used.
     */
    @Override
    public void onValueChange(AdjustSlider slider, float value, boolean interacting) {
        if (transformSettings.isFlipped()) {
            transformSettings.setOrientationOffsetAndReset(-value);
        } else {
            transformSettings.setOrientationOffsetAndReset(value);
        }
    }

    /**
     * Fades the view and slides it down by its own height.
     */
    @Override
    protected Animator createExitAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, view.getHeight())
        );
        animatorSet.addListener(new ViewVisibilityListener(view));
        animatorSet.setDuration(ANIMATION_DURATION);
        return animatorSet;
    }

    /**
     * The reverse of the exit animator: the view fades in and rises from its own height.
     */
    @Override
    protected Animator createShowAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0f)
        );
        animatorSet.addListener(new ViewVisibilityListener(view));
        UiStateMenu uiStateMenu = getStateHandler().getStateModel(UiStateMenu.class);
        // When the menu's tool id is "imgly_tool_transform", the duration is 0 and the panel
        // appears at once.
        animatorSet.setDuration("imgly_tool_transform".equals(uiStateMenu.getToolId()) ? 0 : ANIMATION_DURATION);
        return animatorSet;
    }

    /**
     * Selects the list item for the current aspect in TransformSettings. A ToggleCropItem is first
     * given the current id and redrawn. This relies on optionAdapter and optionList, which
     * onAttached sets only when the option list view exists.
     */
    protected void updateSelectedAspect() {
        ly.img.android.pesdk.backend.model.config.BaseAsset baseAsset = transformSettings.getCurrentAspect();
        CropItem item = (CropItem) aspectConfig.getAspectList().findById(baseAsset.getId());
        if (item instanceof ToggleCropItem) {
            ((ToggleCropItem) item).setCurrentId(baseAsset.getId());
            optionAdapter.invalidateItem(item);
        }
        optionAdapter.setSelection(item);
        // The list scrolls to the selected index minus 2, clamped at 0. For example, 5 gives 3 and 1 gives 0.
        optionList.scrollToPosition(Math.max(optionAdapter.indexOf(item) - 2, 0));
    }


    @Override
    protected void onAttached(Context context, View view) {
        super.onAttached(context, view);
        // This is paired with setSelected(false) in onBeforeDetach, so keep the two calls matched.
        transformSettings.setSelected(true);

        // Any of these views may be missing from the layout; each use below is guarded by a null
        // check.
        angleSlider = view.findViewById(TransformIds.angleSlider);
        optionList = view.findViewById(CoreIds.optionList);
        rotateView = view.findViewById(TransformIds.rotateButton);
        flipView = view.findViewById(TransformIds.flipButton);
        if (rotateView != null) {
            rotateView.setImageSource(ImageSource.create(TransformDrawables.rotateIcon));
            rotateView.setOnClickListener(this);
        }
        if (flipView != null) {
            flipView.setImageSource(ImageSource.create(TransformDrawables.flipIcon));
            flipView.setOnClickListener(this);
        }
        if (angleSlider != null) {
            // The range is set before the value, so the first value is taken within bounds. The
            // listener is added afterwards, so that initial value does not call onValueChange.
            angleSlider.setMin(-45);
            angleSlider.setMax(45);
            updateSliderValue();
            angleSlider.setChangeListener(this);
        }

        if (optionList != null) {
            optionAdapter = new ListAdapter();
            optionAdapter.setData(aspectConfig.getAspectList());
            // The starting selection is the list item whose id matches the current aspect in
            // TransformSettings.
            optionAdapter.setSelection(aspectConfig.getAspectList().findById(transformSettings.getCurrentAspect().getId()));
            optionAdapter.setOnItemClickListener(this);
            optionList.setAdapter(optionAdapter);
        }

        if (angleSlider != null) {
            int[] position = new int[2];
            angleSlider.getLocationOnScreen(position);
            updateStageOverlapping(position[1]);
        }

    }

    /**
     * The inverse of onValueChange: the stored offset is negated while flipped. It needs a
     * non-null angleSlider, which onAttached checks before calling.
     */
    protected void updateSliderValue() {
        if (transformSettings.isFlipped()) {
            angleSlider.setValue(-transformSettings.getOrientationOffsetValue());
        } else {
            angleSlider.setValue(transformSettings.getOrientationOffsetValue());
        }
    }

    @Override
    protected int onBeforeDetach(View view, boolean revert) {
        // This is reset before super runs, undoing setSelected(true) from onAttached.
        transformSettings.setSelected(false);
        return super.onBeforeDetach(view, revert);
    }

    @Override
    protected void onDetached() {

    }

    @Override
    public void onItemClick(AdapterItem item) {
        applyAspectItem((AbstractIdItem) item);
    }

    /**
     * The asset lookup comes first. The id "imgly_crop_reset" resets TransformSettings only when
     * the item has no CropAspectAsset, and an item with neither does nothing.
     */
    public void applyAspectItem(AbstractIdItem item) {
        ly.img.android.pesdk.backend.model.config.CropAspectAsset cropRatio = item.findAsset(assetConfig.getAssetRegistry(ly.img.android.pesdk.backend.model.config.CropAspectAsset.class));
        if (cropRatio != null) {
            transformSettings.setAspect(cropRatio);
        } else if ("imgly_crop_reset".equals(item.getId())) {
            transformSettings.reset();
        }

    }

    /**
     * Only the flip and rotate buttons are handled; clicks on any other view id are ignored.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == TransformIds.flipButton) {
            transformSettings.toggleHorizontalFlip();
        } else if (v.getId() == TransformIds.rotateButton) {
            transformSettings.rotateClockwise();
        }
    }
}
