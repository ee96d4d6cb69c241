package abbi.io.abbisdk;

/**
 * Callback interface for toggle events.
 */
public interface ToggleCallback {
    /**
     * Set the active state of the toggle.
     * 
     * @param active the new active state
     */
    public void setActive(boolean active);

    /**
     * Show the toggle.
     */
    public void show();
    
    /**
     * Hide the toggle.
     */
    public void hide();
    
}
