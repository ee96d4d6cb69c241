/*
 * Runs on the main thread after a failed campaign fetch and shows an alert, naming goals as well
 * when the request type is 2.
 */
package abbi.io.abbisdk;

class CampaignErrorRunnable implements Runnable {
    final MenuCampaignCallback callback;

    CampaignErrorRunnable(MenuCampaignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        IdleScreen.displayMessage(callback.screen, this.callback.type == 2 ? "Failed to get campaigns and goals list" : "Failed to get campaigns");
    }
}
