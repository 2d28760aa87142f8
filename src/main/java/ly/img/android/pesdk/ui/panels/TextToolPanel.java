/*
 * Edits the text of a text layer through an EditText that is kept above the soft keyboard.
 * onAttached loads the selected text layer's text, or else pendingText, sets up the EditText and
 * registers for global layouts. onGlobalLayout then shifts the tool container up by any overflow
 * past the visible window area, sizes a bottom spacer and fits the line count. The show animator
 * opens the keyboard when it ends without being canceled. onBeforeDetach slides the input away,
 * stops listening and hides the keyboard; unless reverting, it then passes the trimmed text to
 * commitText. commitText edits the layer, adds a new one, or removes the selected text layer when
 * the text is blank.
 */
package ly.img.android.pesdk.ui.panels;

import app.editor.TextLayerRenderer;
import context.AppContext;
import app.geometry.RectPool;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.CanvasSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigText;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.model.state.UiStateText;
import ly.img.android.pesdk.utils.ViewVisibilityListener;

import coreui.CoreIds;
import textui.TextIds;
import textui.TextLayouts;

import grapheme.TextMeasurer;

import layoututils.ViewPlacement;

public class TextToolPanel extends
        AbstractToolPanel implements
        ViewTreeObserver.OnGlobalLayoutListener,
        TextView.OnEditorActionListener {
    private static final int layoutResource = TextLayouts.textPanel;
    private EditText editText;
    private LayerListSettings layerListSettings;
    /**
     * Sticker config of the text layer being edited; commitText replaces it with the config of a
     * newly created layer.
     */
    private TextStickerConfig layerText;
    private UiConfigText textConfig;
    /**
     * Set in onAttached only from the layer found at that moment. commitText uses it to choose
     * between editing layerText and creating a new layer.
     */
    private boolean hasTextLayer = false;
    /**
     * This holds text carried over from the last detach. On attach it is shown when no text layer
     * is selected.
     */
    private String pendingText = "";
    /**
     * Built in onAttached with the EditText's typeface and text size, so its line height matches
     * the input when onGlobalLayout computes the line count.
     */
    private TextMeasurer textHelper;
    private AssetConfig assetConfig;
    private View animatedView;
    private View bottomView = null;
    private View attachedView;
    /**
     * The tool container, looked up from the window root rather than from this panel's view;
     * onGlobalLayout moves it up.
     */
    private View shiftedView = null;
    private View windowRootView = null;

    public TextToolPanel(StateHandler stateHandler) {
        super(stateHandler);
        textConfig = stateHandler.getSettingsModel(UiConfigText.class);
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
        layerListSettings = stateHandler.getSettingsModel(LayerListSettings.class);
    }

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
     * Fades the given view and slides it down by its own height.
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
     * Animates animatedView from onAttached instead of the argument. The extra listener sets the
     * keyboard at the end. Android calls onAnimationEnd after a cancel as well, so the canceled
     * flag makes a canceled show hide the keyboard rather than open it.
     */
    @Override
    protected Animator createShowAnimator(View animateView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(animatedView, "translationY", animatedView.getHeight(), 0f)
        );
        animatorSet.addListener(new ViewVisibilityListener(animatedView));
        animatorSet.setDuration(ANIMATION_DURATION);

        animatorSet.addListener(new Animator.AnimatorListener() {
            boolean canceled = false;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setKeyboardVisible(!canceled);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return animatorSet;
    }

    /**
     * The listener is removed before it is re-added, so repeated calls never register it twice.
     * Turning listening off also clears the translations that onGlobalLayout set on the input and
     * the tool container. Before the first attach, attachedView is null and nothing happens.
     */
    public void setLayoutListening(boolean receiveLayoutEvents) {
        if (attachedView != null) {
            attachedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (receiveLayoutEvents) {
                attachedView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                editText.setTranslationY(0);
                if (shiftedView != null) {
                    shiftedView.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Non-blank text either updates the edited layer or creates a new one. Blank text removes the
     * selected text layer, if there is one. For example, "  " with a text layer selected removes
     * that layer, while "  " with no text layer selected does nothing. Editing needs both
     * hasTextLayer and layerText; otherwise a new layer is built.
     */
    public void commitText(String currentText) {
        TextLayerSettings textLayerSettings = getTextLayerSettings();

        if (!currentText.trim().isEmpty()) {
            if (hasTextLayer && layerText != null) {
                layerText.setText(currentText);
                if (textLayerSettings != null) {
                    textLayerSettings.dispatchConfigChanged();
                }
            } else {
                // A new layer takes its font, colours and alignment from the current
                // UiStateText.
                StateHandler stateHandler = getStateHandler();
                UiStateText textState = stateHandler.getStateModel(UiStateText.class);
                FontAsset fontAsset = (FontAsset) assetConfig.findConfig(FontAsset.class, textState.getFontId());
                int foregroundColor = textState.getForegroundColor();
                int backgroundColor = textState.getBackgroundColor();
                Paint.Align alignment = textState.getAlignment();

                layerText = new TextStickerConfig(currentText, alignment, fontAsset, foregroundColor, backgroundColor);

                TextLayerSettings layerStateModel = new TextLayerSettings(layerText);
                CanvasSettings canvasSettings = stateHandler.getStateModel(CanvasSettings.class);

                // When sprites can move without selection, the new layer is only added. Otherwise
                // it is added and selected, and saveEndState is called, so only that branch
                // records the end state here.
                if (canvasSettings.getMoveSpritesWithoutSelection()) {
                    layerListSettings.addLayer(layerStateModel);
                } else {
                    layerListSettings.addLayerAndSelect(layerStateModel);
                    saveEndState();
                }

            }
        } else if (textLayerSettings != null) {
            layerListSettings.removeLayer(textLayerSettings);
        }

    }

    /**
     * Does nothing until onAttached has set editText. Showing requests focus from touch first, so
     * the soft input has a focused view to attach to. Hiding uses the EditText's window token.
     */
    public void setKeyboardVisible(boolean visible) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (visible) {
                editText.requestFocusFromTouch();
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Finds the views, loads the starting text, configures the EditText and starts layout
     * listening. getTextLayerSettings reads the layer selected at this moment, so a non-text layer
     * selected at attach starts the panel in new-layer mode.
     */
    @Override
    protected void onAttached(Context context, View view) {
        super.onAttached(context, view);
        attachedView = view;
        windowRootView = view.getRootView();
        shiftedView = windowRootView.findViewById(CoreIds.toolContainer);
        editText = view.findViewById(TextIds.textInput);

        animatedView = view.findViewById(TextIds.inputPanel);

        bottomView = view.findViewById(TextIds.bottomSpace);
        TextLayerSettings settings = getTextLayerSettings();
        layerText = null;
        if (settings != null) {
            layerText = settings.getStickerConfig();
        }
        // layerText is cleared when no text layer is selected. A value from an earlier attach
        // does not count here.
        hasTextLayer = layerText != null;

        // Precedence is the layer's text, then pending text, then an empty string.
        String defaultText = layerText != null ? layerText.getText() : !pendingText.isEmpty() ? pendingText : "";
        editText.setText(defaultText);
        // Multi-line with five lines at first; onGlobalLayout later sets the minimum and maximum
        // lines to fit. The cursor is placed at the end of the text.
        editText.setSingleLine(false);
        editText.setLines(5);
        editText.setSelection(editText.getText().length());
        editText.setOnEditorActionListener(this);

        // The measurer's input filter is applied only when the renderer's outline is disabled.
        if (!TextLayerRenderer.enableOutline) {
            editText.setFilters(new InputFilter[]{TextMeasurer.getInputFilter()});
        }

        setLayoutListening(true);

        textHelper = new TextMeasurer();
        Paint paint = textHelper.getPaint();
        paint.setTypeface(editText.getTypeface());
        paint.setTextSize(editText.getTextSize());
    }

    /**
     * Runs its own 300 ms slide of the input panel from its current offset down by its measured
     * height. It ignores the base class's return value and returns 300 as the delay. Listening
     * stops and the keyboard hides before the commit.
     */
    @Override
    protected int onBeforeDetach(View view, boolean revert) {
        super.onBeforeDetach(view, revert);
        final int duration = 300;

        if (animatedView != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator
                            .ofFloat(animatedView, "translationY",
                                    animatedView.getTranslationY(), animatedView.getMeasuredHeight())

            );
            animatorSet.addListener(new ViewVisibilityListener(view));
            animatorSet.setDuration(duration);
            animatorSet.start();
        }

        setLayoutListening(false);
        setKeyboardVisible(false);
        // Text is committed only when revert is false. It is trimmed, so
        // surrounding whitespace never reaches the layer.
        if (!revert && editText != null) {
            String currentText = editText.getText().toString().trim();
            commitText(currentText);
        }


        return duration;
    }

    @Override
    protected void onDetached() {
        // pendingText keeps the full, untrimmed text for the next attach. The tool container is
        // looked up again from the root view and its translation is cleared.
        pendingText = editText != null ? editText.getText().toString() : null;
        windowRootView = attachedView != null ? attachedView.getRootView() : null;
        shiftedView = windowRootView != null ? windowRootView.findViewById(CoreIds.toolContainer) : null;
        if (shiftedView != null) {
            shiftedView.setTranslationY(0);
        }
    }

    /**
     * Any editor action, such as the keyboard's action key, leaves the tool with false. Returning
     * true marks the action as handled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        UiStateMenu uiStateMenu = getStateHandler().getStateModel(UiStateMenu.class);
        uiStateMenu.leaveTool(false);
        return true;
    }

    private TextLayerSettings getTextLayerSettings() {
        AbsLayerSettings layerSettings = layerListSettings.getSelectedLayer();
        return layerSettings instanceof TextLayerSettings ? (TextLayerSettings) layerSettings : null;
    }

    /**
     * Keeps the tool container inside the visible window area. Example: the visible rect has top 0
     * and bottom 1000, and the container sits at screen y 700 with height 400. It ends at 1100, so
     * diff is 100 and it moves up by 100. Its top, 700, is not above centerY 500, so the bottom
     * spacer is not moved. With a line height of 50, the EditText gets (1000 - 400) / 50 = 12
     * lines.
     */
    @Override
    public void onGlobalLayout() {
        View view = attachedView;
        if (view != null) {
            Rect windowRoot = ViewPlacement.obtainVisibleRect(view.getRootView());

            int[] myPos = new int[2];
            view.getLocationOnScreen(myPos);

            int statusBarHeight = 0;
            if (myPos[1] < windowRoot.top) {
                statusBarHeight = windowRoot.top;
                myPos[1] = myPos[1] + statusBarHeight;
            }

            if (editText != null && shiftedView != null && bottomView != null) {
                {
                    // resize the bottom view
                    ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
                    // The spacer takes the visible height the container leaves over, which is 600
                    // in the example above.
                    layoutParams.height = windowRoot.height() - shiftedView.getHeight();
                    bottomView.invalidate();
                }

                float viewTop = ViewPlacement.getScreenY(shiftedView);
                float viewBottom = viewTop + shiftedView.getHeight();
                float diff = viewBottom - windowRoot.bottom;
                // Only an overflow shifts the container; one that fits gets translation 0 because
                // of the max with 0.
                shiftedView.setTranslationY(-Math.max(0, diff));

                float bottomViewTop = ViewPlacement.getScreenY(bottomView);
                // Only when the container's top lies in the upper half of the visible area is the
                // spacer pushed below the container's bottom. It is never moved up.
                if (viewTop < windowRoot.centerY()) {
                    bottomView.setTranslationY(Math.max(0, viewBottom - bottomViewTop));
                }

                int maxLines = (int) ((windowRoot.height() - shiftedView.getHeight()) / textHelper.getLineHeight());
                // At least one line is kept, even when the container fills the whole visible
                // height.
                maxLines = Math.max(1, maxLines);
                // Min and max are set together so the input keeps a fixed height. An unchanged
                // value is skipped rather than set again on every layout pass.
                if (maxLines != editText.getMaxLines()) {
                    editText.setMinLines(maxLines);
                    editText.setMaxLines(maxLines);
                }
            }
            // The rect came from the pool, so it is returned once it is no longer read.
            RectPool.recycleRect(windowRoot);
        }
    }


}
