/*
 * A 136 by 96 dp tappable view that holds a BlankCell for its caller and reports each tap to the
 * listener.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class NodeView extends RelativeLayout implements View.OnClickListener {

    @Nullable
    private BlankCell currentObject;
    private FlowContainer.CellListener listener;

    public NodeView(Context context, FlowContainer.CellListener listener) {
        super(context);

        this.listener = listener;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewUtils.dpToPx(136), ViewUtils.dpToPx(96));
        setLayoutParams(params);
        setOnClickListener(this);
        // Starts at alpha 0, so it is invisible until its alpha is raised.
        setAlpha(0.0f);
    }

    @Nullable
    public BlankCell getCurrentObject() {
        return currentObject;
    }

    @Override
    public void onClick(View v) {
        // No cell is passed, whatever object this view holds.
        if (listener != null)
            listener.onCellTapped(null);
    }

    public void setCurrentObject(BlankCell currentObject) {
        this.currentObject = currentObject;
    }


}
