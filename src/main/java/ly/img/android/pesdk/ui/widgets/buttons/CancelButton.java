/*
 * Image button that cancels the open tool, or closes when the current tool is the default one.
 * While attached it is registered with the StateHandler and caches the UiStateMenu that
 * updateVisibility and onClick read; a null cache makes both do nothing. CancelButtonCalls
 * triggers updateVisibility after tool changes.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import icons.ButtonIcons;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

/**
 * A Button that cancels the current tool, or closes while the default tool is shown
 */
public class CancelButton extends ImageSourceView implements View.OnClickListener {

    private UiStateMenu uiState;

    public CancelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButton();
    }

    private void setupButton() {
        setImageSource(ImageSource.create(ButtonIcons.CANCEL));
        setOnClickListener(this);
    }

    protected void updateVisibility() {
        AbstractToolPanel currentToolPanel = uiState == null ? null : uiState.getCurrentToolPanel();

        // Skipped when the state is missing or the panel is not attached, leaving the current
        // visibility in place.
        if (currentToolPanel != null && currentToolPanel.isAttached()) {
            // On the default tool the button stays visible even if the panel is not cancelable,
            // and a click there closes instead of cancelling.
            boolean cancelable = currentToolPanel.isCancelable() || uiState.getCurrentToolData().getId().equals(uiState.getDefaultToolId());
            setVisibility((cancelable) ? View.VISIBLE : GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Register the cancelButton
            StateHandler registerInstance = StateHandler.getInstance(getContext());
            registerInstance.register(this);
            // Only set when registration succeeds; a StateException leaves it null and the button
            // inert.
            uiState = registerInstance.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (uiState != null) {
            if (uiState.getDefaultToolId().equals(uiState.getCurrentToolData().getId())) {
                uiState.onCloseClicked();
            } else {
                uiState.onCancelClicked();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Unregister the cancel Button
            StateHandler registerInstance = StateHandler.getInstance(getContext());
            registerInstance.unregister(this);
        } catch (StateHandler.StateException e) {
            e.printStackTrace();
        }
        // Cleared after unregistering, so clicks after detach do nothing.
        uiState = null;
    }
}
