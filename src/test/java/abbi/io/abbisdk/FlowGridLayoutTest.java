/*
 * Checks FlowGrid's layout of a four-step flow. Condition 1 branches "yes" to step 2 and "no" to
 * step 3, and both rejoin at step 4. add wraps step JSON into PromotionStep objects keyed by
 * step_uuid. The test then checks the grid's size, each step's position, the reading order and
 * cell flags, and the connectors in the gaps.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Smart Walk-Thru's flow grid from its step map: a condition's "no" branch goes on down its
 * column and its "yes" branch into the next free column, row 0 is kept for connectors, the cells
 * are numbered in reading order and the "yes" branch is routed in from above its target.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowGridLayoutTest {

    /**
     * Empty "components" and "canvas" objects are added so each step JSON has both keys before it
     * becomes a PromotionStep.
     */
    private static void add(HashMap<Integer, PromotionStep> flow, JSONObject step) throws Exception {
        step.put("components", new JSONObject()).put("canvas", new JSONObject());
        flow.put(step.getInt("step_uuid"), new PromotionStep(step, 1, 0));
    }

    private static JSONObject step(int uuid, int type, String text) throws Exception {
        return new JSONObject().put("step_uuid", uuid).put("stepType", type).put("text", text);
    }

    @Test
    public void conditionBranchesIntoColumnsAndJoinsBelow() throws Exception {
        HashMap<Integer, PromotionStep> flow = new HashMap<>();
        // Type 5 is the condition with a yes/no next_step_map. The others are type 1 steps, linked
        // by next_step_id.
        add(flow, step(1, 5, "Signed in?").put("next_step_map", new JSONObject().put("yes", 2).put("no", 3)));
        add(flow, step(2, 1, "Open the profile").put("next_step_id", 4));
        add(flow, step(3, 1, "Sign in").put("next_step_id", 4));
        add(flow, step(4, 1, "Done"));

        FlowGrid grid = new FlowGrid(flow, 1, 0, false);

        // Two columns and four rows (connector row 0 plus rows 1 to 3) give 8 cells.
        assertEquals(2, grid.getWidth());
        assertEquals(8, grid.getSize());
        // Points are (column, row). The condition is at column 0, row 1, and its "no" step 3 sits
        // just below it.
        assertEquals(new Point(0, 1), grid.getPosition(1));
        assertEquals(new Point(0, 2), grid.getPosition(3));
        // The "yes" step 2 takes the next free column on the same row as 3. The join step 4 goes
        // back to column 0 on row 3.
        assertEquals(new Point(1, 2), grid.getPosition(2));
        assertEquals(new Point(0, 3), grid.getPosition(4));
        // Reading order runs row by row, left to right: 1, then 3 before 2 on row 2, then 4.
        assertEquals(Arrays.asList(1, 3, 2, 4), grid.getNodeIds());
        ChoiceCell entry = grid.getCellAt(new Point(0, 1));
        assertTrue(entry.isEntry() && entry.isSelectable());
        assertEquals("Signed in?", entry.getLabel());
        // Step 2 is third in the 1, 3, 2, 4 order, so its index is 3.
        assertEquals(3, grid.getCellAt(new Point(1, 2)).getIndex());
        assertEquals(false, grid.getCellAt(new Point(1, 2)).isSelectable());

        // Cells are indexed [column][row]. cells[1][1] is the gap above step 2, at column 1, row
        // 1.
        FlowCell[][] cells = grid.getCells();
        // the "yes" router above its target; the other gaps carry no line
        assertEquals("horizontal_vertical", cells[1][1].getConnector());
        // Column 1, row 3 sits below the yes branch but carries no line.
        assertEquals("blank", cells[1][3].getConnector());
        assertTrue(cells[0][0] instanceof BlankCell && cells[1][0] instanceof BlankCell);
    }
}
