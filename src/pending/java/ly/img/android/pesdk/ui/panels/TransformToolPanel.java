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
import ly.img.android.pesdk.ui.adapter.a_2;
import ly.img.android.pesdk.ui.adapter.c_2;
import ly.img.android.pesdk.ui.model.state.UiConfigAspect;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;
import ly.img.android.pesdk.ui.widgets.HorizontalListView;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;
import ly.img.android.pesdk.utils.B_2;

import panelitem.CropItem;
import panelitem.ToggleCropItem;

import coreui.CoreIds;
import transformui.TransformDrawables;
import transformui.TransformIds;
import transformui.TransformLayouts;

/**
 * Transform panel with crop aspect items, an angle slider from -45 to 45, and flip and rotate
 * buttons.
 */
public class TransformToolPanel extends AbstractToolPanel implements
        c_2.l_2,
        View.OnClickListener,
        AdjustSlider.a_2 {
    private static final int layoutResource = TransformLayouts.transformPanel;
    private AdjustSlider angleSlider;
    private UiConfigAspect aspectConfig;
    private AssetConfig assetConfig;
    private ImageSourceView flipView;
    private c_2 optionAdapter;
    private HorizontalListView optionList;
    private ImageSourceView rotateView;
    private TransformSettings transformSettings;

    public TransformToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        assetConfig = stateHandler.B(AssetConfig.class);
        aspectConfig = stateHandler.B(UiConfigAspect.class);
        transformSettings = stateHandler.B(TransformSettings.class);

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

    @Override
    public void b(AdjustSlider slider, float value, boolean interacting) {
        if (transformSettings.Y0()) {
            transformSettings.v1(-value);
        } else {
            transformSettings.v1(value);
        }
    }

    @Override
    protected Animator createExitAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, view.getHeight())
        );
        animatorSet.addListener(new B_2(view));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected Animator createShowAnimator(View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(view, "translationY", view.getHeight(), 0f)
        );
        animatorSet.addListener(new B_2(view));
        UiStateMenu uiStateMenu = getStateHandler().o(UiStateMenu.class);
        // When the menu's R() equals "imgly_tool_transform", the duration is 0 and the panel
        // appears at once.
        animatorSet.setDuration("imgly_tool_transform".equals(uiStateMenu.R()) ? 0 : 300);
        return animatorSet;
    }

    protected void updateSelectedAspect() {
        ly.img.android.pesdk.backend.model.config.a_2 baseAsset = transformSettings.C0();
        CropItem item = (CropItem) aspectConfig.V().X(baseAsset.getId());
        if (item instanceof ToggleCropItem) {
            ((ToggleCropItem) item).setCurrentId(baseAsset.getId());
            optionAdapter.a0(item);
        }
        optionAdapter.l0(item);
        // The list scrolls to Y() minus 2, clamped at 0. For example, 5 gives 3 and 1 gives 0.
        optionList.h1(Math.max(optionAdapter.Y() - 2, 0));
    }


    @Override
    protected void onAttached(Context context, View view) {
        super.onAttached(context, view);
        // This is paired with v0(false) in onBeforeDetach, so keep the two calls matched.
        transformSettings.v0(true);

        angleSlider = view.findViewById(TransformIds.angleSlider);
        optionList = view.findViewById(CoreIds.optionList);
        rotateView = view.findViewById(TransformIds.rotateButton);
        flipView = view.findViewById(TransformIds.flipButton);
        // The layout may leave out any of these views, so each one is null-checked.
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
            // listener is added afterwards, so that initial value does not call b.
            angleSlider.setMin(-45);
            angleSlider.setMax(45);
            updateSliderValue();
            angleSlider.setChangeListener(this);
        }

        if (optionList != null) {
            optionAdapter = new c_2();
            optionAdapter.i0(aspectConfig.V());
            optionAdapter.l0(aspectConfig.V().X(transformSettings.C0().getId()));
            optionAdapter.k0(this);
            optionList.setAdapter(optionAdapter);
        }

        if (angleSlider != null) {
            int[] position = new int[2];
            angleSlider.getLocationOnScreen(position);
            // The slider's on-screen y position is passed on.
            updateStageOverlapping(position[1]);
        }

    }

    protected void updateSliderValue() {
        if (transformSettings.Y0()) {
            angleSlider.setValue(-transformSettings.S0());
        } else {
            angleSlider.setValue(transformSettings.S0());
        }
    }

    @Override
    protected int onBeforeDetach(View view, boolean anyChildListenerAttached) {
        // This is reset before super runs, undoing v0(true) from onAttached.
        transformSettings.v0(false);
        return super.onBeforeDetach(view, anyChildListenerAttached);
    }

    @Override
    protected void onDetached() {

    }

    @Override
    public void onItemClick(a_2 item) {
        // Items that are not an AbstractIdItem throw ClassCastException.
        applyAspectItem((AbstractIdItem) item);
    }

    public void applyAspectItem(AbstractIdItem item) {
        ly.img.android.pesdk.backend.model.config.c_2 cropRatio = item.m(assetConfig.j0(ly.img.android.pesdk.backend.model.config.c_2.class));
        // When no crop ratio resolves, only "imgly_crop_reset" acts. Any other id does nothing.
        if (cropRatio != null) {
            ly.img.android.pesdk.backend.model.config.c_2 asset = cropRatio;
            transformSettings.i1(asset);
        } else if ("imgly_crop_reset".equals(item.o())) {
            transformSettings.f1();
        }

    }

    @Override
    public void onClick(View v) {

        // Clicks from views other than these two buttons are ignored.
        if (v.getId() == TransformIds.flipButton) {
            transformSettings.x0();
        } else if (v.getId() == TransformIds.rotateButton) {
            transformSettings.A0();
        }
    }
}
