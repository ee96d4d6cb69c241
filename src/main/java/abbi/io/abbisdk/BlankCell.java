/*
 * A grid cell with no step; its constructor only records the connector type.
 */
package abbi.io.abbisdk;

/**
 * A grid cell without a step; its connector type tells which line, if any, passes through it.
 */
public class BlankCell extends FlowCell {

    public BlankCell(String connectorType) {
        setConnector(connectorType);
    }
}
