/*
 * Receives the campaign list for an IdleScreen request, caches it, and posts a success or error
 * runnable to the main looper so the screen's UI work runs on the main thread; type is carried
 * through to choose the follow-up step.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.ArrayList;

class MenuCampaignCallback implements PromotionApi.PromotionsCallback {
    final IdleScreen screen;
    final int type;

    MenuCampaignCallback(IdleScreen screen, int type) {
        this.screen = screen;
        this.type = type;
    }

    @Override
    public void onPromotions(ArrayList<WMPromotionObject> campaigns) {
        // The list is stored before the success runnable is posted, so it is in place when that
        // runnable runs.
        PromotionCache.getInstance().setPromotions(campaigns);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CampaignSuccessRunnable(this));
    }

    @Override
    public void onFailure(@Nullable Error error) {
        // 403 responses are dropped without a message. Any other error message, numeric or not,
        // is reported.
        if (error != null && "403".equals(error.getMessage())) {
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CampaignErrorRunnable(this));
    }
}
