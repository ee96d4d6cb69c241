/*
 * Draws a step progress bar: one cell per step, colored by step state, with a wider label and a
 * downward arrow marking the current step and a close/expand button at the right end. setData
 * loads the step count, zero-based current index, step list and style mode, then updateLayout
 * computes cell width, overflow and cell rectangles. On a step change it animates the label, and
 * in overflow mode also the cell offset, from the old position; otherwise it places the label
 * directly. onDraw paints background, cells, separators, total and current step in that order, so
 * later layers cover earlier ones. The paints are shared and recolored on every draw pass, so the
 * order of these calls matters.
 */
package abbi.io.abbisdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A view containing a progress indicator of a list of steps.
 */
public class ProgressTrackerView extends View {

    /**
     * Zero-based index of the current step; the number drawn on the label is currentStep + 1.
     */
    private int currentStep;
    private int stepCount;
    /**
     * Width given to every cell except, in overflow mode, the current one, which gets LABEL_WIDTH.
     */
    private float cellWidth;
    private ArrayList<RectF> cellRects = new ArrayList<>();
    private float currentStepX;
    @Nullable
    private List<PromotionStep> stepList;
    private ArrayList<Integer> cellColors = new ArrayList<>();
    /**
     * Left x of the first cell; starts at padding and moves left on each overflow animation.
     */
    private float cellX = 0;
    /**
     * Step shown by the last layout; -1 means none yet, so the first layout places the label
     * without animating.
     */
    private int lastStep;
    private int padding = 0;
    /**
     * How far the cells reach past the right screen edge in overflow mode; -1 until computeCells
     * first measures it after a reset.
     */
    private float overflowOffset;
    @Nullable
    private Paint baseCellPaint;
    @Nullable
    private Paint arrowPaint;
    @Nullable
    private Paint activeCellPaint;
    @Nullable
    private Paint separatorPaint;
    @Nullable
    private Paint textPaint;
    @Nullable
    private Paint completedPaint;
    @Nullable
    private Paint markPaint;
    @Nullable
    private Paint pathPaint;
    /**
     * When true the step number is not drawn, though the label and arrow still are.
     */
    private boolean collapsed;
    private boolean overflow;
    /**
     * Above zero selects the state-based status colors; otherwise the plain tracker colors are
     * used.
     */
    private int styleMode;
    private float separatorY;
    /**
     * Always 0 in the shown code; every shape is placed relative to it.
     */
    private int top;
    /**
     * Sizes are converted to pixels once, so every layout value below is in pixels.
     */
    private static final int CELL_SPACING = ViewUtils.dpToPx(12);
    private static final int LABEL_WIDTH = ViewUtils.dpToPx(34);
    private static final int BAR_HEIGHT = ViewUtils.dpToPx(20);
    private static final int SEPARATOR_HEIGHT = ViewUtils.dpToPx(10);
    private static final int ARROW_HEIGHT = ViewUtils.dpToPx(7);
    private static final int BUTTON_HEIGHT = ViewUtils.dpToPx(16);
    private static final int TEXT_SIZE = ViewUtils.dpToPx(15);
    private static final int CLOSE_BUTTON_WIDTH = ViewUtils.dpToPx(50);
    @NonNull
    private Boolean open = true;
    @NonNull
    private Boolean showClose = false;
    private IconHolder collapsedIcon = new IconHolder();
    private IconHolder expandedIcon = new IconHolder();

    public ProgressTrackerView(Context context) {
        super(context);
        init();
    }

    private int textBaseline(@NonNull RectF cellRect) {
        // Centers text vertically in the cell: ascent is negative, so with ascent -14 and descent
        // 4 the baseline lands 5px below centerY. Without textPaint it is centerY.
        return (int) (cellRect.centerY() - ((textPaint != null ? textPaint.descent() : 0f) + (textPaint != null ? textPaint.ascent() : 0f)) / 2);
    }

    private void drawBackground(@NonNull Canvas canvas) {
        if (baseCellPaint == null) {
            return;
        }
        baseCellPaint.setColor(Color.parseColor(styleMode > 0 ? DialogTheme.trackerStatusBackgroundColor : DialogTheme.trackerBackgroundColor));
        applyShadow(baseCellPaint, 1.0f, 0, 0);
        // The bar spans the screen width minus padding on each side.
        canvas.drawRect(new RectF(padding, top, getScreenWidth() - padding, top + BAR_HEIGHT), baseCellPaint);
    }


    /**
     * Draws a downward triangle under the bar whose tip sits ARROW_HEIGHT below it, halfway across
     * the label.
     */
    private void drawArrow(@NonNull Canvas canvas, float startX, float endX) {
        Path myPath = new Path();
        myPath.setFillType(Path.FillType.EVEN_ODD);
        float midY = top + BAR_HEIGHT;
        float y = midY + ARROW_HEIGHT;
        float x = startX + LABEL_WIDTH / 2;
        myPath.moveTo(startX, midY);
        myPath.lineTo(x, y);
        myPath.lineTo(endX, midY);
        myPath.lineTo(startX, midY);
        myPath.close();
        if (arrowPaint == null) {
            return;
        }

        applyShadow(arrowPaint, 2.0f, 0, 2.0f);
        canvas.drawPath(myPath, arrowPaint);
    }

    /**
     * Draws the curved bottom of the docked button at the end of the progress tracker view.
     */
    private void drawCurve(@NonNull Canvas canvas, float startX, float endX, @NonNull Paint paint) {


        try {
            Path myPath = new Path();
            myPath.setFillType(Path.FillType.EVEN_ODD);
            // This local top is the bar's bottom edge and hides the field of the same name.
            float top = this.top + BAR_HEIGHT;
            float y = top + BUTTON_HEIGHT;
            float midX = startX + CLOSE_BUTTON_WIDTH / 2;
            myPath.moveTo(startX, top);
            // The first control point sits on the start point, and the second at (midX, top +
            // BUTTON_HEIGHT), so the edge bulges downward below the button.
            myPath.cubicTo(startX, top, midX, y, endX, top);
            myPath.lineTo(startX, top);
            myPath.close();

            applyShadow(paint, 2.0f, 0, 2.0f);
            canvas.drawPath(myPath, paint);
        } catch (Exception ex) {
            WalkMeLogger.logError("drawDockedButton failed " + ex.getMessage());
        }
    }

    private void drawCloseButton(@NonNull Canvas canvas, @NonNull Paint paint) {
        try {
            canvas.drawRect(new RectF(getScreenWidth() - padding - CLOSE_BUTTON_WIDTH, top, getScreenWidth() - padding, top + BAR_HEIGHT), paint);
            float right = getScreenWidth() - padding - CLOSE_BUTTON_WIDTH + ViewUtils.dpToPx(18);
            RectF textRectF;
            Bitmap bitmap;
            // Open shows the expanded icon with the curved tab under the button; closed shows a
            // smaller collapsed icon further right and no tab. Icon positions are measured from 0,
            // not from the top field.
            if (open) {
                float top = (BAR_HEIGHT / 3);
                textRectF = new RectF(right, top, right + ViewUtils.dpToPx(16), top + ViewUtils.dpToPx(16));
                drawCurve(canvas, getScreenWidth() - padding - CLOSE_BUTTON_WIDTH, getScreenWidth() - padding, paint);
                bitmap = expandedIcon.getBitmap();
            } else {
                right = getScreenWidth() - padding - CLOSE_BUTTON_WIDTH + ViewUtils.dpToPx(22);
                float top = (BAR_HEIGHT / 5);
                textRectF = new RectF(right, top, right + ViewUtils.dpToPx(14), top + ViewUtils.dpToPx(14));
                bitmap = collapsedIcon.getBitmap();
            }
            if (bitmap != null) {
                // A null source rectangle scales the whole bitmap into textRectF; nothing is drawn
                // while the icon bitmap is null.
                canvas.drawBitmap(bitmap, null, textRectF, paint);
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("Failed creating close circle. message: %s. ", ex.getMessage());
        }
    }

    /**
     * Draws a rounded cap centered at startX over the bar height.
     */
    private void drawShadow(@NonNull Canvas canvas, @Nullable Paint paint, float startX) {
        if (paint == null) {
            return;
        }
        // Corner radii of 90 on a 50px-wide rectangle give fully rounded ends, so this draws a
        // pill 25px to each side of startX.
        canvas.drawRoundRect(new RectF(startX - 25, this.top, startX + 25, this.top + BAR_HEIGHT), 90, 90, paint);
    }

    /**
     * Apply a shadow layer to a paint.
     */
    private void applyShadow(@NonNull Paint paint, float radius, float x, float y) {
        paint.setShadowLayer(radius, x, y, Color.parseColor("#80000000"));
        // Every call also sets this view's layer type to a hardware layer that uses the given
        // paint.
        setLayerType(LAYER_TYPE_HARDWARE, paint);
    }

    private boolean hasGapBefore(int i) {
        // True when both this step and the previous one have a state; computeCells then starts the
        // cell 1px later, leaving a one-pixel gap.
        return i > 0 && stepList != null && stepList.get(i - 1).hasState() && stepList.get(i).hasState();
    }

    /**
     * Draw progress cells - one for each step in the progression.
     */
    private void drawCells(@NonNull Canvas canvas) {
        try {
            if (completedPaint != null) {
                completedPaint.setColor(Color.parseColor(DialogTheme.markedStepColor));
            }

            if (markPaint != null) {
                markPaint.setColor(Color.DKGRAY);
            }


            Paint paint;
            int smallDiskRadius = ViewUtils.dpToPx(5);

            for (int i = 0; i < stepCount; i++) {
                // cellColors is empty when there is no step list, so baseCellPaint keeps the color
                // drawBackground gave it.
                if (i < cellColors.size()) {
                    setCellColor(cellColors.get(i));
                }
                RectF rect = cellRects.get(i);
                if (i == currentStep) {
                    paint = activeCellPaint;
                } else {
                    // drawBackground put a shadow on baseCellPaint, so it is cleared here to draw
                    // inactive cells flat.
                    paint = baseCellPaint;
                    if (baseCellPaint != null) {
                        baseCellPaint.clearShadowLayer();
                    }
                }
                // While the close button is showing, the first cell gets a rounded cap at its left
                // edge.
                if (showClose && i == 0) {
                    drawShadow(canvas, paint, rect.left);
                }
                canvas.drawRect(rect, paint);
                if (i != currentStep && stepList != null && stepList.get(i).isTypeThreeStep()) {
                    // Marker disks have a 5dp radius unless the cell is narrower than that, in
                    // which case the cell width is used as the radius.
                    canvas.drawCircle(rect.centerX() , rect.centerY()  , smallDiskRadius < rect.width() ? smallDiskRadius : rect.width(), completedPaint);
                }
                if (i != currentStep && stepList != null && stepList.get(i).isTypeFourStep()) {
                    canvas.drawCircle(rect.centerX() , rect.centerY()  , smallDiskRadius < rect.width() ? smallDiskRadius : rect.width(), markPaint);
                }
                if (i != currentStep && stepList != null && stepList.get(i).isAutomationEnabled()) {
                    // Automation steps get a right-pointing triangle whose tip is 5dp right of the
                    // cell center.
                    Path myPath = new Path();
                    myPath.setFillType(Path.FillType.EVEN_ODD);
                    float centerX = rect.centerX();
                    float centerY = rect.centerY();
                    myPath.moveTo(centerX - smallDiskRadius / 2, centerY - smallDiskRadius);
                    myPath.lineTo(rect.centerX() + smallDiskRadius, rect.centerY());
                    myPath.lineTo(rect.centerX() - smallDiskRadius / 2, rect.centerY() + smallDiskRadius);
                    myPath.lineTo(rect.centerX() - smallDiskRadius / 2, rect.centerY() - smallDiskRadius);
                    myPath.close();
                    canvas.drawPath(myPath, pathPaint);
                }
            }
            if (baseCellPaint != null) {
                // A copy is darkened to 90% so the button and its right-hand cap are shaded
                // without changing baseCellPaint.
                Paint baseClosePaint = new Paint(baseCellPaint);
                baseClosePaint.setColor(ViewUtils.scaleColorRgb(baseCellPaint.getColor(), 0.9f));
                drawShadow(canvas, baseClosePaint, getScreenWidth() - padding);
                drawCloseButton(canvas, baseClosePaint);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Draw progress tracker cells error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Whether a separator line is drawn at the left edge of the given cell.
     */
    private boolean needsSeparator(int i) {
        try {
            // No separator before the first cell or at either edge of the current cell, and none
            // where either neighboring step has a state. A step list shorter than the cells
            // throws, which is logged and counts as no separator.
            return i != 0 &&
                    i != currentStep &&
                    i != currentStep + 1 &&
                    stepList != null &&
                    !stepList.get(i).hasState() &&
                    !stepList.get(i - 1).hasState();
        } catch (Exception e) {
            WalkMeLogger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Draws separator lines between the cells and after the last cell.
     */
    private void drawSeparators(@NonNull Canvas canvas) {
        try {
            for (int i = 0; i < cellRects.size(); i++) {
                if (needsSeparator(i)) {
                    float separatorX = cellRects.get(i).left;
                    canvas.drawLine(separatorX, separatorY, separatorX, separatorY + SEPARATOR_HEIGHT, separatorPaint);
                }
                // The last cell always gets a full-height line at its right edge.
                if (i == cellRects.size() - 1) {
                    float lineX = cellRects.get(i).right;
                    canvas.drawLine(lineX, top, lineX, top + BAR_HEIGHT, separatorPaint);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Draw progress tracker separator error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draws the current step in the progress tracker with an arrow pointing at it.
     */
    private void drawCurrentStep(@NonNull Canvas canvas) {

        // arrowPaint is also recolored by drawOverflowCell earlier in onDraw, so the current-step
        // color is set again here.
        setCurrentStepColor(arrowPaint);

        canvas.drawRect(currentStepX, top, currentStepX + LABEL_WIDTH, top + BAR_HEIGHT, arrowPaint);
        drawArrow(canvas, currentStepX, currentStepX + LABEL_WIDTH);

        if (collapsed) {
            return;
        }

        drawStepNumber(canvas);
    }

    private void init() {
        initPaints();
        // Icons load into the holders; their bitmaps may still be null when drawing, which
        // drawCloseButton allows for.
        ImageLoader.getInstance().loadIcon(IconKeys.COLLAPSED_ICON, collapsedIcon);
        ImageLoader.getInstance().loadIcon(IconKeys.EXPANDED_ICON, expandedIcon);

        top = 0;
        // Separators start 5dp down and are 10dp tall, so they end 5dp above the bottom of the
        // 20dp bar.
        separatorY = top + ViewUtils.dpToPx(5);
        reset();
    }

    private void drawStepNumber(@NonNull Canvas canvas) {
        try {
            String value = Integer.toString(currentStep + 1);
            if (cellRects != null && currentStep < cellRects.size()) {
                RectF rectF = cellRects.get(currentStep);
                // The number is centered on the label, while its baseline comes from the current
                // cell, which has the same height.
                float centerX = currentStepX + LABEL_WIDTH / 2;
                float baseline = textBaseline(rectF);
                Paint paint = textPaint;
                // Type-three steps draw the number with completedPaint; drawCells resets that
                // paint's color at the start of each pass.
                if (stepList != null && stepList.get(currentStep).isTypeThreeStep() && completedPaint != null) {
                    completedPaint.setColor(styleMode > 0 && currentStep < cellColors.size()
                            ? Color.parseColor(DialogTheme.markedStepColor)
                            : Color.parseColor(DialogTheme.currentStepColor));
                    paint = completedPaint;
                }
                canvas.drawText(value, centerX, baseline, paint);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    private void updateLayout() {
        try {
            collapsed = false;
            // Integer division: with a 1080px screen, 150px close button, no padding and 7 steps,
            // cells get (1080 - 150) / 7 = 132px. Zero steps throws ArithmeticException, which is
            // logged and the rest of the layout is skipped.
            cellWidth = (getScreenWidth() - CLOSE_BUTTON_WIDTH - padding * 2) / stepCount;
            checkOverflow();
            computeCells();
            if (lastStep == -1) {
                lastStep = currentStep;
            }
            // A changed step is animated from the old label position; an unchanged step only
            // resets the active color and label position.
            if (lastStep != currentStep) {
                animateProgress();
                lastStep = currentStep;
            } else {
                setCurrentStepColor(activeCellPaint);
                updateCurrentX();
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Could not update progress tracker view: " + e.getLocalizedMessage());
        }
    }

    /**
     * Draws the total number of steps for this onboarding. When the progress tracker does not
     * have enough room for all the steps, the total is drawn in an overflow cell at the end
     * of the bar instead of the last cell.
     */
    private void drawTotal(@NonNull Canvas canvas) {
        String stringValue = Integer.toString(stepCount);
        // In overflow mode the total goes in a LABEL_WIDTH cell flush with the screen's right
        // edge, ignoring padding; otherwise it goes in the last cell.
        RectF rectF = overflow ? drawOverflowCell(canvas) : cellRects.get(cellRects.size() - 1);
        canvas.drawText(stringValue, rectF.centerX(), textBaseline(rectF), textPaint);
    }

    @NonNull
    private RectF drawOverflowCell(@NonNull Canvas canvas) {
        Paint paint = arrowPaint;
        RectF rect = new RectF(getScreenWidth() - LABEL_WIDTH, top, getScreenWidth(), top + BAR_HEIGHT);
        if (paint == null) {
            return rect;
        }
        paint.setColor(Color.parseColor(styleMode > 0 ? DialogTheme.currentStepStatusColor : DialogTheme.currentStepColor));
        canvas.drawRect(rect, paint);
        return rect;
    }

    private void updateCurrentX() {
        try {
            // The label is centered on the current cell, except that step 0 with cells narrower
            // than the label is pinned to x = 0. For example, a 60px cell and a 100px label would
            // otherwise start at -20.
            currentStepX = (currentStep == 0 && cellWidth < LABEL_WIDTH)
                    ? 0
                    : (cellRects.get(currentStep).centerX() - LABEL_WIDTH / 2);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    private int getScreenWidth() {
        try {
            return ViewUtils.getScreenSize().x;
        } catch (Exception e) {
            WalkMeLogger.logError("Could not get screen width: " + e.getLocalizedMessage());
            // Returning 0 lets the caller carry on with a zero width instead of throwing.
            return 0;
        }
    }

    private void checkOverflow() {
        overflow = false;
        try {
            // Overflow when minimum spacing plus a label cannot fit, or the total's digits do not
            // fit a cell with 2px to spare. If dpToPx gives 36px spacing and a 102px label, 30
            // steps need 29 * 36 + 102 = 1146px, which is more than 1080.
            overflow = (float) ((stepCount - 1) * CELL_SPACING) + LABEL_WIDTH > getScreenWidth() ||
                    (textPaint != null ? textPaint.measureText(Integer.toString(stepCount)) : 0) > cellWidth - 2.0f;
        } catch (Exception e) {
            WalkMeLogger.logError("Could not get progress tracker overlay data: " + e.getLocalizedMessage());
            overflow = false;
        }
    }

    private void computeCells() {
        try {
            // Cells are rebuilt from scratch on every layout pass and animation frame.
            cellRects.clear();
            cellColors.clear();
            int curMaxX = getScreenWidth();
            float nextStartX = cellX;
            for (int i = 0; i < stepCount; i++) {
                float cellStartX = nextStartX;
                // In overflow mode the current cell is widened to the label, so the row runs past
                // the screen edge and is not clamped.
                float cellCurWidth = overflow && i == currentStep ? LABEL_WIDTH : cellWidth;
                float cellEndX = cellStartX + cellCurWidth;
                // Outside overflow mode each cell is clamped to the screen edge.
                if (!overflow && cellEndX > curMaxX) {
                    cellEndX = curMaxX;
                }
                if (hasGapBefore(i)) {
                    // The gap moves only this cell's start; its end and the next cell's start stay
                    // where they were.
                    cellStartX += 1;
                }
                cellRects.add(new RectF(cellStartX, top, cellEndX, top + BAR_HEIGHT));
                if (stepList != null) {
                    // Without a step list no colors are recorded, so cellColors is empty while
                    // cellRects is full.
                    cellColors.add(stepList.get(i).getState());
                }
                nextStartX = cellEndX;
            }
            // Measured once per reset, from the row's end, as its overhang past the screen.
            if (overflow && overflowOffset == -1) {
                overflowOffset = nextStartX - getScreenWidth();
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Could not update progress tracker cells data: " + e.getLocalizedMessage());
        }
    }

    private void animateProgress() {
        try {
            PropertyValuesHolder currentStepStartXProp = PropertyValuesHolder.ofFloat("currentStepStartX", currentStepX, cellRects.get(currentStep).centerX() - LABEL_WIDTH / 2);
            // Each step change shifts the cells left by overflowOffset / (stepCount - 1), so after
            // stepCount - 1 changes the total shift equals the overhang and the row ends at the
            // screen edge.
            PropertyValuesHolder cellStartXProp = PropertyValuesHolder.ofFloat("cellStartX", cellX, cellX - overflowOffset/(stepCount - 1));

            ValueAnimator animator = new ValueAnimator();
            if (overflow) {
                animator.setValues(currentStepStartXProp, cellStartXProp);
            } else {
                animator.setValues(currentStepStartXProp);
            }
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    if (overflow) {
                        // Cells follow cellX, so they are rebuilt on every frame while it
                        // animates.
                        cellX = (float) animation.getAnimatedValue("cellStartX");
                        computeCells();
                    }
                    currentStepX = (float) animation.getAnimatedValue("currentStepStartX");
                    invalidate();
                }
            });
            //When the animation starts, an active cell in state 0 takes the base cell color;
            //when it ends, the active cell gets the current step color.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setCurrentStepColor(activeCellPaint);
                    invalidate();
                }
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Only a current step in state 0 takes the base cell color while the animation
                    // runs.
                    if (activeCellPaint != null && baseCellPaint != null && currentStep < cellColors.size() && cellColors.get(currentStep) == 0) {
                        activeCellPaint.setColor(baseCellPaint.getColor());
                    }
                }
            });
            animator.start();
        } catch (Exception e) {
            WalkMeLogger.logError("Could not init progress tracker animations: " + e.getLocalizedMessage());
        }
    }

    private void initPaints() {
        initBasePaint();
        initArrowPaint();
        initActivePaint();
        initSeparatorPaint();
        initTextPaints();
    }

    private void initBasePaint() {
        baseCellPaint = new Paint();
        baseCellPaint.setStyle(Paint.Style.FILL);
        baseCellPaint.setAntiAlias(true);
        baseCellPaint.setStrokeWidth(1.0f);
    }

    private void initArrowPaint() {
        arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStrokeWidth(1.0f);
        arrowPaint.setColor(Color.parseColor(DialogTheme.currentStepColor));
        // Like every applyShadow call, this also sets the view's hardware layer.
        applyShadow(arrowPaint, 5.0f, 0, 0);
    }

    private void initActivePaint() {
        activeCellPaint = new Paint();
        activeCellPaint.setStyle(Paint.Style.FILL);
        activeCellPaint.setAntiAlias(true);
        activeCellPaint.setStrokeWidth(1.0f);
        activeCellPaint.setColor(Color.parseColor(DialogTheme.currentStepColor));
    }

    private void initSeparatorPaint() {
        separatorPaint = new Paint();
        separatorPaint.setColor(Color.parseColor(DialogTheme.trackerTextColor));
        separatorPaint.setStyle(Paint.Style.STROKE);
        separatorPaint.setStrokeWidth(1.0f);
    }

    private void initTextPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor(DialogTheme.trackerTextColor));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // completedPaint and markPaint serve both as text paints and as fills for the marker
        // disks.
        completedPaint = new Paint();
        completedPaint.setColor(Color.parseColor(DialogTheme.currentStepColor));
        completedPaint.setStyle(Paint.Style.FILL);
        completedPaint.setTextSize(TEXT_SIZE);
        completedPaint.setTextAlign(Paint.Align.CENTER);
        markPaint = new Paint();
        markPaint.setColor(Color.parseColor(DialogTheme.currentStepColor));
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setTextSize(TEXT_SIZE);
        markPaint.setTextAlign(Paint.Align.CENTER);
        pathPaint = new Paint();
        pathPaint.setColor(Color.parseColor(DialogTheme.automationIconColor));
        pathPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the color of a cell in the progress tracker based on the state of the step it represents.
     */
    private void setCellColor(int stepState) {
        if (baseCellPaint == null) {
            return;
        }

        String colorCode;
        // States 0 to 3 map to status colors; any other state returns early and the cell keeps the
        // paint's previous color.
        if (styleMode > 0) {
            switch (stepState) {
                case 0:
                    colorCode = DialogTheme.trackerStatusBackgroundColor;
                    break;
                case 1:
                    colorCode = DialogTheme.stepStatusColor;
                    break;
                case 2:
                case 3:
                    colorCode = DialogTheme.stepAlertColor;
                    break;
                default:
                    return;
            }
        } else {
            colorCode = DialogTheme.trackerBackgroundColor;
        }

        baseCellPaint.setColor(Color.parseColor(colorCode));
    }
    private void setCurrentStepColor(@Nullable Paint paint) {
        if (paint == null) {
            return;
        }


        try {
            int color;
            // Status mode colors by the current step's state; otherwise the color depends on the
            // step's type, and without a matching step the paint is left unchanged.
            if (styleMode > 0 && currentStep < cellColors.size()) {
                int state = cellColors.get(currentStep);
                switch (state) {
                    case 0:
                        color = Color.parseColor(DialogTheme.currentStepStatusColor);
                        break;
                    case 1:
                        color = Color.parseColor(DialogTheme.stepStatusColor);
                        break;
                    case 2:
                    case 3:
                        color = Color.parseColor(DialogTheme.stepAlertColor);
                        break;
                    default:
                        return;
                }
            } else {
                if (stepList != null && currentStep < stepList.size()) {
                    if (stepList.get(currentStep).isTypeThreeStep()) {
                        color = Color.parseColor(DialogTheme.markedStepColor);
                    } else if (stepList.get(currentStep).isTypeFourStep()) {
                        color = Color.DKGRAY;
                    } else {
                        color = Color.parseColor(DialogTheme.currentStepColor);
                    }
                } else {
                    return;
                }
            }

            paint.setColor(color);

        }catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }


    /** Flip between the progress bar being expanded and collapsed. **/
    public void toggleExpanded() {
        // Padding 0 means expanded: switching to 20dp insets the bar, closes the tab and shows the
        // close cap, and switching back undoes all three. overflowOffset is not reset here.
        if (padding == 0) {
            padding = ViewUtils.dpToPx(20);
            open = false;
            showClose = true;
        } else {
            padding = 0;
            open = true;
            showClose = false;
        }
        cellX = padding;
        updateLayout();
        invalidate();
    }

    public void setData(@NonNull ElementData data) {
        try {
            // The step count, zero-based current index, steps and style mode come from the data's
            // height, width, child nodes and depth accessors; updateLayout then rebuilds the cells
            // and may animate.
            this.stepCount = data.getElementHeight();
            this.currentStep = data.getElementWidth();
            this.stepList = data.getChildNodes();
            this.styleMode = data.getElementDepth();
            updateLayout();
        } catch (Exception e) {
            WalkMeLogger.logError("Could not update progress tracker data: " + e.getLocalizedMessage());
        }
    }

    /** Resets the cell offset and the animation state of the view. **/
    public void reset() {
        cellX = padding;
        // Sets the -1 markers, so the next layout remeasures the overhang and places the label
        // without animating.
        currentStepX = -1;
        overflowOffset = -1;
        lastStep = -1;
        overflow = false;
    }

    /**
     * Toggles whether the current step number is hidden.
     */
    public void toggleHidden() {
        // Only flips whether the step number is drawn; the layout is not recomputed.
        collapsed = !collapsed;
        invalidate();
    }

    /** Shows the current step number again. */
    public void hide() {
        collapsed = false;
        invalidate();
    }

    public int getEndX() {
        // getStartX, getEndX, getStartY and getEndY give the close button's bounds; while open,
        // the bottom edge also includes the curved tab's height.
        return getScreenWidth() - padding;
    }

    public int getEndY() {
        return open ? top + BAR_HEIGHT + BUTTON_HEIGHT : top + BAR_HEIGHT;
    }

    public int getStartX() {
        return getScreenWidth() - padding - CLOSE_BUTTON_WIDTH;
    }

    public int getStartY() {
        return top;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until there is at least one step.
        if (stepCount > 0) {
            drawBackground(canvas);
            drawCells(canvas);
            drawSeparators(canvas);
            drawTotal(canvas);
            drawCurrentStep(canvas);
        }
    }

}
