/*
 * Shows the user's attributes as label/value rows: a "Public" heading with the public attribute
 * map, followed by a "Private" heading with the session attribute map. onCreate builds the layout,
 * then loadAttributes fills the rows and adds the list view, then setupList attaches a
 * PrivacyListAdapter. That order matters because the list is appended to the layout and the
 * adapter needs the list. onCreateView returns the prebuilt layout, and the toolbar is titled when
 * the host is the promotions activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

/**
 * A fragment containing a simple view.
 */
public class UserAttributesFragment extends Fragment {

    /**
     * Heading rows have empty values, and each attribute follows its heading in the map's
     * iteration order.
     */
    private ArrayList<Pair<String, String>> attributes = new ArrayList<>();

    @Nullable
    private ListView listView;

    @Nullable
    private LinearLayout layout;

    private Context context;



    private void loadAttributes() {
        try {
            Map<String, Object> publicAttributes = UserData.getInstance().getAttributes().getAttributes();
            Map<String, Object> privateAttributes = UserData.getInstance().getAttributes().getSessionAttributes();


            attributes.add(new Pair<String, String>("Public", ""));
            for (String key : publicAttributes.keySet()) {
                // String.valueOf renders a null attribute value as the text "null".
                attributes.add(new Pair<>(key, String.valueOf(publicAttributes.get(key))));
            }

            attributes.add(new Pair<String, String>("Private", ""));
            for (String key : privateAttributes.keySet()) {
                attributes.add(new Pair<>(key, String.valueOf(privateAttributes.get(key))));
            }
            // Reached only when both maps were read without error. An exception leaves listView
            // null, so setupList attaches nothing and the screen stays empty.
            addListView();
        } catch (Exception e) {
            WalkMeLogger.logError(e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing without a list view, and the adapter gets no row actions or click handling
     * here.
     */
    private void setupList() {
        PrivacyListAdapter dataAdapter = new PrivacyListAdapter(context, attributes);
        if (listView != null) {
            listView.setAdapter(dataAdapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(DialogTheme.dividerColor)));
            listView.setDividerHeight(2);
        }
    }

    private void setupLayout() {
        this.layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(containerParams);
    }


    private void addListView() {
        listView = new ListView(context);
        if (layout != null) {
            layout.addView(listView);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.context = getActivity();
            setupLayout();
            loadAttributes();
            setupList();
            // Checks context, which was just set to getActivity(); the title is set only here, on
            // create.
            if (context instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) context).setToolbarTitle("User Attributes");
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Placeholder view for the case where onCreate failed before the layout was built.
        if (layout == null) {
            return new View(getContext());
        }
        return layout;
    }
}
