/*
 * Feeds a FlowGrid to a RecyclerView, one item per cell in row-major order. Position p maps to
 * cells[p % width][p / width]; for example, width 3 and position 7 give cells[1][2]. A ChoiceCell
 * gets view type 0 and a FlowContainer, a BlankCell gets type 1 and a NodeView, and other types
 * fall back to type 0. Both kinds of view forward taps to the one shared CellListener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PromotionGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FlowGrid grid;
    private Context context;
    private FlowContainer.CellListener listener;
    /**
     * Passed unchanged to every FlowContainer created.
     */
    @NonNull
    private boolean expanded;

    public PromotionGridAdapter(Context context, FlowGrid grid, FlowContainer.CellListener listener, boolean expanded) {

        this.context = context;
        this.grid = grid;
        this.listener = listener;
        this.expanded = expanded;
    }

    @Override
    public int getItemCount() {
        // A null grid gives an empty list.
        return grid != null ? grid.getSize() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        int w = grid.getWidth();

        // Uses the same column/row mapping as onBindViewHolder; change both together.
        FlowCell cell = grid.getCells() != null ? grid.getCells()[position % w][position / w] : null;

        if (cell != null) {
            if (cell instanceof ChoiceCell) {
                return 0;
            } else if (cell instanceof BlankCell) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (grid != null) {
            int w = grid.getWidth();
            FlowCell cell = grid.getCells() != null ? grid.getCells()[position % w][position / w] : null;

            if (cell != null) {
                // The holder type is checked as well as the cell type, so a mismatched pair is
                // left unbound instead of failing a cast.
                if (cell instanceof ChoiceCell && holder instanceof PromotionViewHolder) {
                    ((PromotionViewHolder) holder).getCellView()
                            .setObject((ChoiceCell) cell);
                } else if (cell instanceof BlankCell && holder instanceof CellViewHolder) {
                    ((CellViewHolder) holder).getStepView()
                            .setCurrentObject((BlankCell) cell);
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                // Every ChoiceCell view shares the one listener, so taps reach the panel's
                // onCellTapped.
                return new PromotionViewHolder(new FlowContainer(context, listener, expanded));
            case 1: // blank cell
                return new CellViewHolder(new NodeView(context, listener));
            default:
                return new PromotionViewHolder(new FlowContainer(context, listener, expanded));
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class PromotionViewHolder extends RecyclerView.ViewHolder {

        private FlowContainer cellView;

        PromotionViewHolder(FlowContainer cellView) {
            super(cellView);
            this.cellView = cellView;
        }

        FlowContainer getCellView() {
            return cellView;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class CellViewHolder extends RecyclerView.ViewHolder {

        private NodeView stepView;

        CellViewHolder(NodeView stepView) {
            super(stepView);
            this.stepView = stepView;
        }

        NodeView getStepView() {
            return stepView;
        }
    }
}
