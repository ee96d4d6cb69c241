package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * ChecklistAdapter is a {@link PromotionAdapter} built specially for checklist onboarding items.
 * It binds {@link PromotionItem}s and handles checking which onboarding item is already completed.
 */

public class ChecklistAdapter extends PromotionAdapter {
    private WMPromotionObject promotion;
    @Nullable private CtaView.CtaListener listener;
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private List<PromotionItem> items;

    //Tells whether an onboarding list item need to be rendered as completed or not
    private List<Boolean> completionFlags;
    //Number of onboarding list items, serves as the progress bar maximum
    private int completedCount = 0;
    //The number of goals completed so far
    private int completedGoalCount = 0;


    public ChecklistAdapter(@NonNull Context context,
                            List<PromotionItem> items,
                            WMPromotionObject promotion,
                            RelativeLayout.LayoutParams layoutParams,
                            @Nullable CtaView.CtaListener listener,
                            @Nullable TextView textView,
                            @Nullable ProgressBar bar,
                            @NonNull JSONObject data) {
        super(context, items, promotion,layoutParams,listener);
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
        // One flag is appended for every item, so the flag at position i matches item i.
        this.completionFlags = new ArrayList<>(this.items.size());

        /************************ check progress bar params *********************************/

        JSONObject progressBarProp = null;
        String background = "#C2EDD1";
        String progressColor = "#00A132";
        String height = "8px";
        String ptextColor = "#000000";
        String ptextSize = "16px";
        String ptextFontFamily = "";
        try {
            progressBarProp = data.optJSONObject("progressBar");
            if (progressBarProp != null) {
                // A present progressBar object replaces only the defaults whose keys it gives;
                // a missing key keeps its default.
                background = progressBarProp.optString("background-color", background);
                progressColor = progressBarProp.optString("color", progressColor);
                height = progressBarProp.optString("height", height);
                JSONObject props = progressBarProp.optJSONObject("textProperties");
                if (props != null) {
                    ptextColor = props.optString("color", ptextColor);
                    ptextSize = props.optString("font-size", ptextSize);
                    ptextFontFamily = props.optString("font-family", ptextFontFamily);
                }
            }
        } catch (Exception ex) {
            WalkMeLogger.logError("failed to get progress Bar params "+ex.getMessage());
        }










        if(items!=null) {
            // Only ContainerComponents with class "onboarding-list-item" count here; this total is
            // the progress bar maximum and the divisor of the percentage.
            for (int i = 0; i < items.size(); i++) {

                String className = null;
                if(items.get(i) instanceof ContainerComponent) {
                    if (((ContainerComponent) items.get(i)).getContainerType() != null) {
                        className = ((ContainerComponent) items.get(i)).getContainerType();
                    }
                }
                if (className  != null && className.equals("onboarding-list-item")) {
                    completedCount++;
                }
            }
        }




        //first, let's check the completionGoal is done or not
        if(items!=null){
            for (int i=0; i<items.size();i++) {

                JSONObject props = null;
                if (items.get(i)!=null && items.get(i).getProperties()!=null) {
                     props = items.get(i).getProperties();
                }

                if (props != null) {
                    String completionGoal = props.optString("completionGoal", "");
                    // A goal counts as done when the tracker has at least one completion of any
                    // kind for it; an item without a completionGoal looks up the empty string.
                    if (OnboardingGoals.getInstance().countCompletions(completionGoal, "any", null, null,null) > 0) {
                        completionFlags.add(i, true);
                        String goalId = null;
                        if(items.get(i) !=null
                                && items.get(i).getItemId()!=null){
                            goalId = items.get(i).getItemId();
                        }
                       if(goalId!=null){
                            // The completion is recorded against this promotion only when the item
                            // has a goal id, but the item still counts as done either way.
                            OnboardingGoals.getInstance().recordCompletion(promotion.getPromotionId(), completionGoal,goalId);
                        }
                        // This counts every completed item with a goal, not just onboarding list
                        // items, so it can exceed the maximum and the label can pass 100%.
                        completedGoalCount++;
                    } else {
                        completionFlags.add(i, false);
                    }
                } else {
                    completionFlags.add(i, false);
                }
            }
        }

        if(textView!=null) {
            applyCompletionLabel( context, textView, ptextColor, ptextSize, ptextFontFamily);
        }

        if(bar!=null) {
            styleProgressBar(bar,textView,background, progressColor, height);
        }



    }

    /**
     * Creates a status title above the progress bar that shows the completion progress text.
     * @param context app Context of the promotion is rendered on.
     * @param textView the title we're going to customize.
     * @param color def = #000000
     * @param size def = 16px
     * @param fontFamily custom font applied when not empty
     */
    private void applyCompletionLabel(@NonNull Context context, @NonNull TextView textView,
                                      String color,
                                      String size,
                                      String fontFamily) {

        //place the text centered above the progress bar
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textView.setLayoutParams(titleParams);
        // Integer division truncates, e.g. 2 of 3 done gives 66; a zero maximum shows 0 instead of
        // dividing by zero.
        int progressPercentage = completedCount > 0 ? completedGoalCount * 100 / completedCount : 0;

       //The text displayed above the progress bar
        textView.setText("Completed " + progressPercentage + "%");
        textView.setTextColor(Color.parseColor(color));
        // Size strings such as "16px" are parsed to a number, then scaled before being applied in
        // sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp((double) SdkUtils.parseDimension("fontSize", size, 1)));


        try {
            // An empty font family keeps the default typeface, and a font that fails to load is
            // only logged.
            if (!TextUtils.isEmpty(fontFamily)) {
                Typeface typeface = FontCache.getInstance().getTypeface(context, fontFamily);
                textView.setTypeface(typeface);
            }
        } catch (Exception ex) {

            WalkMeLogger.logWarning("==ERR Failed to apply custom font [" + fontFamily + "] ==> Default Font" + ex.getLocalizedMessage()
            );
        }


    }


    /**
     * Styles the horizontal progress bar shown below the completion title.
     * @param bar the actual progress bar.
     * @param textView a reference to the title that needs to be displayed right above the progress bar.
     * @param color1 def = #C2EDD1
     * @param color2 def = #00A132
     * @param height def = 8px
     */
    private void styleProgressBar(@NonNull ProgressBar bar,
                                  @Nullable TextView textView,
                                  String color1,
                                  String color2,
                                  String height) {


        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                SdkUtils.parseDimension("height", height, 1));
        if(textView!=null) {
            rl.addRule(RelativeLayout.BELOW, textView.getId());
        }
        // Taking 14 as the default bar thickness, the bar is scaled to the requested height, e.g.
        // "8px" gives 8/14, about 0.57.
        bar.setScaleY(SdkUtils.parseDimension("height",height,1) /14f);
        bar.setLayoutParams(rl);

        //One step per onboarding list item
        bar.setMax(completedCount);

        // This relies on the progress drawable being a LayerDrawable whose layer 0 is the
        // background and layer 2 is the progress; any other drawable throws here.
        LayerDrawable ld = (LayerDrawable) bar.getProgressDrawable();
        Drawable bgDrawable = ld.getDrawable(0);
        Drawable progressDrawable = ld.getDrawable(2);

        //Colorize the bg
        bgDrawable.setColorFilter(Color.parseColor(color1), PorterDuff.Mode.SRC);

        //Colorize the progress itself
        progressDrawable.setColorFilter(Color.parseColor(color2), PorterDuff.Mode.SRC_IN);
        // Progress starts at zero on a new bar, so incrementing by the done count sets it to that
        // count, capped at the maximum.
        bar.incrementProgressBy(completedGoalCount);

    }


    @Override
    @NonNull
    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int loc) {

        // View types equal positions, so this runs once for each position and the completed
        // styling can be applied here instead of at bind time.
        View root = PromotionItemViewFactory.createView(context, promotion, items.get(loc), layoutParams, false, listener);

        // Every item has a flag, including items without properties.
        if (completionFlags.get(loc) && root instanceof RelativeLayout) {
            //render the CTA of a completed item as done
            RelativeLayout rl = (RelativeLayout) root;
            View view = rl.getChildAt(0);
            if (view instanceof CtaButton) {
               //Get the original text of the CTA
                CtaButton ctaButton = (CtaButton) view;
                try {
                    CharSequence spannableText = ctaButton.getText();
                    SpannableString tempSpan = new SpannableString(spannableText);
                    // Only a QuestionItem has a style here; other items get no style.
                    PromotionStyle itemstyle = items.get(loc) instanceof QuestionItem ? ((QuestionItem)items.get(loc)).getStyle() : null;
                    //Mark the text of the cta button as done
                    if(items!=null && items.get(loc) instanceof QuestionItem) {
                        if ((itemstyle==null || itemstyle.isBorder())) {
                            tempSpan.setSpan(new StrikethroughSpan(), 0, tempSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }else {
                        tempSpan.setSpan(new StrikethroughSpan(), 0, tempSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    ctaButton.setText(tempSpan);

                    //Fade the text color of the done item
                    QuestionItem questionItem = items != null && items.get(loc) instanceof QuestionItem ? (QuestionItem) items.get(loc) : null;
                    // The item's corner radius is used as the fade alpha when set; otherwise the
                    // text fades to half opacity.
                    ctaButton.setTextColor(ViewUtils.scaleColorAlpha(ctaButton.getCurrentTextColor(), (questionItem!=null && questionItem.getStyle()!=null && questionItem.getStyle().getCornerRadius() !=null ? questionItem.getStyle().getCornerRadius() : 0.5f)));

                } catch (Exception ex) {
                    WalkMeLogger.logError("failed to get done params " + ex.getMessage());
                }

                //Set the button specific tick image as background
                try {

                    JSONObject iconJson = null;
                    if (items != null) {
                        JSONObject properties = null;
                        if(items.get(loc) instanceof ContainerComponent) {
                            ContainerComponent elm = (ContainerComponent) items.get(loc);
                            if(elm.getChildren()!=null && elm.getChildren().size()>0) {
                                // For containers the done icon and its label come from the first
                                // child, not from the container.
                                if(elm.getChildren().get(0).getProperties()!=null) {
                                    properties = elm.getChildren().get(0).getProperties();
                                    iconJson = properties.optJSONObject("icon");
                                }
                            }
                        }else {
                            if (items.get(loc)!=null && items.get(loc).getProperties()!=null) {
                                properties = items.get(loc).getProperties();
                                iconJson = properties.optJSONObject("icon");
                            }
                        }
                        if (iconJson != null) {
                            //the doneUrl tick
                            String doneImg = iconJson.optString("doneUrl");
                            ImageLoader.getInstance().loadIcon(doneImg, ctaButton);

                            //set content description
                            if(items.get(loc) instanceof ContainerComponent) {
                                ContainerComponent elm = (ContainerComponent) items.get(loc);
                                if(elm.getChildren()!=null && elm.getChildren().size()>0) {
                                    String doneDesc = TranslationManager.getInstance().translate(elm.getChildren().get(0).getTranslations(), "doneAccessibilityLabel");
                                    // A translated label takes priority; the icon's own label is
                                    // the fallback, and an empty result leaves the description
                                    // unchanged.
                                    if(TextUtils.isEmpty(doneDesc)){
                                        doneDesc = iconJson.optString("doneAccessibilityLabel");
                                    }
                                    if (!TextUtils.isEmpty(doneDesc)) {
                                        ctaButton.setContentDescription(doneDesc);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    WalkMeLogger.logError("failed to get new img " + ex.getMessage());
                }


            }
        }


        return new ItemViewHolder(root);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int loc) {
        return createItemHolder(parent,loc);
    }



}
