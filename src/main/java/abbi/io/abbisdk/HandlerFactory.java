/*
 * Maps a numeric step type to a newly created handler; types 0 and 1 and any unknown type get an
 * ElementStep. Each call returns a new instance, so per-instance state such as WaitHandler's is
 * not shared between handlers from different calls.
 */
package abbi.io.abbisdk;

/** Selects the appropriate step handler for a walkthrough step type. */
public class HandlerFactory {
  public static PromotionHandler create(int type) {
    PromotionHandler handler;
    switch (type) {
      case 0:
      case 1:
        handler = new ElementStep();
        break;
      case 2:
        handler = new ImmediateHandler();
        break;
      case 3:
        handler = new WaitHandler();
        break;
      case 4:
        handler = new DataStep();
        break;
      case 5:
        handler = new ConditionHandler();
        break;
      case 6:
        handler = new ImmediateStep();
        break;
      case 7:
        handler = new DismissStep();
        break;
      default:
        handler = new ElementStep();
    }
    return handler;
  }
}
