/*
 * Static helpers for the SDK. They convert dimension strings and screen percentages to pixels,
 * build dialog input fields and image views, and find views by a recorded path. They also set an
 * accessibility traversal chain, capture a JPEG screenshot with a highlighted rectangle, and
 * handle strings: Base64, JSON, SHA-512 hex, numeric checks and keyword extraction. The screenshot
 * runs takeScreenshot, then drawViewOverlay, then compressToJpeg. Focus ordering runs
 * findAccessibilityFocusView, then setAccessibilityOrder, then setAccessibilityOrderReversed,
 * passing the last numbered view along so ids keep rising across nested groups. No state is
 * stored; inputs come from AppContext, SdkSettings and ViewUtils at call time.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SdkUtils {


    /**
     * Pairs the wrapping vertical LinearLayout with its EditText, so a caller can add the layout
     * to a dialog and still read the typed text.
     */
    public static class InputFieldHolder {
        private LinearLayout layout;
        private EditText editText;

        public InputFieldHolder(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }

        public EditText getEditText() {
            return editText;
        }
    }


    /**
     * Treats input as a percentage of the screen width ("x") or height ("y") and returns pixels
     * truncated toward zero; for example 25 on a 1080-wide screen gives 270. Any other type
     * returns input truncated and unscaled. Type must be non-null because equals is called on it.
     */
    public static int percentOfScreen(float input, @NonNull String type) {
        if (type.equals("x"))
            input = ViewUtils.getScreenSize().x * input / 100;
        if (type.equals("y"))
            input = ViewUtils.getScreenSize().y * input / 100;

        return (int) input;
    }

    /**
     * Convert string to px number.
     */
    public static int parseDimension(@NonNull String key ,@Nullable String stringValue, int fullSize) {
        // A null value gives 0. A value with neither a "px" nor a "%" suffix leaves result at its
        // initial -1, so for example "12" returns -1. Double.parseDouble throws
        // NumberFormatException on non-numeric text, and this method does not catch it.
        if (stringValue == null)
            return 0;

        double result = -1;
        // For "px" values the number is parsed, and for position, size, edge and fontSize keys it
        // is passed through ViewUtils.dpToPx. For any other key the parsed number is returned as
        // is.
        if (stringValue.endsWith("px"))
        {
            // replace removes every "px" in the string, not only the suffix.
            stringValue = stringValue.replace("px", "");
            result = Double.parseDouble(stringValue);
            if (key.equals("x") || key.equals("y") || key.equals("width") || key.equals("height") || key.equals("top") || key.equals("bottom") || key.equals("left") || key.equals("right") || key.equals("fontSize"))
            {
                Application app = ABBI.getApp();
                if ( app != null )
                {
                    app.getApplicationContext();
                } else {
                    AppContext.getInstance().getCurrentActivity();
                }
                result = ViewUtils.dpToPx(result);
            }
        }
        // For "%" values, x and width, like y and height, scale against fullSize; for example
        // "50%" with fullSize 800 gives 400. Other keys keep the bare number, so "50%" for "top"
        // returns 50.
        if (stringValue.endsWith("%")) {
            stringValue = stringValue.replace("%", "");

            result = Double.parseDouble(stringValue);

            if (key.equals("x") || key.equals("width"))
                result = (result * fullSize) / 100d;
            if (key.equals("y") || key.equals("height"))
                result = (result * fullSize) / 100d;
        }

        // The cast truncates toward zero, so 33.9 becomes 33.
        return ((int) result);
    }

    /**
     * Builds a full-width vertical LinearLayout holding one single-line EditText. The field is
     * styled from DialogTheme colors, margins and padding, with a one-pixel border in the hint
     * color and corners of radius 2. Both views are returned together in a holder.
     */
    @NonNull
    public static InputFieldHolder createInputField(Context c, String hint, @Nullable String textContent) {

        LinearLayout layout = new LinearLayout(c);
        LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lparams2);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText et = new EditText(c);
        et.setMaxLines(1);
        et.setSingleLine();

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.setMargins(DialogTheme.INPUT_MARGIN_SIDE, DialogTheme.INPUT_MARGIN_TOP, DialogTheme.INPUT_MARGIN_SIDE, 0);
        et.setLayoutParams(lparams);

        et.setHint(hint);
        // Prefilled text puts the cursor after its last character. Null or empty text is skipped,
        // so the hint stays visible.
        if (!TextUtils.isEmpty(textContent)) {
            et.setText(textContent);
            et.setSelection(textContent.length());
        }

        // Color.parseColor throws IllegalArgumentException if a DialogTheme color string cannot be
        // parsed.
        et.setTextColor(Color.parseColor(DialogTheme.TEXT_COLOR));
        int hintColor = Color.parseColor(DialogTheme.HINT_COLOR);
        et.setHintTextColor(hintColor);
        et.setPadding(DialogTheme.INPUT_PADDING, DialogTheme.INPUT_PADDING, DialogTheme.INPUT_PADDING, DialogTheme.INPUT_PADDING);

        et.setBackgroundColor(Color.WHITE);

        et.requestFocus();

        // The border stroke reuses the hint color, so the outline matches the hint text.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(1, hintColor);
        drawable.setCornerRadius(2);
        ViewUtils.setViewBackground(et, drawable);

        layout.addView(et);

        return new InputFieldHolder(layout, et);
    }


    /**
     * Reaches the framework's internal ActivityThread through reflection and reads its mActivities
     * map of activity records. It returns the activity of the first record whose paused flag is
     * false, so when several are unpaused the map's iteration order decides. Any reflection
     * failure, such as a missing field or blocked access, is logged and null is returned.
     */
    @Nullable
    public static Activity getCurrentActivity() {

        Activity current = null;

        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    current = activity;
                    WalkMeLogger.logDebug("===getActivity  , activity found :" + activity.toString());
                    return activity;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logDebug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());
        }

        // current is only set just before the early return, so reaching this point always yields
        // null.
        return current;
    }


    /*
     * create a bitmap from byte array
     */
    @Nullable
    public static Bitmap decodeSampledBitmap(@Nullable byte[] input) {

        // inSampleSize 2 decodes at half width and half height, for example 1000x800 becomes
        // 500x400. Null input returns null, and decodeByteArray itself returns null for bytes it
        // cannot decode.
        if (input != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            return BitmapFactory.decodeByteArray(input, 0, input.length, options);
        }

        return null;
    }

    /**
     * Returns a fresh Point holding the size that Display.getSize reports for the default display.
     */
    @NonNull
    public static Point getScreenSize(@NonNull WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new Point(size.x, size.y);
    }

    /**
     * A view that is not a group is returned unchanged. For a group, the last direct child that is
     * a PromotionLayout becomes the root, or the group itself if there is none.
     * setAccessibilityOrder then numbers focusable views from ctaId, narrowed to int, and returns
     * the last one numbered, or null if none is focusable. On an exception the chosen root is
     * returned instead.
     */
    @Nullable
    public static View findAccessibilityFocusView(View contentView, long ctaId) {

        View markers = contentView;
        try {
            if (!(contentView instanceof ViewGroup))
                return contentView;

            for (int i = 0; i < ((ViewGroup) contentView).getChildCount(); i++) {
                View child = ((ViewGroup) contentView).getChildAt(i);
                if (child instanceof PromotionLayout) {
                    markers = child;
                }
            }
            contentView = setAccessibilityOrder((ViewGroup) markers, (int) ctaId);
        } catch (Exception e) {
            WalkMeLogger.logError("failed to get Accessibility View To Focus " + e.getMessage());
            contentView = markers;
        }

        return contentView;
    }

    /**
     * Returns null without a description or path. Element 0 is used only for the id checks: it
     * returns the root on an id match, or searches by id when that id is reliable. Otherwise the
     * walk starts at the root and goes one level per element, from the last element down to
     * element 1, each time taking the child at that element's stored index. An empty path makes
     * get(0) throw. A view on the way that is not a ViewGroup throws ClassCastException.
     */
    @Nullable
    public static View findViewByPath(@NonNull View viewRoot, @Nullable ElementDescription elementListener) {
        if (elementListener == null || elementListener.getPath() == null) {
            return null;
        }

        MappedView firstSon = elementListener.getPath().get(0);
        if (firstSon.matchesId(viewRoot.getId())) {
            WalkMeLogger.logDebug("Item has no sons.");
            return viewRoot;
        }

        if (firstSon.isIdReliable()) {
            return firstSon.findViewInView(viewRoot);
        }

        View toReturn = viewRoot;
        for (int i = elementListener.getPath().size() - 1; i > 0; i--) {
            MappedView child = elementListener.getPath().get(i);
            toReturn = ((ViewGroup) toReturn).getChildAt(child.getIndexOfChild());
        }
        return toReturn;
    }

    /**
     * Walks direct children in forward order and skips PromotionMarker children whose ctaId is -1.
     * The first focusable view gets startId. Each later one gets the previous id plus one and is
     * set to be traversed before the previous view. With startId 100 the ids are 100, 101, 102,
     * and screen readers visit them as 102, 101, 100. Non-focusable groups go to the reversed
     * walk, which continues the same chain.
     */
    @Nullable
    private static View setAccessibilityOrder(@NonNull ViewGroup parent, int startId) {

        View lastNode = null;
        try {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {

                View view = parent.getChildAt(i);
                if (view instanceof PromotionMarker && ((PromotionMarker) view).getCtaId() == -1)
                    continue;

                if (view.isFocusable()) {
                    if (lastNode == null) {
                        view.setId(startId);
                    } else {
                        // setAccessibilityTraversalBefore exists only from API 22 (LOLLIPOP_MR1).
                        // On older devices only the first focusable view is numbered and the rest
                        // are skipped.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                            continue;

                        view.setId(lastNode.getId() + 1);
                        view.setAccessibilityTraversalBefore(lastNode.getId());
                    }

                    lastNode = view;
                } else if (view instanceof ViewGroup) {
                    // The nested walk starts from lastNode's id, or from startId when nothing is
                    // numbered yet, so its first focusable view gets startId. If the subtree has
                    // no focusable view, the same node comes back and the chain continues
                    // unbroken.
                    lastNode = setAccessibilityOrderReversed((ViewGroup) view, lastNode != null ? lastNode.getId() : startId, lastNode);
                }
            }
        } catch (Exception e) {
            // An exception stops the walk, but the last view numbered before it is still returned.
            WalkMeLogger.logError("failed to setAccessibilityOrder " + e.getMessage());
        }
        return lastNode;
    }

    /**
     * Numbers views like setAccessibilityOrder, but visits children from last to first and does
     * not skip markers. Nested groups are always walked in this reversed order. node carries the
     * chain's latest view and is returned unchanged when the subtree has nothing focusable.
     */
    @Nullable
    private static View setAccessibilityOrderReversed(@NonNull ViewGroup parent, int startId, @Nullable View node) {

        try {
            int count = parent.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                View view = parent.getChildAt(i);
                if (view.isFocusable()) {
                    if (node == null) {
                        view.setId(startId);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
                            continue;

                        view.setId(node.getId() + 1);
                        view.setAccessibilityTraversalBefore(node.getId());
                    }

                    node = view;
                } else if (view instanceof ViewGroup) {
                    node = setAccessibilityOrderReversed((ViewGroup) view, node != null ? node.getId() : startId, node);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to set Accessibility Order " + e.getMessage());
        }

        return node;
    }

    /***
     * generate ImageButton from image asset
     *
     * @param padding padding on all sides
     * @param imgUrl image url
     * @return ImageButton
     */
    @NonNull
    public static ImageButton createImageButton(int padding, String imgUrl, Context context) {

        // The url and the target button are handed to ImageLoader's loadImage, and the same
        // padding is applied to all four sides.
        ImageButton imageButton = new ImageButton(context);

        ImageLoader.getInstance().loadImage(imgUrl, imageButton);
        imageButton.setPadding(padding, padding, padding, padding);

        return imageButton;
    }

    /***
     * generate ImageView from image asset
     *
     * @param padding padding on all sides
     * @param imgUrl image url
     * @return ImageView holding image
     */
    @NonNull
    public static ImageView createImageView(int padding, String imgUrl, @Nullable ViewGroup.LayoutParams l, Context context) {

        // Layout params are set only when given; with null the view keeps none until a parent
        // assigns them.
        ImageView imageView = new ImageView(context);

        ImageLoader.getInstance().loadImage(imgUrl, imageView);
        if (l != null)
            imageView.setLayoutParams(l);

        imageView.setPadding(padding, padding, padding, padding);

        return imageView;
    }

    /**
     * Joins at most limit trailing elements with delim; for example [a,b,c,d] with limit 2 and ","
     * gives "c,d". Math.max clamps start to 0 when limit exceeds the size. A negative limit pushes
     * start past end, subList throws, and the empty string is returned.
     */
    public static String joinLastItems(@NonNull List list, final int limit, @NonNull String delim) {

        String joined = "";
        try {
            final int end = list.size();
            final int start = Math.max(end - limit, 0);

            joined = TextUtils.join(delim, list.subList(start, end));

        } catch (Exception e) {
        }

        return joined;
    }

    /**
     * Decodes Base64 with Base64.DEFAULT, reads the bytes as UTF-8 and parses them as a JSON
     * object. Bad Base64, text that is not a JSON object or any other failure returns null.
     */
    @Nullable
    public static JSONObject decodeJsonBase64(@NonNull String input) {

        JSONObject json = null;
        try {
            byte[] decodedString = Base64.decode(input.getBytes(), Base64.DEFAULT);

            String content = new String(decodedString, "UTF-8");

            json = new JSONObject(content);
        } catch (Exception e) {
        }
        return json;
    }

    /*
     * draw overlay of view onto canvas
     */
    private static void drawViewOverlay(@NonNull Canvas targetCanvas, @NonNull Bitmap targetBitmap, @NonNull View overlayView) {
        // Draws overlayView onto a copy of targetBitmap. The target canvas is then dimmed and the
        // copy is drawn at the overlay's screen position, so the dialog stays readable over a
        // greyed screenshot. Any error is logged, and the canvas keeps whatever was drawn before
        // it.
        try {

            Bitmap.Config bitmapConfig = targetBitmap.getConfig();

            // set default bitmap config if none
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

            // mutable copy to draw on
            Bitmap mutableBitmap = targetBitmap.copy(bitmapConfig, true);

            // The copy of a fresh, fully transparent bitmap is transparent too. Drawing white in
            // DARKEN mode onto it therefore gives opaque white, and the view is drawn on top of
            // that.
            Canvas canvas = new Canvas(mutableBitmap);

            //draw white background to dialog to make it readable
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);

            overlayView.draw(canvas);

            //draw gray blocking background
            targetCanvas.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);

            // position of dialog
            int[] location = ScreenUtils.getLocationOnScreen(overlayView);

            // The earlier LTGRAY DARKEN pass keeps, per channel, the lower of each pixel and light
            // gray, so only bright areas behind the dialog get dimmer. The copy is then placed at
            // the overlay's on-screen coordinates from ScreenUtils.
            targetCanvas.drawBitmap(mutableBitmap, location[0], location[1], null);

        } catch (Exception e) {
            WalkMeLogger.logError("failed to add dialog to screen " + e.getMessage());
        }


    }

    /***
     * check if currentActivity has actionbar
     *
     * @param currentActivity Instance of current activity
     * @return true if has actionbar
     */
    public static boolean hasActionBar(@Nullable Activity currentActivity) {

        // Without an activity there is no action bar to check.
        if (currentActivity == null)
            return false;

        try {

            // check if activity has action bar
            if (currentActivity.getActionBar() != null) {

                // check if the action bar is also has custom view ,
                // in that case , the action bar wont be visible
                return currentActivity.getActionBar().getCustomView() == null;

            }

            // This check runs only when the platform action bar is null; AppCompat activities are
            // judged by their support action bar alone.
            if (currentActivity instanceof AppCompatActivity) {
                return ((AppCompatActivity) currentActivity).getSupportActionBar() != null;
            }

        } catch (Exception e) {
            WalkMeLogger.logError("==ERR isActionBarActivity " + e.getLocalizedMessage());

            return false;
        }

        // fall back to a getSupportActionBar method looked up by reflection
        try {
            // Last resort for activities that are neither case above: a public getSupportActionBar
            // found by reflection counts when it returns non-null. NoSuchMethodException or any
            // other Throwable falls through to false.
            Class baseClass = currentActivity.getClass();

            if (baseClass != null) {
                Method method = baseClass.getMethod("getSupportActionBar");

                if (method != null) {
                    return method.invoke(currentActivity) != null;
                }

            }
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Asks PackageManager whether this app's own package holds the permission. Any exception is
     * logged and the result stays false.
     */
    public static boolean hasPermission(@NonNull Context context, String permission) {
        boolean hasPermissions = false;
        try {
            hasPermissions = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName()));
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to check permissions [" + permission + "] , " + e.getMessage());
        }
        return hasPermissions;
    }

    /**
     * Encodes at JPEG quality 100, the highest, into an in-memory stream. JPEG has no alpha
     * channel, which is why the caller paints a white background first.
     */
    private static byte[] compressToJpeg(@NonNull Bitmap bitmap) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * call to take screenshot of current activity
     *
     * @param focusedArea rectangle to focus/drawborders on
     * @return screenshot as jpeg byte array
     */
    @Nullable
    public static byte[] takeScreenshot(@NonNull RectF focusedArea) {

        // Returns null when there is no app config, when the screenshot mode is "off", when there
        // is no current activity or when no decor view exists yet. Exceptions are logged and also
        // give null.
        byte[] screenshotBytes = null;

        try {

            AppDefinitionModel appDef = AppContext.getInstance().getAppConfig();

            if (appDef == null || appDef.getScreenshotMode().equals("off")) {
                return null;
            }

            Activity activity = AppContext.getInstance().getCurrentActivity();

            if (activity != null) {


                View rootDecorView = activity.getWindow().peekDecorView();

                if (rootDecorView == null) {
                    return null;
                }

                // contentView is the first child of the decor's root. last is the first child of
                // the top decor view from ViewUtils. When they differ, another window such as a
                // dialog sits on top and is drawn as an overlay.
                View contentView = ((ViewGroup) rootDecorView.getRootView()).getChildAt(0);

                View last = ((ViewGroup) ViewUtils.getTopDecorView(activity, true)).getChildAt(0);

                // createBitmap throws IllegalArgumentException for a width or height of 0, for
                // example before layout; the catch below turns that into null.
                Bitmap bitmap = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.ARGB_8888);
                Bitmap overlayBitmap = null;
                //check if dialog is shown , and take overlay pic of it
                if (contentView != last) {
                    overlayBitmap = Bitmap.createBitmap(last.getWidth(), last.getHeight(), Bitmap.Config.ARGB_8888);
                }

                Bitmap.Config bitmapConfig = bitmap.getConfig();

                // set default bitmap config if none
                if (bitmapConfig == null) {
                    bitmapConfig = Bitmap.Config.ARGB_8888;
                }

                Bitmap mutableBitmap = bitmap.copy(bitmapConfig, true);

                Canvas canvas = new Canvas(mutableBitmap);
                // The white fill gives transparent parts of the content a white backdrop before
                // JPEG encoding drops alpha.
                canvas.drawColor(Color.WHITE);
                contentView.draw(canvas);

                if (overlayBitmap != null) {
                    // overlayBitmap is still blank here and only supplies size and config;
                    // drawViewOverlay draws last into a copy of it.
                    drawViewOverlay(canvas, overlayBitmap, last);
                }

                // draw a rect.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The 10-pixel red stroke is centered on the rectangle's edges, so about half of
                // it lies outside focusedArea.
                paint.setColor(Color.RED);
                paint.setStrokeWidth(10);
                paint.setStyle(Paint.Style.STROKE);

                canvas.drawRect(focusedArea, paint);
                screenshotBytes = compressToJpeg(mutableBitmap);
            }

        } catch (Exception e) {
            WalkMeLogger.logError("failed to take a screenshot " + e.getMessage());
        }

        return screenshotBytes;
    }

    /**
     * Inverse of percentOfScreen but without truncation; for example 270 on a 1080-wide screen
     * gives 25.0. Any other unit returns value unchanged. A screen size of 0 gives Infinity or NaN
     * rather than an exception, because the division is in float.
     */
    public static float pxToPercent(float value, @NonNull String unit) {

        try {
            if (unit.equals("x"))
                value = (value * 100) / ViewUtils.getScreenSize().x;
            if (unit.equals("y"))
                value = (value * 100) / ViewUtils.getScreenSize().y;
        } catch (Exception e) {
            WalkMeLogger.logError("Failed to convert px to % " + e.getMessage());
        }

        return value;
    }

    /**
     * Joins the session id and app id as "sessionId;appId", and a null part becomes the text
     * "null". The UTF-8 bytes are Base64-encoded with NO_WRAP, so the result has no line breaks.
     * Any failure is logged and null is returned.
     */
    @Nullable
    public static String encodeIdentity() {

        String authEncoded = null;

        try {

            String key = SdkSettings.getSessionId();
            String secret = SdkSettings.getAppId();


            String auth = key + ";" + secret;

            byte[] data = auth.getBytes("UTF-8");
            authEncoded = Base64.encodeToString(data, Base64.NO_WRAP);

        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return authEncoded;
    }

    @Nullable
    public static String base64Encode(@NonNull String str) {

        // Base64.DEFAULT, unlike NO_WRAP above, ends the output with a newline and wraps lines
        // every 76 characters.
        String encoded = null;
        try {
            byte[] data = str.getBytes("UTF-8");
            encoded = Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            WalkMeLogger.logError("base64encode Exception: " + e);
        }
        return encoded;
    }

    /**
     * Accepts Java-style number literals: an optional leading minus, a 0x hex form, at most one
     * decimal point, one exponent with an optional sign, and a d, f or L suffix. For example
     * "-12.5e+3", "0xFF" and "12L" are true, while "", "0x", "1e", "+1" and "1.5e" are false.
     */
    public static boolean isNumeric(@NonNull String str) {

        if ("".equals(str))
            return false;

        char[] chs = str.toCharArray();
        int end = chs.length;

        // Only '-' is skipped as a leading sign, so a leading '+' fails in the scan below.
        int start = (chs[0] == '-') ? 1:0;
        if (end > start +  1) {
            // Only a lowercase 'x' marks hex; "0X1" falls into the decimal scan and fails on the
            // 'X'.
            if (chs[start] == '0' && chs[start + 1] == 'x') {
                int i = start + 2;
                if (i == end) {
                    return false;
                }
                for (; i < chs.length; i++) {
                    if ((chs[i] < '0' || chs[i] > '9')
                            && (chs[i] < 'a' || chs[i] > 'f')
                            && (chs[i] < 'A' || chs[i] > 'F')) {
                        return  false;
                    }
                }
                return true;
            }
        }

        // After this, end indexes the last character. The loop scans everything before it, and the
        // last character is judged separately by the suffix rules.
        end--;
        int usedNumbers = 0, usedDecimals = 0, usedExponent = 0;
        boolean allowSigns = false;
        int i = start;
        while (i < end || i < end + 1
                && allowSigns
                && usedNumbers == 0) {
            if (chs[i] >= '0' && chs[i] <= '9') {
                // digits are ok
                ++usedNumbers;
                allowSigns = false;
            } else if (chs[i] == '.') {
                // we can only have one period and no exponent
                if (usedDecimals > 0 || usedExponent > 0) {
                    return false;
                }
                ++usedDecimals;
            } else if (chs[i] == 'e' || chs[i] == 'E') {
                // we can only have one exponent and some digits
                if (usedExponent > 0) {
                    return false;
                }
                if (usedNumbers == 0) {
                    return false;
                }
                ++usedExponent;
                allowSigns = true;
            } else if (chs[i] == '-' || chs[i] == '+') {
                // we can only have signs if allowed
                if (!allowSigns) {
                    return false;
                }
                allowSigns = false;
                // digits are needed again after the sign
                usedNumbers = 0;
            } else {
                return false;
            }
            i++;
        }

        // A trailing digit always passes, for example "1e5" or ".5", while a trailing '.' or sign
        // fails, for example "1." or "1e+".
        if (i < chs.length) {
            if (chs[i] >= '0' && chs[i] <= '9') {
                // testing of d and numerics with postfix
                return true;
            }
            if (chs[i] == 'e' || chs[i] == 'E') {
                // we shouldn't have e as end char, even not if no one has numbers
                // otherwise ebbbb will pass
                return false;
            }
            // testing for double postfix
            if (!allowSigns &&
                    (chs[i] == 'd'
                            || chs[i] == 'D'
                            || chs[i] == 'f'
                            || chs[i] == 'F')) {
                // A d or f suffix needs at least one digit and must not follow a bare exponent:
                // "1.5f" is true, "1ef" is false.
                return (usedNumbers > 0);
            }
            // testing for long postfix
            if (chs[i] == 'l'
                    || chs[i] == 'L') {
                // An L suffix needs digits and no exponent: "12L" is true, "1e5L" is false.
                return usedNumbers > 0 && usedExponent == 0;
            }
            return false;

        } else {
            // Reached only for a lone "-", where there is nothing to scan; no digits were seen, so
            // it returns false.
            return !allowSigns && usedNumbers > 0;
        }
    }

    @Nullable
    public static String getScreenNameFromUrl(@Nullable String url) {
        // Drops everything from the first '?' onward and URL-encodes the rest as UTF-8; for
        // example "a/b?x=1" becomes "a%2Fb". If encoding fails, the raw url is returned with its
        // query.
        if (url == null) {
            return null;
        }
        try {
            // we only care about the part before the ?
            int index = url.indexOf("?");
            String path = url;
            if (index != -1) {
                path = url.substring(0, index);
            }
            return URLEncoder.encode(path, "utf-8");
        } catch (Exception e) {
            WalkMeLogger.logError("getScreenNameFromURL: error parsing webview url" + e.getMessage());
            return url;
        }
    }
    @NonNull
    public static List<String> extractInteractedElements(@NonNull String data) {
        // Collects the text inside the parentheses after each of three keywords; for example
        // "ELEMENT_WAS_INTERACTED(a) ELEMENT_IS_INTERACTED(b)" gives [a, b]. Results are grouped
        // by keyword order, not by position in data. The lazy match stops at the first ')', so
        // nested parentheses are cut short. Empty data gives an empty list.
        final int keywordsCount = 3;
        List<String> elements = new ArrayList<>();
        String []keywords = new String[keywordsCount];
        keywords[0] = "ELEMENT_WAS_INTERACTED";
        keywords[1] = "ELEMENT_WAS_NOT_INTERACTED";
        keywords[2] = "ELEMENT_IS_INTERACTED";

        for (int i = 0; i < keywordsCount; ++i) {
            String keyword = keywords[i];
            if (!TextUtils.isEmpty(data) && data.contains(keyword)) {
                Pattern p = Pattern.compile(keyword + "\\((.*?)\\)");
                Matcher m = p.matcher(data);
                while (m.find()) {
                    elements.add(m.group(1));
                }
            }
        }
        return elements;
    }

    @Nullable
    public static String sha512Hex(@NonNull String elementId) {
        try {
            // Hashes the string's default-charset bytes with SHA-512 and returns 128 lowercase hex
            // characters, or null if hashing fails.
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte[] array = md.digest(elementId.getBytes());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < array.length; ++i) {
                // Adding 0x100 and then dropping the first digit zero-pads each byte to two hex
                // digits; for example 0x0a becomes 0x10a, which is "10a", then "0a".
                sb.append(Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            WalkMeLogger.logError("failed to generate sha512 " + e.getMessage());
            return null;
        }
    }
}
