/*
 * Base for both kinds of flow-grid cell, holding only the connector name shared by them. The
 * connector is a plain string, so any value is stored, and null is allowed both before and after
 * it is set.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

/**
 * One cell of a {@link FlowGrid}: either a step ({@link ChoiceCell}) or a blank cell that may carry
 * a connector line ({@link BlankCell}).
 * Connectors are "vertical", "horizontal", "horizontal_vertical" (a router: in from the left, out
 * downwards), "left" (the left end of a run: in from the right, out downwards) and "right" (the
 * right end of a run: in from the top, out to the left); "blank" or null draws nothing.
 */
public abstract class FlowCell {

    @Nullable
    private String connector;

    @Nullable
    public String getConnector() {
        return connector;
    }

    public void setConnector(@Nullable String connector) {
        this.connector = connector;
    }
}
