/*
 * Holds one display row (an id, a title, a type text and an active flag) and offers static
 * factories that turn promotion, screen-label and goal lists into such rows. Each factory returns
 * a new linked list in input order. If converting any element throws, the error is logged and the
 * items converted before it are returned.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

public class ScreenItem {
    @Nullable
    private String id;
    @Nullable
    private String title = "";
    private String type = "";
    private boolean active;

    /**
     * A new item has a null id, an empty title and type, and is inactive.
     */
    public ScreenItem(){}

    /**
     * Produces ElementItem rows, each built from its CampaignItem, with the name as the title and
     * the campaign id as the id; a null name or id leaves that field unset by this method.
     */
    public static @NonNull List<ElementItem> fromPromotionList(@NonNull List<CampaignItem> screenInfoList){

        List<ElementItem> itemsList = new LinkedList<>();

        try {
            for (int i = 0; i < screenInfoList.size(); i++) {

                CampaignItem screenInfo = screenInfoList.get(i);
                ElementItem item = new ElementItem(screenInfo);
                String name = screenInfo.getName();
                if (name != null) {
                    item.setTitle(name);
                }
                String elementId = screenInfo.getId();
                if (elementId != null) {
                    item.setId(elementId);
                }
                item.setActive(false);
                itemsList.add(item);
            }
        } catch (Exception e){
            WalkMeLogger.logError(e.toString());
        }

        return itemsList;
    }

    /**
     * A null or empty input gives an empty list; the footer is used as the id, which
     * ScreenCheckAdapter later parses as a long.
     */
    public static @NonNull List<ScreenItem> fromScreenList(@Nullable List<ScreenLabels> screenInfoList){

        List<ScreenItem> itemsList = new LinkedList<>();

        try{
            if (screenInfoList != null && screenInfoList.size() != 0) {
                for (int i = 0; i < screenInfoList.size(); i++){
                    ScreenLabels screenInfo = screenInfoList.get(i);
                    ScreenItem item = new ScreenItem();
                    String footer = screenInfo.getFooter();
                    if(footer != null){
                        item.setId(footer);
                    }
                    String title = screenInfo.getTitle();
                    if(title != null){
                        item.setTitle(title);
                    }
                    String subtitle = screenInfo.getSubtitle();
                    if(subtitle != null){
                        item.setType(subtitle);
                    }
                    item.setActive(false);
                    itemsList.add(item);
                }
            }
        }
        catch (Exception e){
            WalkMeLogger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return itemsList;
    }

    /**
     * Unlike the other factories, goal fields are copied without null checks, so a null id or goal
     * id is stored as it is.
     */
    public static @NonNull List<ScreenItem> fromGoalList(@Nullable List<BaseGoal> goalList){

        List<ScreenItem> itemsList = new LinkedList<>();

        try{
            if (goalList != null && goalList.size() != 0) {
                for (int i = 0; i < goalList.size(); i++){
                    BaseGoal goalInfo = goalList.get(i);
                    ScreenItem item = new ScreenItem();
                    item.setId(goalInfo.getId());
                    item.setTitle(goalInfo.getGoalId());
                    // The type text is "Rule Based Goal" only when the label equals "RBG"; a null
                    // or any other label gives "API Goal".
                    item.setType(goalInfo.getLabel() != null && goalInfo.getLabel().equals("RBG") ? "Rule Based Goal" : "API Goal");
                    // Active mirrors goal completion, so ScreenCheckAdapter shows completed goals
                    // with the active circle.
                    item.setActive(goalInfo.isCompleted());
                    itemsList.add(item);
                }
            }
        }
        catch (Exception e){
            WalkMeLogger.logError("Can't add screensObject object from JSON - " + e.getMessage());
        }

        return itemsList;
    }

    public void setTitle(@Nullable String title){this.title = title;}
    public void setActive(boolean active){this.active = active;}
    public @Nullable String getTitle(){return this.title;}
    public void setId(@Nullable String id){ this.id = id;}
    public @Nullable String getId(){ return this.id;}
    public void setType(String type){ this.type = type;}
    public boolean isActive(){ return this.active;}
    public String getType(){return this.type;}

}
