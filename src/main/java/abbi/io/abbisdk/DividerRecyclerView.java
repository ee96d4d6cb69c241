/*
 * A vertical list with an optional thin coloured line between rows. The constructor installs a
 * linear layout manager and turns on vertical scrollbars. setDivider then adds an item decoration
 * that reserves a 2px gap above every row except the first and paints the line into that gap.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;

public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        this.setLayoutManager(linearLayoutManager);
        try {
            // Scrollbar drawables are set up by invoking View's declared initializeScrollbars
            // reflectively with an empty attribute set; any failure is only logged, and the list
            // then has no scrollbar.
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[0]);
            Method initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", new Class[]{TypedArray.class});
            initializeScrollbars.invoke(this, new Object[]{a});
            this.setVerticalScrollBarEnabled(true);
            a.recycle();
        } catch (Throwable e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    public void setDivider(@NonNull OutlineSettings outline) {
        try {


            if (outline.isEnabled()) {
                ShapeDrawable colorDrawable = new ShapeDrawable(new RectShape());
                colorDrawable.setIntrinsicHeight(2);
                // Color.parseColor throws for a string it cannot read, which lands in the catch
                // below and leaves the list without a divider. Each enabled call adds one more
                // decoration.
                colorDrawable.getPaint().setColor(Color.parseColor(outline.getColor()));

                addItemDecoration(new DividerItemDecoration(colorDrawable));
            }


        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }


    static class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        DividerItemDecoration(Drawable colorDrawable) {
            divider = colorDrawable;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The first adapter item gets no top gap, so a divider only ever sits between two
            // rows.
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }
            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Stops one short of the last visible child, so no line is drawn under the final row
            // on screen.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts just below the child's bottom margin and spans the list's inner
                // width; for example, bottom 300 and margin 0 give bounds 300 to 302 for the 2px
                // divider.
                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }
    }

}
