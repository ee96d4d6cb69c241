/*
 * An ItemDecoration for the flow grid's RecyclerView. onDraw runs before the children are drawn
 * and walks every attached NodeView, reading its object's connector string to draw up to two line
 * segments through the cell's centre. onDrawOver runs after the children and writes the campaign
 * caption, if a name was set. The revision id is fixed at construction; the name may be set at any
 * time.
 */
package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the flow grid's connections: the connector line of every blank cell (see
 * {@link FlowCell}), under the cells. When the grid shows a connected campaign, its name and
 * revision are written over the top of the grid.
 */
public class ConnectedCampaignDecoration extends RecyclerView.ItemDecoration {

    @NonNull
    private final String campaignRevisionId;
    @Nullable
    private String campaignName;
    @NonNull
    private final Paint linePaint;
    @NonNull
    private final TextPaint textPaint;

    public ConnectedCampaignDecoration(@Nullable String campaignRevisionId) {
        // A null revision becomes an empty string, which onDrawOver treats as no revision.
        this.campaignRevisionId = campaignRevisionId == null ? "" : campaignRevisionId;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(ViewUtils.dpToPx(2));
        // Round caps fill the joint where two segments of one connector meet at the centre.
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.parseColor(DialogTheme.stepStatusColor));

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(ViewUtils.dpToPx(14));
        textPaint.setColor(Color.parseColor(DialogTheme.WALKTHROUGH_COLOR));
    }

    public void setCampaignName(@Nullable String campaignName) {
        this.campaignName = campaignName;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only NodeViews with a current object are drawn, and a cell whose connector is null
            // gets no line.
            if (!(child instanceof NodeView) || ((NodeView) child).getCurrentObject() == null) {
                continue;
            }
            String connector = ((NodeView) child).getCurrentObject().getConnector();
            if (connector == null) {
                continue;
            }
            // Translation is added so the lines follow cells that are moved or animated.
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            float right = child.getRight() + child.getTranslationX();
            float bottom = child.getBottom() + child.getTranslationY();
            float cx = (left + right) / 2;
            float cy = (top + bottom) / 2;
            switch (connector) {
                case "vertical":
                    c.drawLine(cx, top, cx, bottom, linePaint);
                    break;
                case "horizontal":
                    c.drawLine(left, cy, right, cy, linePaint);
                    break;
                // A router: in from the left, out downwards.
                case "horizontal_vertical":
                    // For example, a cell spanning 0..100 both ways draws (0,50) to (50,50), then
                    // (50,50) to (50,100).
                    c.drawLine(left, cy, cx, cy, linePaint);
                    c.drawLine(cx, cy, cx, bottom, linePaint);
                    break;
                // The left end of a run: in from the right, out downwards.
                case "left":
                    c.drawLine(right, cy, cx, cy, linePaint);
                    c.drawLine(cx, cy, cx, bottom, linePaint);
                    break;
                // The right end of a run: in from the top, out to the left.
                case "right":
                    c.drawLine(cx, top, cx, cy, linePaint);
                    c.drawLine(cx, cy, left, cy, linePaint);
                    break;
                // Any other connector value draws nothing.
                default:
                    break;
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (TextUtils.isEmpty(campaignName)) {
            return;
        }
        // For example, name "Intro" with revision "12" is shown as "Intro (12)"; with no revision
        // it is just "Intro".
        String text = TextUtils.isEmpty(campaignRevisionId) ? campaignName : campaignName + " (" + campaignRevisionId + ")";
        // Too long a caption is cut with an ellipsis to the grid's width.
        CharSequence caption = TextUtils.ellipsize(text, textPaint, parent.getWidth() - ViewUtils.dpToPx(16), TextUtils.TruncateAt.END);
        // With centre alignment, x is the caption's midpoint, and the 16dp taken from the width
        // above leaves 8dp on each side.
        float x = parent.getWidth() / 2f;
        // ascent() is negative, so subtracting it puts the baseline one ascent below an 8dp top
        // margin, keeping the text's top 8dp from the grid's top.
        float y = ViewUtils.dpToPx(8) - textPaint.ascent();
        c.drawText(caption, 0, caption.length(), x, y, textPaint);
    }
}
