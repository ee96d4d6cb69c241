/*
 * Records where a view sits below its top-most group in two parallel forms: nodes giving id, type
 * name and index among earlier siblings of the same type, and raw child indices. It resolves
 * either form back to a view from a root. buildPath climbs from the view upward, while
 * findViewByPath and findViewByIndices walk down from the root.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class ViewPathHelper
{
    @NonNull
    public static ElementPath buildPath(@NonNull View view)
    {
        List<ViewPathNode> pathNodes = new ArrayList<>();
        List<Integer> indexPath = new ArrayList<>();

        while (true) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent == null) {
                break;
            }

            String typeName = ViewUtils.getClassName(view.getClass());
            int id = view.getId();
            // Counts earlier siblings with the same type name, ignoring case. With children
            // TextView, Button, TextView and then the target TextView, the node index is 2 while
            // the index path stores 3.
            int indexInParent = 0;
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == view) {
                    break;
                }

                if (ViewUtils.getClassName(parent.getChildAt(i).getClass()) != null &&
                        ViewUtils.getClassName(parent.getChildAt(i).getClass()).equalsIgnoreCase(typeName)) {
                    indexInParent++;
                }
            }

            // Inserting at the front orders both lists from the top of the tree down to the view.
            pathNodes.add(0, new ViewPathNode(id, typeName, indexInParent));
            indexPath.add(0, parent.indexOfChild(view));

            view = parent;
            // Stops at the group whose parent is not a group, so that top group gets no node of
            // its own and paths are relative to it.
            if (view.getParent() == null || !(view.getParent() instanceof ViewGroup)) {
                break;
            }
        }

        return new ElementPath(pathNodes, indexPath);
    }

    @Nullable
    public static View findViewByPath(View rootView, @Nullable  ElementPath path)
    {
        if (path == null || path.getNodes() == null || path.getNodes().size() == 0) return null;
                
        View view = rootView;
        for (ViewPathNode node : path.getNodes()) {
            if (!(view instanceof ViewGroup)) {
                break;
            }

            boolean found = false;
            int indexInParent = 0;
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);

                // Only children of the node's type are counted: either both the child's type name
                // and the node's class name are absent, or they match case-insensitively.
                if (!matchesNode(child, node) && ( ViewUtils.getClassName(child.getClass()) == null ||
                        !ViewUtils.getClassName(child.getClass()).equalsIgnoreCase(node.getClassName()))) {
                    continue;
                }

                // This compares the node index against the counted children, as buildPath counts.
                if (indexInParent == node.getIndex()) {
                    found = true;
                    view = child;
                    break;
                }
                indexInParent++;
            }

            if (!found) {
                return null;
            }
        }
        
        return view;
    }

    private static boolean matchesNode(@NonNull View view, @NonNull ViewPathNode node)
    {
        // True only when the child has no type name and the node's class name is null or empty.
        return ViewUtils.getClassName(view.getClass()) == null && TextUtils.isEmpty(node.getClassName());
    }

    @Nullable
    public static View findViewByIndices(View rootView, @Nullable ElementPath path)
    {
        if (path == null || path.getIndexPath() == null || path.getIndexPath().size() == 0) return null;

        View view = rootView;
        for (Integer index : path.getIndexPath()) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                if (index < group.getChildCount()) {
                    view = group.getChildAt(index);
                }
                else {
                    return null;
                }
            }
        }

        return view;
    }
}
