/*
 * Models an element's location as a list of ViewPathNode entries plus a list of integers
 * (indexPath), and converts both to and from JSON under "nodes" and "indexPath". The integers can
 * also be rendered as a slash-separated path. Equality compares nodes pairwise; when matchById is
 * set on the receiving path, matching ids are enough. hashCode is kept coarse so that such matches
 * still land in the same hash bucket.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementPath {

    /**
     * Both lists start empty so the JSON constructor can append to them; the list constructor
     * replaces them with the caller's own lists.
     */
    private List<ViewPathNode> nodes = new ArrayList<>();
    private List<Integer> indexPath = new ArrayList<>();
    private boolean matchById;

    /**
     * Keeps the given lists as they are, without copying, so later changes the caller makes to
     * them show up in this path.
     */
    public ElementPath(List<ViewPathNode> nodes, List<Integer> indexPath) {
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    /**
     * Missing arrays leave the lists empty. Entries in "nodes" that are not objects are skipped,
     * and entries in "indexPath" that are not numbers become 0 through optInt. An exception ends
     * parsing but keeps whatever was already added.
     */
    public ElementPath(@NonNull JSONObject jsonObject) {
        try {
            JSONArray nodesArray = jsonObject.optJSONArray("nodes");
            if (nodesArray != null) {
                for (int i = 0; i < nodesArray.length(); i++) {
                    JSONObject obj = nodesArray.optJSONObject(i);
                    if (obj != null) {
                        nodes.add(new ViewPathNode(obj));
                    }
                }
            }

            JSONArray indexPathArray = jsonObject.optJSONArray("indexPath");
            if (indexPathArray != null) {
                for (int i = 0; i < indexPathArray.length(); i++) {
                    indexPath.add(indexPathArray.optInt(i));
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Empty lists are left out instead of being written as empty arrays; parsing the
            // output back still gives empty lists.
            if (!nodes.isEmpty()) {
                JSONArray nodesArray = new JSONArray();
                for (ViewPathNode node : nodes) {
                    JSONObject objToSend = node.toJson();
                    nodesArray.put(objToSend);
                }
                jsonObject.put("nodes", nodesArray);
            }

            if (!indexPath.isEmpty()) {
                JSONArray indexPathArray = new JSONArray();
                for (Integer i: indexPath) {
                    indexPathArray.put(i);
                }
                jsonObject.put("indexPath", indexPathArray);
            }

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return jsonObject;
    }

    public void setMatchById(boolean matchById) {
        this.matchById = matchById;
    }

    /**
     * For example, indexPath [0, 3, 1] gives "/0/3/1", and an empty indexPath gives "".
     */
    @SuppressLint("DefaultLocale")
    @NonNull
    public String toPathString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (Integer i: indexPath) {
            stringBuilder.append(String.format("/%d", i));
        }

        return stringBuilder.toString();
    }

    /**
     * Counts indexPath entries, not nodes.
     */
    public int getDepth() {
        return indexPath.size();
    }

    /**
     * Returns the live list, so changes made through it alter this path.
     */
    public List<ViewPathNode> getNodes() {
        return nodes;
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    /**
     * Hashes on the node count only, since equals may match nodes by id or by ViewPathNode.equals,
     * and equal paths always have the same number of nodes.
     */
    @Override
    public int hashCode() {
        return nodes.size();
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof ElementPath)) {
            return false;
        }
        List<ViewPathNode> nodesToCompare = ((ElementPath)obj).getNodes();
        if (nodesToCompare.size() != this.getNodes().size()) {
            return false;
        }

        for (int i = 0; i < nodesToCompare.size(); i++) {
            // A pair matches when this path has matchById set and the two getId() values compare
            // equal with ==; otherwise it matches only when ViewPathNode.equals holds. Only this
            // object's flag is read.
            if ((!this.matchById || this.nodes.get(i).getId() != nodesToCompare.get(i).getId()) && !nodesToCompare.get(i).equals(this.nodes.get(i))) {
                return false;
            }
        }

        return true;
    }
}
