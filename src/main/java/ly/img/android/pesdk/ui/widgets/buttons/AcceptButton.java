/*
 * Image button that either accepts the open tool or saves, depending on whether the current tool
 * is the default one. It registers itself with the StateHandler while attached and caches the
 * UiStateMenu, which refreshState and onClick read; both do nothing when that cache is null.
 * AcceptButtonCalls drives onLoadStateChanged and refreshState from state events.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import icons.ButtonIcons;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.widgets.ImageSourceView;

/**
 * A Button that accepts the current tool, or saves while the default tool is shown
 */
public class AcceptButton extends ImageSourceView implements View.OnClickListener {

    /**
     * Set on attach and cleared on detach; stays null if registration throws a StateException.
     */
    private UiStateMenu uiState;
    /**
     * The next icon is shown inside a non-default tool, and the done icon on the default tool and
     * at construction.
     */
    private final ImageSource nextSource = ImageSource.create(ButtonIcons.NEXT);
    private final ImageSource doneSource = ImageSource.create(ButtonIcons.DONE);

    public AcceptButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupButton();
    }

    private void setupButton() {
        setImageSource(doneSource);
        setOnClickListener(this);
    }

    /**
     * Hide the accept Button while the source is loading
     */
    protected void onLoadStateChanged(LoadState loadState) {
        setVisibility(loadState.isLoadingSource() ? INVISIBLE : VISIBLE);
    }

    protected void refreshState() {
        // Nothing changes when the state is missing or the current panel is not attached, so the
        // button keeps its previous visibility and icon.
        AbstractToolPanel currentToolPanel = uiState == null ? null : uiState.getCurrentToolPanel();

        if (currentToolPanel != null && currentToolPanel.isAttached()) {
            // GONE frees the button's layout space, unlike the loading case, which only makes it
            // INVISIBLE.
            setVisibility(currentToolPanel.isAcceptable() ? VISIBLE : GONE);
            if (uiState.getDefaultToolId().equals(uiState.getCurrentToolData().getId())) {
                setImageSource(doneSource);
            } else {
                setImageSource(nextSource);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // Register the AcceptButton
            StateHandler registerInstance = StateHandler.getInstance(getContext());
            registerInstance.register(this);
            uiState = registerInstance.getStateModel(UiStateMenu.class);
        } catch (StateHandler.StateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (uiState != null) {
            // Same default tool test that refreshState uses to pick the icon: on the default tool
            // a click saves, elsewhere it accepts.
            if (uiState.getDefaultToolId().equals(uiState.getCurrentToolData().getId())) {
                uiState.onSaveClicked();
            } else {
                uiState.onAcceptClicked();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Unregister the AcceptButton
            StateHandler registerInstance = StateHandler.getInstance(getContext());
            registerInstance.unregister(this);
        } catch (StateHandler.StateException e) {
            e.printStackTrace();
        }
        uiState = null;
    }
}
