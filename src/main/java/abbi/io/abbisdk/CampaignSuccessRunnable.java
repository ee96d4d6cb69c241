/*
 * Runs on the main thread after campaigns load; type 2 goes on to fetch goals for simulation, and
 * any other type opens the promotions activity in state 1.
 */
package abbi.io.abbisdk;

class CampaignSuccessRunnable implements Runnable {
    final MenuCampaignCallback callback;

    CampaignSuccessRunnable(MenuCampaignCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (this.callback.type == 2) {
            callback.screen.startSimulate();
        } else {
            callback.screen.launchPromotionActivity(1);
        }
    }
}
