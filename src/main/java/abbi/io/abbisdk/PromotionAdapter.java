/*
 * Serves a list of promotion items to a RecyclerView and builds each row's view through
 * PromotionItemViewFactory from the shared context, promotion, layout params and listener.
 * getItemViewType returns the position, so onCreateViewHolder receives the position and
 * createItemHolder uses it to pick the item. Binding is a hook that does nothing here.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * PromotionAdapter is a generic Android Adapter, backed by a List of {@link PromotionItem}s.
 *
 * Item views are created by {@link PromotionItemViewFactory}.
 */
public class PromotionAdapter extends RecyclerView.Adapter {
    private WMPromotionObject promotion;
    @Nullable private CtaView.CtaListener listener;
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private List<PromotionItem> items;


    public PromotionAdapter(Context context,
                            List<PromotionItem> items,
                            WMPromotionObject promotion,
                            RelativeLayout.LayoutParams layoutParams,
                            @Nullable CtaView.CtaListener listener) {
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;


    }



    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int loc) {
        return createItemHolder(parent, loc);
    }


    @NonNull
    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int loc) {
        // loc is the view type, which getItemViewType makes equal to the adapter position, so it
        // indexes items directly.
        View root = PromotionItemViewFactory.createView(context, promotion, items.get(loc), layoutParams, false, listener);
        return new ItemViewHolder(root);
    }


    //Does nothing by default; subclasses may bind item views here.
    public void bindItemHolder(@NonNull ItemViewHolder holder, int loc) {
    }



    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemHolder, so this cast holds for this adapter and for
        // subclasses that keep returning ItemViewHolder.
        bindItemHolder((ItemViewHolder) holder,position);

    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        @Nullable public View v;

        public ItemViewHolder(@Nullable View v) {
            super(v);
            this.v = v;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position stops RecyclerView from reusing one position's view for
        // another. Views get their content when they are created and bindItemHolder does nothing
        // here, so a reused view would show the wrong item.
        return position;
    }


}
