/*
 * Declares four page-event callbacks: open, close, next and retry.
 */
package abbi.io.abbisdk;

public interface PageEventListener {
    public void onOpen();

    public void onClose();

    public void onNext();

    public void onRetry();

}
