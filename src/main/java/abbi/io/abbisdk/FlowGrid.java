/*
 * Lays out a branching flow of promotion steps as a grid of cells for display. The constructor
 * places each step reachable from the entry step. It does this by recursive placement into a
 * scratch id grid, recording each step's column and row in positions; a step reached again is
 * pushed down, not placed twice. It then sizes the cell array from those positions and fills it
 * with numbered step cells and blank cells. Last, it walks the flow again to turn blanks into
 * connector cells. The public methods afterwards only read or restyle the finished cells,
 * addressed as cells[column][row].
 */
package abbi.io.abbisdk;

import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlowGrid {

    /**
     * Grid width; one column wider than the steps use when a type-5 step sits in the rightmost
     * step column.
     */
    private int columns;
    private int rows;
    /**
     * Number of steps in the flow; bounds both sides of idGrid and the column scan in findFreeRow.
     */
    private int nodeCount;
    @Nullable
    private FlowCell[][] cells;
    @Nullable
    private Integer[][] idGrid;
    @Nullable
    private HashMap<Integer, Point> positions;

    /**
     * Any exception is logged and swallowed, so a failed build leaves a partly filled or null grid
     * instead of throwing.
     */
    public FlowGrid(@NonNull HashMap<Integer, PromotionStep> flow, Integer entryId, int displayState, boolean isMultiEngagesEnabled) {
        try {
            positions = new HashMap<>();
            nodeCount = flow.size();
            idGrid = new Integer[nodeCount][nodeCount];
            placeNode(flow, entryId, 0, 0);
            idGrid = null;

            // Ends as the rightmost column of any type-5 step, or -1 if there is none.
            int largestLeft = -1;
            int largestX = 0;
            int largestY = 0;

            for (Integer key : positions.keySet()) {
                Point pos = positions.get(key);
                if (pos != null) {
                    // Every step moves down one row, leaving row 0 free for connectors drawn above
                    // row 1 and putting the entry step at (0,1).
                    pos.y++;

                    if (pos.x > largestX)
                        largestX = pos.x;
                    if (pos.y > largestY)
                        largestY = pos.y;

                    PromotionStep step = flow.get(key);
                    if (step != null && step.getStepType() == 5)
                        if (pos.x > largestLeft)
                            largestLeft = pos.x;
                }
            }
            // Example: rightmost step column 2 gives 3 columns, or 4 if a type-5 step is in column
            // 2, leaving room for the cell layoutNode writes at p.x + 1.
            columns = largestLeft == largestX ? largestX + 1 : largestX;
            columns++;
            rows = largestY + 1;
            cells = new FlowCell[columns][rows];

            for (Integer id : positions.keySet()) {
                PromotionStep step = flow.get(id);
                Point p = positions.get(id);
                if (step != null && p != null) {
                    PromotionLinkParser.PromotionInfo promotionInfo = null;
                    if (step.getStepType() == 7)
                        promotionInfo = step.getCampaignRef();

                    String displayText = promotionInfo == null ? step.getDisplayText() : promotionInfo.getName();
                    // PromotionInfo.getName never returns null, so only a step's own display text
                    // can be null here.
                    displayText = displayText == null ? "" : displayText;
                    cells[p.x][p.y] = new ChoiceCell(step.getStepType(), displayText,
                            p.x == 0 && p.y == 1, step.isAutomationEnabled(), p,
                            step.getStepUuid(), displayState, step.hasState(), promotionInfo == null ? null : promotionInfo.getType(),
                            isMultiEngagesEnabled, step.hasStartPoint());
                }
            }

            // Number the step cells row by row and fill the gaps with blank cells
            int counter = 1;
            // Only ChoiceCells exist at this point, so the cast holds; indices run from 1 left to
            // right, top to bottom, the order getNodeIds also uses.
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < columns; x++)
                    if (cells[x][y] != null) {
                        ((ChoiceCell) cells[x][y]).setIndex(counter);
                        counter++;
                    } else
                        cells[x][y] = new BlankCell("blank");

            // Runs after every slot holds a cell, because drawConnector calls setConnector on
            // whatever cell is already there.
            layoutNode(flow, entryId);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    /**
     * Scans columns despite the name: returns the first column from x up to nodeCount - 1 whose
     * rows start..end inclusive are empty in idGrid, or -1 if none is free or an exception is
     * caught.
     */
    private int findFreeRow(int x, int start, int end, @NonNull HashMap<Integer, PromotionStep> flow) {
        boolean freeSpot;
        try {
            for (int row = x; row < nodeCount; row++) {
                freeSpot = true;
                for (int y = start; y <= end; y++)
                    if (idGrid != null && idGrid[row][y] != null ||
                            (row == x && x > 0 &&
                                    idGrid != null && idGrid[x - 1][y] != null &&
                                    flow.get(idGrid[x - 1][y]) != null &&
                                    flow.get(idGrid[x - 1][y]).getNextStepMap() != null &&
                                    flow.get(idGrid[x - 1][y]).getNextStepMap().get("yes") == null)) {
                        freeSpot = false;
                        break;
                    }
                if (freeSpot)
                    return row;
            }
        } catch (Exception e) {
            WalkMeLogger.logError( e.getMessage());
        }
        return -1;
    }

    /**
     * Returns start plus the length of the chain from id, following nextStepId or else the "no"
     * branch; example: start 2 and a three-step chain give 5, the last row of a chain placed from
     * row 3.
     */
    private int countChain(@NonNull HashMap<Integer, PromotionStep> flow, @Nullable Integer id, int start) {
        int count = 0;
        if (id == null)
            return count;
        try {
            PromotionStep step = flow.get(id);
            while (step != null) {
                count++;
                // A step already placed ends the chain where it joins it, and is still counted.
                if (positions != null && positions.containsKey(step.getStepUuid()))
                    break;
                if (step.getNextStepId() != null) {
                    step = flow.get(step.getNextStepId());
                } else {
                    HashMap<String, Integer> map = step.getNextStepMap();
                    if (map != null &&
                            map.get("no") != null)
                        step = flow.get(map.get("no"));
                    else
                        break;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError( e.getMessage());
        }
        return start + count;
    }

    /**
     * Draws an elbow in the row above p2 only when p2 lies left of p1; example: p1 (3,2) and p2
     * (1,5) set row 4 to left at column 1, horizontal at 2 and right at 3.
     */
    private void drawConnector(@Nullable Point p1, @Nullable Point p2) {
        try {
            if (cells != null &&
                    p2 != null && p1 != null &&
                    p2.x < p1.x) {

                cells[p2.x][p2.y - 1].setConnector("left");
                for (int i = p2.x + 1; i < p1.x; i++)
                    cells[i][p2.y - 1].setConnector("horizontal");
                cells[p1.x][p2.y - 1].setConnector("right");
            }
        }catch (Exception e){
            WalkMeLogger.logError( e.getMessage());
        }
    }

    /**
     * Walks the flow from id in placeNode's branch order, with no visited check, so a step reached
     * by several paths is laid out again each time.
     */
    private void layoutNode(@NonNull HashMap<Integer, PromotionStep> flow, @Nullable Integer id) {
        try {
            if (positions == null || id == null)
                return;
            PromotionStep current = flow.get(id);
            Point p = positions.get(id);

            if (current == null || p == null)
                return;
            HashMap<String, Integer> map = current.getNextStepMap();
            Point router = null;
            if (current.getNextStepId() != null)
                id = current.getNextStepId();
            else if (map != null && map.get("no") != null)
                id = map.get("no");
            else
                id = null;

            if (id != null) {
                Point pos = positions.get(id);
                // Example: p.y 2 and a follow-on at row 5 in the same or a left column turn rows 3
                // and 4 of this column into vertical cells.
                if (cells != null && pos != null &&
                        p.x >= pos.x &&
                        pos.y - p.y > 1) {
                    for (int y = p.y + 1; y < pos.y; y++)
                        cells[p.x][y] = new BlankCell("vertical");
                }
                layoutNode(flow, id);
                // Adds a leftward elbow when the follow-on was placed in a column to the left.
                drawConnector(p, pos);
            }

            if (map != null) {
                boolean added = false;
                if (map.get("yes") != null) {
                    Point pos = positions.get(map.get("yes"));
                    // A "yes" step placed to the right gets a router just above it, joined to this
                    // step by horizontal cells along this step's row.
                    if (pos != null && pos.x > p.x &&
                            cells != null) {
                        cells[pos.x][pos.y - 1] = new BlankCell("horizontal_vertical");
                        router = new Point(pos.x, pos.y - 1);
                        for (int x = p.x + 1; x < pos.x; x++)
                            cells[x][p.y] = new BlankCell("horizontal");
                        added = true;
                    }
                    layoutNode(flow, map.get("yes"));
                }

                // Otherwise the router goes right of this step, the slot findFreeRow keeps steps
                // out of when the map has no "yes".
                if (!added &&
                        cells != null) {
                    cells[p.x + 1][p.y] = new BlankCell("horizontal_vertical");
                    router = new Point(p.x + 1, p.y);
                }

                // A vertical run descends from the router to just above the "yes" step, then an
                // elbow is drawn if that step lies left of the router.
                if (cells != null && router != null &&
                        positions.get(map.get("yes")) != null) {
                    for (int y = router.y + 1; y < positions.get(map.get("yes")).y; y++)
                        cells[router.x][y] = new BlankCell("vertical");
                    drawConnector(router, positions.get(map.get("yes")));
                }
            }
        }catch (Exception e){
            WalkMeLogger.logError( e.getMessage());
        }
    }

    /**
     * The "no" side is placed before "yes", so its slots are already in idGrid and countChain
     * stops at its steps when the "yes" column is chosen.
     */
    private void placeNode(@NonNull HashMap<Integer, PromotionStep> flow, @Nullable Integer id, int x, int y) {
        if (id == null)
            return;
        try {
            PromotionStep step = flow.get(id);
            if (step != null)
                if ((positions != null && positions.get(step.getStepUuid()) != null))
                    shiftNodeDown(flow, id, y);
                else {
                    if (idGrid != null)
                        idGrid[x][y] = step.getStepUuid();
                    if (positions != null)
                        positions.put(step.getStepUuid(), new Point(x, y));

                    Integer yesId;
                    HashMap<String, Integer> map = step.getNextStepMap();
                    // When nextStepId is set the next-step map is ignored, as in countChain and
                    // layoutNode.
                    if (step.getNextStepId() != null) {
                        id = step.getNextStepId();
                        placeNode(flow, id, x, y + 1);
                    } else if (map != null) {
                        if (map.get("no") != null) {
                            placeNode(flow, map.get("no"), x, y + 1);
                        }
                        if (map.get("yes") != null) {
                            yesId = map.get("yes");
                            // The "yes" branch goes to the first column that is free along the length of its chain
                            int next = countChain(flow, yesId, y);
                            x = findFreeRow(x + 1, y + 1, next, flow);
                            placeNode(flow, yesId, x, y + 1);
                        }
                    }
                }
        }catch (Exception e){
            WalkMeLogger.logError( e.getMessage());
        }
    }

    /**
     * Moves a placed step down to row y only if that is lower, keeping its column; successors are
     * pushed to y + 1 whether or not it moved, following nextStepId or both branches.
     */
    private void shiftNodeDown(@NonNull HashMap<Integer, PromotionStep> flow, @Nullable Integer id, int y) {
        if (id == null)
            return;
        try {
            PromotionStep step = flow.get(id);
            if (step != null &&
                    (positions != null && positions.get(step.getStepUuid()) != null)) {
                Point p = positions.get(step.getStepUuid());
                if (idGrid != null &&
                        p != null && y > p.y) {
                    // The old slot is cleared and the moved step is recorded in its new slot
                    // in idGrid.
                    idGrid[p.x][p.y] = null;
                    p.y = y;
                    idGrid[p.x][p.y] = step.getStepUuid();
                }
                Integer yesId;
                HashMap<String, Integer> map = step.getNextStepMap();
                if (step.getNextStepId() != null) {
                    id = step.getNextStepId();
                    shiftNodeDown(flow, id, y + 1);
                } else if (map != null) {
                    if (map.get("no") != null) {
                        yesId = map.get("no");
                        shiftNodeDown(flow, yesId, y + 1);
                    }
                    if (map.get("yes") != null) {
                        yesId = map.get("yes");
                        shiftNodeDown(flow, yesId, y + 1);
                    }
                }
            }
        }catch (Exception e){
            WalkMeLogger.logError( e.getMessage());
        }
    }

    /**
     * Both factors stay 0 if the constructor fails before sizing the grid.
     */
    public int getSize() {
        return columns * rows;
    }

    /**
     * A null p clears both flags on every step cell; blank cells are untouched.
     */
    public void selectCell(@Nullable Point p) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof ChoiceCell) {
                    ((ChoiceCell) cells[x][y]).setSelected(p != null && p.x == x && p.y == y);
                    ((ChoiceCell) cells[x][y]).setDimmed(p != null && (p.x != x || p.y != y));
                }
            }
        }
    }

    /**
     * Also clears the highlight on every other step cell.
     */
    public void highlightId(Integer id) {
        try {
            for (int x = 0; x < columns; x++)
                for (int y = 0; y < rows; y++)
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof ChoiceCell)
                        ((ChoiceCell) cells[x][y]).setHighlighted(((ChoiceCell) cells[x][y]).getStepId().equals(id));
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public void setStateById(Integer id, int displayState) {
        try {
            for (int x = 0; x < columns; x++)
                for (int y = 0; y < rows; y++)
                    if (cells != null && cells[x][y] != null && cells[x][y] instanceof ChoiceCell && ((ChoiceCell) cells[x][y]).getStepId().equals(id))
                        ((ChoiceCell) cells[x][y]).setDisplayState(displayState);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public int getWidth() {
        return columns;
    }

    /**
     * Null for blank or connector cells and for points past the right or bottom edge.
     */
    @Nullable
    public ChoiceCell getCellAt(@Nullable Point p) {
        if (cells!= null && p != null && p.x < columns && p.y < rows &&
                cells[p.x][p.y] instanceof ChoiceCell)
            return (ChoiceCell) cells[p.x][p.y];
        return null;
    }

    @Nullable
    public Point getPosition(Integer id) {
        return positions != null ? positions.get(id) : null;
    }

    @Nullable
    public FlowCell[][] getCells() {
        return cells;
    }

    @NonNull
    public List<Integer> getNodeIds() {
        List<Integer> nodes = new ArrayList<>();
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < columns; x++)
                if (cells != null && cells[x][y] != null && cells[x][y] instanceof ChoiceCell)
                    nodes.add(((ChoiceCell) (cells[x][y])).getStepId());
        return nodes;
    }
}
