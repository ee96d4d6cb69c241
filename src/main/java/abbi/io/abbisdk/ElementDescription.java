package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains the data describing a captured element, either a native view
 * or a web element.
 */
public class ElementDescription {

    private final String keyScreen = "screen";
    private final String keyActivity = "activity";
    private final String keyIsInput = "isInput";
    private final String keyFragment = "fragment";
    private final String keyPath = "path";
    private final String keyIndexOfListInPath = "indexOfListInPath";
    private final String keyViewPositionInList = "viewPositionInList";
    private final String keyText = "text";
    private final String keyWebElemDesc = "webElemDesc";
    private final String keyIsOnDialog = "isOnDialog";
    private final String keyVersion = "version";
    private final String keyId = "id";
    private final String keyAccessibilityId = "accessibilityId";
    private final String keyIdName = "id_name";
    private final String keyClassName = "class_name";
    private final String keyIndexOnParent = "index_on_parent";
    private final String keyXpath = "xpath";
    private final String keyListDesc = "list_desc";

    @Nullable private String screen;
    @Nullable private String activity;
    private boolean isInput = false;
    @Nullable private String fragment;
    @Nullable private List<MappedView> path;
    private int indexOfListInPath;
    private int viewPositionInList;
    @Nullable private String text;
    @Nullable private ElementSnapshot webElemDesc;
    private boolean isOnDialog;
    private int version;
    
    ////////////////
    // V2 Fields ///
    ////////////////

    private int id;
    @Nullable private String accessibilityId;
    @Nullable private String idName;
    @Nullable private String className;
    private int indexOnParent;
    @Nullable private ElementPath xpath;
    @Nullable private ElementDescription listDesc;

    /**
     * Builds a version 1 description from the element's path data.
     *
     * @param activity The activity in which the element resides
     * @param fragment The fragment in which the element resides (can be null)
     * @param path The path to the element (from activity/fragment to the element)
     * @param indexOfListInPath The index of the nearest collection view parent in path
     * @param viewPositionInList The relative position of the element in relation to the closest collection
     * @param text which is the text of the found element
     * @param isOnDialog If the element resides in a dialog fragment
     */
    public ElementDescription(@NonNull Activity activity, @Nullable Fragment fragment, List<MappedView> path, int indexOfListInPath, int viewPositionInList, @Nullable String text, boolean isOnDialog) {

        this.activity = activity.getClass().getCanonicalName();
        this.fragment = fragment != null ? fragment.getClass().getCanonicalName() : null;
        this.path = path;
        this.indexOfListInPath = indexOfListInPath;
        this.viewPositionInList = viewPositionInList;
        this.text = text;
        this.isOnDialog = isOnDialog;
        this.version = 1;
    }

    /**
     * Copies a description; a null source gives an empty object with version 0. The nested list
     * description is deep-copied. Path, xpath and the web element are shared.
     */
    public ElementDescription(@Nullable ElementDescription elementDescription) {

        if (elementDescription != null) {

            this.screen = elementDescription.getScreen();
            this.activity = elementDescription.getActivity();
            this.isInput = elementDescription.isInput();
            this.fragment = elementDescription.getFragment();
            this.path = elementDescription.getPath();
            this.indexOfListInPath = elementDescription.getIndexOfListInPath();
            this.viewPositionInList = elementDescription.getViewPositionInList();
            if (elementDescription.getListDesc() != null) {
                this.listDesc = new ElementDescription(elementDescription.getListDesc());
            }
            this.text = elementDescription.getText();
            this.webElemDesc = elementDescription.getWebElemDesc();
            this.isOnDialog = elementDescription.isOnDialog();
            this.version = elementDescription.getVersion();
            this.idName = elementDescription.getIdName();
            this.id = elementDescription.getId();
            this.accessibilityId = elementDescription.getAccessibilityId();
            this.className = elementDescription.getClassName();
            this.indexOnParent = elementDescription.getIndexOnParent();
            this.xpath = elementDescription.getXpath();
        }
    }

    /**
     * This is V2 constructor for ElementDescription.
     *
     * @param activity The activity in which the element resides
     * @param fragment The fragment in which the element resides (can be null)
     * @param text The text we found on the element
     * @param id The element's integer identification number
     * @param accessibilityId The element's accessibility id
     * @param idName The element's resId string
     * @param className The element's class name
     * @param indexOnParent The element's position in hierarchy relative to its parent
     * @param isOnDialog Denotes if the element resides inside a dialog fragment
     * @param xpath The element's xpath setup
     * @param listDesc In case the element is inside a collection view, this is containing the collections
     *                 element description
     * @param viewPositionInList The element's position within its collection view parent
     */
    public ElementDescription(@Nullable String activity, @Nullable String fragment, @Nullable String text, int id, @Nullable String accessibilityId, @Nullable String idName, @Nullable String className, int indexOnParent, boolean isOnDialog, @Nullable ElementPath xpath, @Nullable ElementDescription listDesc, int viewPositionInList) {

        this.id = id;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.indexOnParent = indexOnParent;
        this.isOnDialog = isOnDialog;
        this.activity = activity;
        this.fragment = fragment;
        this.text = text;
        this.version = 2;
        this.xpath = xpath;
        this.listDesc = listDesc;
        this.viewPositionInList = viewPositionInList;
    }

    public ElementDescription() {
        this.version = 1;
    }

    /**
     * Missing string keys give the empty string from optString, except accessibilityId, which
     * stays null. A missing id gives -1 and a missing version gives 1. Any exception stops the
     * parse and leaves the remaining fields at their defaults.
     */
    public ElementDescription(@NonNull JSONObject jsonData) {

        try {
            this.screen = jsonData.optString(keyScreen);
            this.activity = jsonData.optString(keyActivity);
            this.isInput = jsonData.optBoolean(keyIsInput);
            this.fragment = jsonData.optString(keyFragment);
            JSONArray pathJSON = jsonData.optJSONArray(keyPath);
            if (pathJSON != null) {

                this.path = MappedView.fromJsonArray(pathJSON);
            }

            this.indexOfListInPath = jsonData.optInt(keyIndexOfListInPath);
            this.viewPositionInList = jsonData.optInt(keyViewPositionInList);
            this.text = jsonData.optString(keyText);
            this.isOnDialog = jsonData.optBoolean(keyIsOnDialog);
            this.version = jsonData.optInt(keyVersion, 1);
            this.id = jsonData.optInt(keyId, -1);
            this.accessibilityId = jsonData.optString(keyAccessibilityId, null);
            this.idName = jsonData.optString(keyIdName);
            this.className = jsonData.optString(keyClassName);
            this.indexOnParent = jsonData.optInt(keyIndexOnParent);
            String webElemDesc = jsonData.optString(keyWebElemDesc);
            if (!TextUtils.isEmpty(webElemDesc)) {
                // The web element is kept as a string in JSON and is rebuilt here only when that
                // string is not empty.
                this.webElemDesc = new ElementSnapshot(webElemDesc, null);
            }

            JSONObject pathObject = jsonData.optJSONObject(keyXpath);
            this.xpath = pathObject != null ? new ElementPath(pathObject) : null;

            JSONObject listDescObj = jsonData.optJSONObject(keyListDesc);
            // A nested list description is parsed recursively with this same constructor.
            this.listDesc = listDescObj != null ? new ElementDescription(listDescObj) : null;
        } catch (Exception e) {

            WalkMeLogger.logError(e.toString());
        }
    }

    /**
     * This is a loose match rather than strict equality. A field is compared only when both sides
     * have it, so an empty class name, text, id name, activity or fragment on either side counts
     * as a match. The index on parent and the dialog flag must always be equal. As a result, two
     * objects can each equal a third without equaling each other.
     */
    @Override
    public boolean equals(Object testElementDescription) {

        if (!(testElementDescription instanceof ElementDescription)) {

            return false;
        }

        ElementDescription otherElem = (ElementDescription) testElementDescription;

        // If both class names are not empty but they do not match - it is not the same element.
        // Not comparing if one name is empty.
        if (!TextUtils.isEmpty(this.className) && !TextUtils.isEmpty(otherElem.getClassName()) && !this.className.equals(otherElem.getClassName())) {

            return false;
        }

        // If both view text are not empty but they do not match
        if (!TextUtils.isEmpty(this.text) && !TextUtils.isEmpty(otherElem.getText()) && !this.text.equals(otherElem.getText())) {

            return false;
        }

        // If both idName are not empty but they do not match
        if (!TextUtils.isEmpty(this.idName) && !TextUtils.isEmpty(otherElem.getIdName()) && !this.idName.equals(otherElem.getIdName())) {

            return false;
        }

        // If both xpaths are not empty but they do not match
        if (this.xpath != null && otherElem.getXpath() != null && !this.xpath.equals(otherElem.getXpath())) {

            return false;
        }

        // If both listDescs are not empty but they do not match
        if (this.listDesc != null && otherElem.getListDesc() != null && !this.listDesc.equals(otherElem.getListDesc())) {

            return false;
        }

        // If both activities not empty but are not matching - no longer interested in this finding
        if (!TextUtils.isEmpty(this.activity) && !TextUtils.isEmpty(otherElem.getActivity()) && !this.activity.equals(otherElem.getActivity())) {

            return false;
        }

        if (!TextUtils.isEmpty(this.fragment) && !TextUtils.isEmpty(otherElem.getFragment()) && !this.fragment.equals(otherElem.getFragment())) {

            return false;
        }

        if (this.indexOnParent != otherElem.getIndexOnParent()) {

            return false;
        }

        return this.isOnDialog == otherElem.isOnDialog();
    }

    /**
     * Checking if the given element description contains the path of this ElementDescription.
     */
    public boolean containsPath(@Nullable ElementDescription elementDescription) {

        // True only when both paths exist and the given path contains every entry of this path. An
        // empty path on this side is contained in any non-null path.
        if (elementDescription != null && elementDescription.path != null && this.path != null && elementDescription.path.containsAll(this.path)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses identity hashing, so objects that are equal under equals can have different hashes.
        // Hash-based collections will therefore not find them by equality.
        return super.hashCode();
    }

    @NonNull public JSONObject toJson() {

        JSONObject jsonData = new JSONObject();
        try {

            jsonData.put(keyScreen, this.screen);
            jsonData.put(keyActivity, this.activity);
            jsonData.put(keyIsInput, this.isInput);
            if (!TextUtils.isEmpty(this.fragment)) {
                jsonData.put(keyFragment, this.fragment);
            }

            if (path != null) {
                jsonData.put(keyPath, MappedView.toJsonArray(path));
            }

            jsonData.put(keyIndexOfListInPath, this.indexOfListInPath);
            jsonData.put(keyViewPositionInList, this.viewPositionInList);
            jsonData.put(keyText, this.text);
            if (this.webElemDesc != null) {
                jsonData.put(keyWebElemDesc, this.webElemDesc.toSimpleJson().toString());
            }
            jsonData.put(keyIsOnDialog, this.isOnDialog);
            // The SDK version is added on every write, but the JSON constructor never reads it
            // back.
            jsonData.put("sdk_ver", UserData.getInstance().getSdkVersion());
            jsonData.put(keyVersion, this.version);
            jsonData.put(keyId, this.id);
            if (!TextUtils.isEmpty(this.idName)) {

                jsonData.put(keyIdName, this.idName);
            }

            // Regardless of whether it is empty or not, always send
            jsonData.put(keyAccessibilityId, this.accessibilityId);
            jsonData.put(keyClassName, this.className);
            jsonData.put(keyIndexOnParent, this.indexOnParent);
            if (this.xpath != null) {
                jsonData.put(keyXpath, this.xpath.toJson());
            }

            if (this.listDesc != null) {
                jsonData.put(keyListDesc, this.listDesc.toJson());
            }
        } catch (Exception e) {

            WalkMeLogger.logError(e.toString());
        }

        return jsonData;
    }

    @NonNull
    @Override
    public String toString() {

        return "WMElementDescription {" +
                "mScreen=" + screen +
                ", mActivityCanonicalName=" + activity +
                "', mIsInput='" + isInput +
                "', mFragmentCanonicalName='" + fragment +
                "', mIndexOfListInPath='" + indexOfListInPath +
                "', mViewPositionInList='" + viewPositionInList +
                "', mText='" + text +
                "', mId='" + id +
                "', mAccessibilityId='" + accessibilityId +
                "', mIdName='" + idName +
                "', mClassName='" + className +
                "', mVersion='" + version +
                "', mViewIndexOnParent='" + indexOnParent + "'}";
    }

    // region V1 specific methods
    public boolean hasIndexInPath() {

        // -1 marks "no collection in the path".
        return indexOfListInPath != -1;
    }
    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }
    // endregion V1 specific methods

    // region Setters and getters

    @Nullable public ElementPath getXpath() {
        return xpath;
    }

    @Nullable public String getActivity() {
        return activity;
    }

    @Nullable public String getFragment() {
        return fragment;
    }

    public boolean isOnDialog() {
        return isOnDialog;
    }

    public int getVersion() {
        return version;
    }

    public int getId() {
        return id;
    }

    @Nullable public String getAccessibilityId() {
        return accessibilityId;
    }

    @Nullable public String getIdName() {
        return idName;
    }

    @Nullable public String getClassName() {
        return className;
    }

    public int getViewPositionInList() {

        return viewPositionInList;
    }

    public int getIndexOnParent() {

        return indexOnParent;
    }

    @Nullable public ElementDescription getListDesc() {
        return listDesc;
    }

    // region Non final variables

    public boolean hasWebElemDesc() {

        return this.webElemDesc != null;
    }

    @Nullable
    public String getText() {
        return text;
    }

    /**
     * When a web element is attached, its input flag takes precedence over the stored native flag.
     */
    public boolean isInput() {
        return this.webElemDesc != null ? this.webElemDesc.isInput() : this.isInput;
    }

    @Nullable public ElementSnapshot getWebElemDesc() {

        return this.webElemDesc;
    }

    @Nullable public String getScreen() {

        return screen;
    }

    public void setScreen(String newScreen) {

        this.screen = newScreen;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    @Nullable public List<MappedView> getPath() {
        return path;
    }

    public void setWebElemDesc(@Nullable ElementSnapshot newWebElemDesc) {

        this.webElemDesc = newWebElemDesc;
    }

    public void attachListener(@NonNull ScreenIgnoreConfig.WebElementRule rule) {

        if (webElemDesc != null) {
            webElemDesc.updateDescription(rule);
        }
    }
    // endregion Non final variables

    // endregion Setters and getters
}
