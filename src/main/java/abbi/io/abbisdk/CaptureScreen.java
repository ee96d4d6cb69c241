/*
 * Drives one element capture in power mode. onStart arms the ElementCaptureOverlay, and when an
 * activity and session are present it registers on the session and shows the capture bubble. The
 * overlay then calls onElementCaptured, which disarms the overlay, screenshots the tapped view and
 * switches to ElementSaveController. onStop disarms the overlay and drops its listener. The
 * element id and recapture flag fixed at construction decide the bubble text, the save type and
 * where hide() goes.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Element capture state: the capture overlay reports the tapped view, and its description goes to
 * the save prompt with a screenshot of the view. A recapture keeps the id of the element it
 * replaces, and the secondary bubble leaves the capture.
 */
public class CaptureScreen extends BaseCaptureController implements AbstractCaptureOverlay.CaptureCallback {
    @NonNull
    private AbstractCaptureOverlay captureOverlay;
    @Nullable
    private String elementId;
    private boolean recapture;

    public CaptureScreen(@NonNull SdkContext sdkContext) {
        // A fresh capture: no element id and recapture off.
        this(sdkContext, null, false);
    }

    public CaptureScreen(@NonNull SdkContext sdkContext, @Nullable String elementId, boolean recapture) {
        super(sdkContext);
        this.captureOverlay = new ElementCaptureOverlay(this);
        this.elementId = elementId;
        this.recapture = recapture;
    }

    /**
     * Screenshot of the activity with the view's area focused; null when screenshots are off.
     */
    @Nullable
    private byte[] takeScreenshot(@NonNull View view) {
        // The view's window coordinates plus its size give the rectangle to focus; for example, a
        // 200×80 view at (40, 600) gives RectF(40, 600, 240, 680).
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return SdkUtils.takeScreenshot(new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.captureOverlay.registerForEvents();
        if (getActivity() != null && sdkContext != null && sdkContext.getSession() != null) {
            sdkContext.getSession().register(this);
            setBubbleState(ScreenFactory.createWithText(false, recapture ? "Re-Capture element" : "Capture element", true));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        this.captureOverlay.unregisterForEvents();
        this.captureOverlay.setListener(null);
    }

    /**
     * A new element is saved as type 0 with its screenshot under "1"; a recapture is saved as type
     * 3 with the screenshot under the element id.
     */
    @Override
    public void onElementCaptured(@Nullable ElementDescription elementDescription, View view) {
        if (elementDescription == null || sdkContext == null) {
            return;
        }
        // The overlay is disarmed at once so further taps are not captured while the save screen
        // opens.
        this.captureOverlay.unregisterForEvents();

        HashMap<String, byte[]> screenshots = new HashMap<>();
        byte[] screenshot = takeScreenshot(view);
        // item stays null for a new element; only a recapture passes an item carrying the old id.
        CampaignItem item = null;
        if (recapture) {
            item = new CampaignItem(elementDescription, null);
            item.setId(elementId);
            // With no element id or no screenshot the map stays empty, and the item's id is null.
            if (screenshot != null && elementId != null) {
                screenshots.put(elementId, screenshot);
            }
        } else if (screenshot != null) {
            screenshots.put("1", screenshot);
        }

        switchController(new ElementSaveController(sdkContext, elementDescription.toJson(), elementDescription.getText(), recapture ? 3 : 0, item, screenshots));
    }

    @Override
    public void onDataCaptured(@Nullable ArrayList<WalkthroughElement> elementTags, HashMap<String, byte[]> svgMap) {
    }

    @Override
    public void onCaptureStarted() {
    }

    @Override
    public void onCaptureFinished() {
    }

    /**
     * The secondary bubble cancels the capture: back to the element for a recapture, otherwise to
     * the idle menu.
     */
    @Override
    public void hide() {
        super.hide();
        if (sdkContext == null) {
            return;
        }
        if (recapture && elementId != null) {
            // ElementOverlay looks an element up by its name, so the captured item with this id
            // is handed on.
            CampaignItem element = null;
            List<ElementItem> items = PromotionCache.getInstance().getItems();
            // The loop has no break, so if several items share the id the last one wins; with none
            // found, or a null list, ElementOverlay gets null.
            for (int i = 0; items != null && i < items.size(); i++) {
                if (elementId.equals(items.get(i).getId())) {
                    element = items.get(i).getElement();
                }
            }
            switchController(new ElementOverlay(sdkContext, element));
        } else {
            switchController(new IdleScreen(sdkContext));
        }
    }
}
