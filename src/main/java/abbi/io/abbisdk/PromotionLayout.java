/*
 * Builds the container view for one promotion step. It applies the step's background style, adds a
 * child view for every widget on the canvas of each visible component, and clips all child drawing
 * to a rounded rectangle. For launcher promotions it also creates a drag handler and may attach it
 * to each child. The CTA listener is held weakly and passed to every child view as it is created.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressLint("ViewConstructor")
public class PromotionLayout extends RelativeLayout {
    private int cornerRadius;
    @Nullable
    private WeakReference<CtaView.CtaListener> listenerRef;
    @Nullable
    private WMPromotionObject promotion;
    private boolean preview, isLauncher, hasCloseButton;
    @Nullable
    private PromotionDragHandler dragHandler;

    public PromotionLayout(Context context, @Nullable PromotionStep payload, @NonNull PromotionStyle style, boolean isPreview, ViewGroup.LayoutParams layoutParams, @Nullable CtaView.CtaListener listener) {
        super(context);

        // Must run before applyStyle and the widget loop, because both cast getLayoutParams() to
        // RelativeLayout.LayoutParams; any other params type makes those casts throw, and their
        // catch blocks log the failure.
        setLayoutParams(layoutParams);
        promotion = payload;
        preview=isPreview;
        listenerRef=new WeakReference<>(listener);
        applyStyle(style);
        setId(R.id.walk_me_promotion_builder_layout_id);
        boolean paytwoStep = payload != null && payload.isTypeTwoStep();
        // By operator precedence this is (payload present and not an overlay step) or a two-step
        // payload, so a null payload is never clickable.
        setClickable(payload != null && (!(payload).isOverlayStep()) || paytwoStep);

        try{
            if (promotion != null) {
                isLauncher = promotion.getCls() == PromotionType.PromotionClass.LAUNCHER;
                if (isLauncher) {
                    dragHandler = new PromotionDragHandler(context, promotion, this, listener, style);

                    // Children get the drag handler only when this finds a text widget; the
                    // payload is cast to OverlayAnnouncement, and a failed cast is logged and
                    // leaves hasCloseButton false.
                    hasCloseButton = ((OverlayAnnouncement)promotion).findFirstTextWidget() != null;
                    
                }
            }
        }catch (Exception e){
            WalkMeLogger.logError("Cant handle with launcher "+e.getMessage());
        }


        if (payload != null && payload.getComponents() != null) {

            for (ComponentElement component : payload.getComponents()) {

                if (!component.isVisible()) continue;

                // A component whose canvas id finds no canvas, or whose canvas has no widgets,
                // adds nothing.
                LayoutConfig canvas = payload.getCanvas().get(component.getCanvasId());

                if (canvas != null && canvas.getWidgets() != null) {

                    addPromotionViews(canvas.getWidgets());
                }
            }
        }
    }

    private void addPromotionView(@NonNull PromotionItem widget) {

        try {
            if (promotion == null) return;
            widget.setPromotionId(promotion.getPromotionId());
            // The listener is read from the weak reference at each add and may be null if it has
            // been collected.
            View promotionView = PromotionItemViewFactory.createView(getContext(), promotion, widget, (LayoutParams) getLayoutParams(), preview, (listenerRef!=null) ? listenerRef.get() : null);
            if (promotionView != null) {
                if(isLauncher && hasCloseButton){
                    if(dragHandler!=null){
                        promotionView.setOnTouchListener(dragHandler);
                    }
                }

                addView(promotionView);
            }
        } catch (Exception e) {
            WalkMeLogger.logException(e);
        }
    }

    private void applyStyle(@NonNull PromotionStyle style) {

        try {
            PromotionItemViewFactory.applyBackground(this, (LayoutParams) getLayoutParams(), style);
            cornerRadius = style.getBorderRadius();
        } catch (Exception e) {
            WalkMeLogger.logException(e);
        }
    }

    private void addPromotionViews(@Nullable List<PromotionItem> widgets) {

        if (widgets != null) {
            for (PromotionItem widget : widgets) {
                addPromotionView(widget);
            }
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {

        Path clipPath = new Path();
        RectF rect = new RectF(canvas.getClipBounds());

        // cornerRadius is the style's border radius, already in pixels; a radius of 0 clips to the
        // plain bounds.
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // Clipping before super.dispatchDraw keeps every child inside the rounded corners.
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
    }


}
