/*
 * Supplies one page per promotion item to a ViewPager. Each page is built by
 * PromotionItemViewFactory from the shared promotion, layout parameters and CTA listener. Pages
 * are added to the container when instantiated and removed when destroyed. The returned view is
 * itself the page key, which isViewFromObject compares by identity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class PromotionPagerAdapter extends PagerAdapter {

    private Context context;
    private WMPromotionObject promotion;
    private List<PromotionItem> items;
    private RelativeLayout.LayoutParams layoutParams;
    private String direction;
    @Nullable
    private CtaView.CtaListener listener;


    public PromotionPagerAdapter(Context context,
                                 List<PromotionItem> items,
                                 WMPromotionObject promotion,
                                 RelativeLayout.LayoutParams layoutParams,
                                 @Nullable CtaView.CtaListener listener,
                                 String direction) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.direction = direction;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = PromotionItemViewFactory.createView(context, promotion, items.get(position), layoutParams, false, listener);
        if (view != null) {
            // Only the exact string "rtl" flips the page; a 180-degree Y rotation mirrors it
            // horizontally.
            if (direction != null && direction.equals("rtl")) {
                view.setRotationY(180);
            }
            container.addView(view);
        }
        // When the factory returns null, an empty View is returned but never added, so the pager
        // still gets a non-null key. destroyItem later asks the container to remove this view,
        // which the container does not hold.
        return view != null ? view : new View(context);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
