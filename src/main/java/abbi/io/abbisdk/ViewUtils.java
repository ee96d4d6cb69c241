/*
 * Static helpers the SDK uses to inspect and change the host app's live view hierarchy, plus pure
 * unit, colour and geometry conversions. The central path is getRootViews, which reads the window
 * manager's private list of root views by reflection and drops finishing, tiny or window-less
 * roots. getFrontRootView, getTopDecorView, getFrontPopupView and isOverlayShowing build on that
 * list to decide which window is in front, and addViewToDecor and replaceWindowCallback act on
 * that choice. getViewText, getViewDisplayText, containsText and findViewByText derive a label for
 * a view by searching its subtree for text. Most lookups depend on the current activity from
 * AppContext and answer with an empty Point, null, false or "" when it is absent or reflection
 * fails, logging instead of throwing.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewUtils {

    /**
     * Multiplies by the system display density and truncates toward zero, so 10 dp at density 2.75
     * gives 27 px, not 27.5.
     */
    public static int dpToPx(double dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Divides by the system density and truncates, so 27 px at density 2.75 gives 9 dp (9.8 cut
     * down); a dp to px to dp round trip can lose one unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Looks up the platform dimension named "status_bar_height" at runtime; getIdentifier returns
     * 0 when the name is unknown, and the result then stays 0 rather than failing.
     */
    public static int getStatusBarHeight(@NonNull Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Only the alpha channel is scaled and rounded, RGB pass through: alpha 200 with factor 0.5
     * gives 100, factor 0.25 gives 50.
     */
    @ColorInt
    public static int scaleColorAlpha(@ColorInt int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Renders the drawable at its intrinsic size; a drawable without one (intrinsic width or
     * height of -1, as for plain colour drawables) makes createBitmap throw, which is logged and
     * yields null.
     */
    @Nullable
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // draw() paints into the drawable's current bounds, so they are set to the full bitmap
            // first; with empty bounds nothing would be drawn.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return bitmap;
    }

    /**
     * Size of the current activity's default display as reported by Display.getSize, which leaves
     * out some system decoration. With no current activity, or on any failure, the result is (0,
     * 0), so callers must treat a zero size as unknown.
     */
    @NonNull
    public static Point getScreenSize() {
        Point point = new Point();
        try {
            Context context = AppContext.getInstance().getCurrentActivity();
            if (context != null) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getSize(point);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't get screen size: " + e.getLocalizedMessage());
        }

        return point;
    }

    @NonNull
    public static Point getRealScreenSize() {
        Point point = new Point();
        try {
            Context context = AppContext.getInstance().getCurrentActivity();
            if (context != null) {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // getRealSize includes the system bars and exists from API 17; on API 16 and below
                // the smaller getSize value is used instead.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    display.getRealSize(point);
                } else {
                    display.getSize(point);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("Can't get screen size: " + e.getLocalizedMessage());
        }
        return point;
    }

    /**
     * Converts a screen coordinate into coordinates relative to the front window. The front root
     * from getRootViews is used, else the current activity's decor; with an action bar the whole
     * root is the reference so the bar's area is included, otherwise its android.R.id.content
     * frame. The offset is then removed by screenPointToView. Without an activity or any root the
     * result is (0, 0).
     */
    @NonNull
    public static Point screenPointToLocal(int x, int y) {
        Point point = new Point();
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity != null) {
                boolean hasActionBar = SdkUtils.hasActionBar(activity);
                View view = getFrontRootView();
                if (view == null) {
                    View decorView = activity.getWindow().peekDecorView();
                    // If the decor has not been created either, view stays null and the point is
                    // left at (0, 0).
                    view = (decorView != null) ? decorView : view;
                }
                if (view != null) {
                    View contentView = hasActionBar ? view : view.findViewById(android.R.id.content);
                    view = (contentView != null) ? contentView : view;
                    point = screenPointToView(view, x, y);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return point;
    }

    /**
     * For a measured view on API 21+, removes the heights of the status and navigation bar
     * background views found inside it. Example: a 1080x2340 decor holding a 66 px status bar and
     * a 126 px navigation bar gives 1080x2148. A null or unmeasured view, or an older platform,
     * falls back to getScreenSize.
     */
    @NonNull
    public static Point getUsableSize(@Nullable View view) {
        int width = (view != null) ? view.getWidth() : 0;
        int height = (view != null) ? view.getHeight() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width != 0 && height != 0) {
            // subtract the system bars from the view height when they are part of it
            View navigationBar = view.findViewById(android.R.id.navigationBarBackground);
            View statusBar = view.findViewById(android.R.id.statusBarBackground);
            int navigationBarHeight = (navigationBar != null) ? navigationBar.getHeight() : 0;
            int statusBarHeight = (statusBar != null) ? statusBar.getHeight() : 0;
            // If subtracting both bars would leave nothing or a negative height, the full height
            // is kept instead.
            int usableHeight = (height - statusBarHeight - navigationBarHeight > 0)
                    ? height - (statusBarHeight + navigationBarHeight) : height;
            return new Point(width, usableHeight);
        }
        return getScreenSize();
    }

    /**
     * Subtracts the view's position in its window: the point (500, 800) with the view located at
     * (0, 210) becomes (500, 590). The input must be in the same window coordinate space for the
     * result to land inside the view.
     */
    @NonNull
    public static Point screenPointToView(@NonNull View view, int x, int y) {
        Point point = new Point();
        try {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            point.x = x - location[0];
            point.y = y - location[1];
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return point;
    }

    /**
     * Reaches RecyclerView's public findViewHolderForAdapterPosition and the holder's public
     * itemView field by reflection, so any ViewGroup exposing them works without a compile-time
     * dependency. A position that is not currently laid out gives a null holder and so null; a
     * missing method or field is logged and also gives null.
     */
    @Nullable
    public static View getRecyclerItemView(int pos, @NonNull ViewGroup adapterViewGroup){
        View itemView = null;
        try {
            Method getItemViews = adapterViewGroup.getClass().getMethod("findViewHolderForAdapterPosition", int.class);
            getItemViews.setAccessible(true);
            Object viewHolder = getItemViews.invoke(adapterViewGroup, pos);
            if (viewHolder != null) {
                Field itemViewField = viewHolder.getClass().getField("itemView");
                if (itemViewField != null) {
                    itemView =  (View) itemViewField.get(viewHolder);
                }
            }
        }
        catch (Exception e) {
            WalkMeLogger.logError("Error while trying to access ReyclerView via Reflaction. error: %s",
                    e.getMessage());
        }

        return itemView;
    }

    /**
     * An AdapterView only has children for its visible rows, so an adapter position maps to child
     * index position minus first visible. Example: first visible 20 with 8 children covers 20..27;
     * position 23 returns child 3, and 19 or 28 return null.
     */
    @Nullable
    public static View getAdapterChildAt(int position, @NonNull AdapterView adapterView) {
        final int first = adapterView.getFirstVisiblePosition();
        final int last = first + adapterView.getChildCount() - 1;

        if (position < first || position > last) {
            return null;
        }

        return adapterView.getChildAt(position - first);
    }

    public static long currentTimeSeconds() {
        // Integer division truncates, so 1999 ms past a second boundary still counts as the
        // earlier second.
        return System.currentTimeMillis() / 1000;
    }
    public static boolean isLandscape(@Nullable Context context) {
        // A null context answers false, as does any orientation other than landscape, including
        // undefined.
        return (context != null) && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Compact mode is the phone-sized layout: the current activity's smallest screen width is
     * under 600 dp. Without a current activity the mode is not compact.
     */
    public static boolean isCompactMode() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        return (activity != null) && (activity.getResources().getConfiguration().smallestScreenWidthDp < 600);
    }

    /**
     * Walks up from the view's parent, the view itself is never tested, and returns the first
     * ancestor that is an instance of any given class. Reaching the top gives null, and so does an
     * empty class list. Any exception, including a failed cast when a matching parent is not a
     * View, also gives null.
     */
    @Nullable
    public static View getAncestorOfTypes(@NonNull View view, @NonNull Class... supportedClasses) {
        //Iterate up the ancestors and find one of the supported classes
        try {
            boolean isSupported = false;
            ViewParent liftedView = view.getParent();
            while (liftedView != null && !isSupported) {
                for (Class supClass:supportedClasses){
                    if (supClass.isInstance(liftedView)) {
                        isSupported = true;
                    }
                }
                if (!isSupported) {
                    liftedView = liftedView.getParent();
                }
            }
            return (View) liftedView;
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    public static String getViewDisplayText(@NonNull View view) {
        String txt = getViewText(new WeakReference< View>(view));
        if (TextUtils.isEmpty(txt)) {
            txt = getViewName(view);
        }
        return (txt == null) ? "" : txt;
    }

    @Nullable
    public static View findViewByText(@Nullable String txt, @Nullable ViewGroup viewGroup) {
        View foundView = null;
        if ((txt != null) && (viewGroup != null)) {
            for (int i = 0 ; i < viewGroup.getChildCount() ; i++) {
                View childView = viewGroup.getChildAt(i);
                if (containsText(childView, txt)) {
                    return childView;
                }
            }
        }

        return foundView;
    }

    @Nullable
    public static ViewGroup getDecorGroup(@Nullable Activity activity) {
        if (activity != null && activity.getWindow() != null) {
            return (ViewGroup) activity.getWindow().peekDecorView();
        }

        return null;
    }

    @Nullable
    public static View getDecorView2(@NonNull Activity activity) {
        return getTopDecorView(activity, false);
    }

    @Nullable
    public static Window.Callback replaceWindowCallback(Window.Callback windowCallback) {
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity != null) {
                View decorView = getDecorView2(activity);
                if (decorView != null) {
                    // The decor view keeps its window in a private field named mWindow;
                    // getDeclaredField only searches the decor's own runtime class, not its
                    // superclasses.
                    Field mWindow = decorView.getClass().getDeclaredField("mWindow");
                    mWindow.setAccessible(true);
                    Window window = (Window) mWindow.get(decorView);
                    Window.Callback previousCallback = window.getCallback();
                    if (previousCallback == windowCallback) {
                        return null;
                    }
                    window.setCallback(windowCallback);
                    return previousCallback;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return null;
    }

    @Nullable
    public static ViewGroup getContentGroup() {
        ViewGroup contentGroup = null;
        try {
            List<View> rootViews = getRootViews();
            if (!rootViews.isEmpty()) {
                View decorView = rootViews.get(rootViews.size() - 1);
                Activity activity = AppContext.getInstance().getCurrentActivity();
                if (activity != null) {
                    if (!SdkUtils.hasActionBar(activity)) {
                        contentGroup = decorView.findViewById(android.R.id.content);
                    }
                    contentGroup = (contentGroup != null) ? contentGroup : (ViewGroup) decorView;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return contentGroup;
    }

    @Nullable
    public static ViewGroup getActionBarGroup(@Nullable Activity activity) {
        if (activity == null){
            return null;
        }

        int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
        View viewGroup = null;
        if (actionBarId != 0) {
            viewGroup = activity.findViewById(actionBarId);
        }

        if (viewGroup instanceof ViewGroup) {
            return (ViewGroup)viewGroup;
        }

        //try to manually look for toolbar by deep searching into layout
        return findToolbar((ViewGroup)activity.findViewById(android.R.id.content).getRootView());
    }

    @Nullable
    private static ViewGroup findToolbar(@NonNull ViewGroup parent) {
        ViewGroup foundView;
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if(child.getClass().getName().equals("androidx.appcompat.widget.Toolbar") || child.getClass().getName().equals("android.widget.Toolbar")) {
                return (ViewGroup) child;
            }else if(child instanceof ViewGroup){
                foundView = findToolbar((ViewGroup)child);
                if (foundView != null) {
                    return foundView;
                }
            }
        }

        return null;
    }

    public static int getStatusBarTopOffset(@Nullable Activity activity) {
        // The top of the decor's visible display frame, which is the space the status bar takes
        // above the window. A negative top is replaced with the status bar dimension, and the
        // result is clamped to zero or more; a null activity or a failure gives 0.
        if (activity == null) {
            return 0;
        }
        try {
            Rect rectangle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int top = rectangle.top;
            if (top < 0 && activity.getApplicationContext() != null) {
                top = getStatusBarHeight(activity.getApplicationContext());
            }

            return Math.max(top, 0);
        } catch (Exception e) {
            return 0;
        }

    }

    public static boolean hasFrontView() {
        // True only when getFrontPopupView finds a popup, dialog or dialog-fragment window in
        // front of the activity.
        return getFrontPopupView() != null;
    }

    public static boolean isOverlayShowing() {
        // Besides a popup window, a front root covering less than 70% of the screen area also
        // counts. Example: a 1080x2340 screen has 2,527,200 px, so the threshold is 1,769,040; a
        // 900x1200 dialog root (1,080,000 px) counts as an overlay. When the screen size is
        // unknown (0, 0) the threshold is 0 and the area test never passes.
        boolean isOverlayShown = hasFrontView();
        if (!isOverlayShown) {
            View view = getFrontRootView();
            if (view != null) {
                Point screenSize = getScreenSize();
                float screenArea = screenSize.x * screenSize.y;
                if ((view.getWidth()*view.getHeight()) < (screenArea*0.7f)) {
                    isOverlayShown = true;
                }
            }
        }

        return isOverlayShown;
    }

    public static boolean isPopupFront() {
        // Checks only for the platform popup decor class name; dialogs and dialog fragments do not
        // count here, unlike hasFrontView.
        View front = getFrontPopupView();
        return front != null && front.getClass().toString().contains("PopupDecorView");
    }

    public static boolean isViewOffset() {
        // True when the top decor, popups included, is not at the screen origin, as for a popup or
        // a dialog that does not fill the screen. With no activity or decor the answer is false.
        Activity activity = AppContext.getInstance().getCurrentActivity();
        boolean res = false;
        if (activity != null) {
            View decorView = getTopDecorView(activity, true);
            if (decorView == null) {
                return res;
            }

            int[] location = ScreenUtils.getLocationOnScreen(decorView);
            res = (location[0] != 0) || (location[1] != 0);
        }

        return res;
    }

    @Nullable
    public static View getFrontPopupView() {
        View retVal = null;
        Activity activity = AppContext.getInstance().getCurrentActivity();
        if (activity != null) {
            View decorView = getTopDecorView(activity, true);
            if (decorView == null) {
                return null;
            }
            retVal = decorView;
            if (!decorView.getClass().toString().contains("PopupDecorView") &&
                !isInDialogFragment(decorView)) {
                // Only reached for ordinary decor views; the first child's context tells a window
                // owned by the activity from one created elsewhere.
                if (findDialogLayout(new WeakReference<View>(decorView)) == null) {
                    retVal = null;
                    View popupTarget = ((ViewGroup) decorView).getChildAt(0);
                    Context targetContext = null;
                    if (popupTarget != null) {
                        targetContext = popupTarget.getContext();
                        if (targetContext instanceof Activity) {
                            return null;
                        } else if (targetContext instanceof ContextWrapper) {
                            // Only one wrapper level is unwrapped: a wrapper whose base is the
                            // activity is rejected, while a wrapper around another wrapper around
                            // the activity is kept.
                            targetContext = (((ContextWrapper) popupTarget.getContext()).getBaseContext() instanceof Activity) ? null : targetContext;
                        }
                    }

                    // A decor without children leaves targetContext null and is rejected as well.
                    retVal = targetContext != null ? decorView : null;
                }
            }
        }

        return retVal;
    }

    @NonNull
    public static String getViewText(WeakReference<View> viewRef) {
        if (viewRef.get() == null) {
            return "";
        }

        String text = "";
        try {
            // EditText extends TextView, so it has to be tested first; otherwise the typed text
            // would be read instead of the hint.
            if (viewRef.get() instanceof EditText) {
                text = getEditTextHint((EditText) viewRef.get());
            } else if (viewRef.get() instanceof TextView) {
                text = getTextViewText((TextView) viewRef.get());
            } else if (viewRef.get() instanceof Spinner) {
                text = getSpinnerText((Spinner) viewRef.get());
            } else if (viewRef.get() instanceof ViewGroup) {
                for (int i = 0; viewRef.get() != null && i < ((ViewGroup) viewRef.get()).getChildCount(); i++) {
                    View child = ((ViewGroup) viewRef.get()).getChildAt(i);
                    String childText = getViewText(new WeakReference<View>(child));
                    if (!TextUtils.isEmpty(childText)) {
                        text = childText;
                        break;
                    }
                }
            }

            // Labels are capped at 128 characters: a 200-character text returns its first 128.
            return (text.length() > 128) ? text.substring(0, 128) : text;
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return text;
    }

    @NonNull
    private static String getEditTextHint(@NonNull EditText editText) {
        try {
            return editText.getHint().toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean containsText(@Nullable View root, String txt) {
        // Exact, case-sensitive equality on the same text sources as getViewText, except Spinners
        // and other non-text leaf views never match. A null txt never matches because equals(null)
        // is false.
        if (root == null) {
            return false;
        }

        if (root instanceof EditText) {
            return getEditTextHint((EditText)root).equals(txt);
        } else if (root instanceof TextView) {
            return getTextViewText((TextView)root).equals(txt);
        } else if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)root;
            for(int i = 0; i < viewGroup.getChildCount(); i++) {
                if (containsText(viewGroup.getChildAt(i), txt)) {
                    return true;
                }
            }
        }

        return false;
    }

    @NonNull
    private static String getTextViewText(@NonNull TextView textView) {
        try {
            String txt = textView.getText().toString();
            return ((txt.isEmpty()) && (textView.getContentDescription() !=null)) ? textView.getContentDescription().toString() : txt;
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return "";
    }

    @NonNull
    private static String getSpinnerText(@NonNull Spinner spinner) {
        try {
            Object selectedItem =  spinner.getSelectedItem();
            if (selectedItem instanceof String && !TextUtils.isEmpty((String)selectedItem)) {
                return (String)selectedItem;
            }

            View  selectedView = spinner.getSelectedView();
            if (selectedView != null) {
                return ViewUtils.getViewDisplayText(selectedView);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return "";
    }

    @SuppressLint("PrivateApi")
    @NonNull
    public static List<View> getRootViews() {
        int sdk = Build.VERSION.SDK_INT;
        List<View> rootViews = null;
        try {
            Class rootManagerClazz;
            Object rootViewManager;
            if (sdk < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                rootManagerClazz = Class.forName("android.view.WindowManagerImpl");
                Method managerInstaniateMethod = rootManagerClazz.getMethod("getDefault");
                rootViewManager = managerInstaniateMethod.invoke((Object) null);
            } else {
                rootManagerClazz = Class.forName("android.view.WindowManagerGlobal");
                Method managerInstaniateMethod = rootManagerClazz.getMethod("getInstance");
                rootViewManager = managerInstaniateMethod.invoke((Object) null);
            }

            rootViews = getViewsList(rootManagerClazz, rootViewManager);
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        ArrayList<View> retVal = new ArrayList<>();
        if (rootViews != null) {
            // From API 24 each kept root must hold a non-null mWindow field. A root whose class
            // lacks that field throws and ends up in the catch branch below.
            boolean supportMWindow = sdk > Build.VERSION_CODES.M;
            for (View view : rootViews) {
                try {
                    if (view instanceof ViewGroup &&
                            ((ViewGroup) view).getChildCount() > 0) {
                        // A root whose first child belongs to a finishing activity is skipped, so
                        // windows being torn down are never treated as front.
                        View underlyingDecorView = ((ViewGroup) view).getChildAt(0);
                        if (underlyingDecorView.getContext() instanceof Activity) {
                            Activity ctxAct = (Activity) underlyingDecorView.getContext();
                            // skip windows of finishing activities
                            if (ctxAct.isFinishing()) {
                                continue;
                            }
                        }
                    }

                    // Roots 10 px or smaller on either side are dropped, which also drops roots
                    // that have not been measured yet.
                    if (view.getWidth() <= 10 || view.getHeight() <= 10) {
                        continue;
                    }

                    if (supportMWindow) {
                        Field mWindow = view.getClass().getDeclaredField("mWindow");
                        mWindow.setAccessible(true);
                        if (mWindow.get(view) == null) {
                            continue;
                        }
                    }

                    retVal.add(view);
                } catch (Exception exc) {
                    try {
                        // Fallback for roots that threw above: only those whose first child's
                        // class name contains PopupBackgroundView are kept.
                        if (!(view instanceof ViewGroup) || ((ViewGroup) view).getChildCount() <= 0) {
                            continue;
                        }
                        View child = ((ViewGroup) view).getChildAt(0);
                        if (child.getClass().toString().contains("PopupBackgroundView")) {
                            retVal.add(view);
                        }
                    } catch (Exception e) {
                        WalkMeLogger.logError("Failed to get root " + e.getMessage());
                    }
                }
            }
        }

        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            // When nothing survived the filters, the current activity's existing decor is used, so
            // the list is empty only without a usable activity or decor.
            if (retVal.isEmpty() && activity != null && !activity.isFinishing()) {
                View decorView = activity.getWindow().peekDecorView();
                if (decorView != null) {
                    retVal.add(decorView);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to add decorView " + e.getMessage());
        }


        return retVal;
    }

    @Nullable
    public static View getFrontRootView() {
        try {
            List<View> visibleViews = getRootViews();
            return (!visibleViews.isEmpty()) ? visibleViews.get(visibleViews.size() - 1) : null;
        } catch (Exception e) {
            WalkMeLogger.logError("failed to getFrontRootView " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static View getTopDecorView(@NonNull Activity activity, boolean includePopUp) {
        List<View> rootViews = getRootViews();
        //iterate over the root views and look for the top non-popup one (if includePopUp = false)
        for(int i= rootViews.size() - 1; i >= 0; i--) {
            View rootView =  rootViews.get(i);
           if (includePopUp && rootView.getClass().toString().contains("PopupDecorView")) {
                return rootView;
            } else if (isInDialogFragment(rootView)) {
               return rootView;
            } else if (rootView.getClass().toString().contains("DecorView")) {
               if (!rootView.getClass().toString().contains("PopupDecorView")) {
                   View child = ((ViewGroup) rootView).getChildAt(0);
                   if (child == null) {
                       continue;
                   }
                   if (child.getContext() != null) {
                       if (child.getContext() instanceof Activity) {
                           if (((Activity) child.getContext()).hasWindowFocus() &&
                                   !((Activity) child.getContext()).isFinishing()) {
                               return rootView;
                           }
                       } else if (!(child.getContext() instanceof Activity)) {
                           // Roots tagged "WALKME_VIEW" are passed over, so a window carrying that
                           // tag is never picked as the top decor.
                           if (rootView.getTag() == null || !rootView.getTag().equals("WALKME_VIEW")) {
                               return rootView;
                           }
                       }
                   }
               }
           }
        }

        return activity.getWindow().peekDecorView();
    }

    @Nullable
    private static  List<View> getViewsList(@NonNull Class rootManagerClazz, Object rootViewManager) {
        List<View> rootViews = null;
        try {
            Field rootViewsField = rootManagerClazz.getDeclaredField("mViews");
            rootViewsField.setAccessible(true);
            Object rootViewsObj = rootViewsField.get(rootViewManager);
            if (rootViewsObj instanceof List) {
                rootViews = (List<View>) rootViewsField.get(rootViewManager);
            } else if(rootViewsObj instanceof View[]) {
                rootViews = Arrays.asList((View[]) rootViewsField.get(rootViewManager));
            } else {
                rootViews = new ArrayList<View>();
            }
        } catch (Exception e) {
            rootViews = null;
        }

        return rootViews;
    }


    public static void addViewToDecor(@NonNull Activity activity, @Nullable View overlayRoot, boolean attach) {
        // Chooses the target decor: with attach false while an overlay is showing, the activity's
        // own decor; otherwise the top non-popup decor. A view already in the target is left
        // alone. Otherwise it is detached first, because addView rejects a view that still has a
        // parent; if no target decor exists the view ends up detached and not re-added.
        if (overlayRoot == null) {
            return;
        }

        try {
            ViewGroup decorView = null;
            if (!attach && isOverlayShowing()) {
                decorView = (ViewGroup) activity.getWindow().peekDecorView();
            } else {
                decorView = (ViewGroup) ViewUtils.getDecorView2(activity);
            }
            if (overlayRoot.getParent() != decorView) {
                if (overlayRoot.getParent() != null) {
                    ((ViewGroup) overlayRoot.getParent()).removeView(overlayRoot);
                }
                if (decorView != null) {
                    decorView.addView(overlayRoot);
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to add view to decor: %s", e.getMessage());
        }
    }

    public static void removeViewFromParent(@Nullable View view) {
        // The parent is cast to ViewGroup; a parent that is not one makes the cast throw, which is
        // logged and leaves the view attached.
        try {
            if (view != null && (view.getParent() != null)) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } catch (Exception e) {
            WalkMeLogger.logError("failed to remove view from decor: %s", e.getMessage());
        }
    }

    public static void setViewBackground(@Nullable View view, @Nullable Drawable drawable) {
        // A null drawable is ignored, so this cannot clear an existing background.
        if (view != null && drawable != null) {
            view.setBackground(drawable);
        }
    }

    public static String getViewName(@NonNull View view) {
        // Ids above 1000 are resolved to their resource entry name, and a lookup failure falls
        // back to the id as a decimal string. Ids of 1000 or less, including View.NO_ID (-1), give
        // the class simple name, such as "Button".
        String retVal;
        if (view.getId() > 1000) {
            try {
                retVal = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                WalkMeLogger.logError("exception. message: %s", e.getMessage());
                retVal = view.getId() + "";
            }
        } else {
            retVal = view.getClass().getSimpleName();

        }
        return retVal;
    }

    public static void setWindowCallback(@NonNull View decorView, Window.Callback windowCallback) {
        // Same private mWindow lookup as replaceWindowCallback, but on the given decor and without
        // comparing or returning the old callback; a null window is skipped silently.
        try {
            Field mWindow = decorView.getClass().getDeclaredField("mWindow");
            mWindow.setAccessible(true);
            Window window = (Window)mWindow.get(decorView);
            if(window != null) {
                window.setCallback(windowCallback);
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
    }

    @Nullable
    public static Window.Callback getWindowCallback(@NonNull View view) {
        try {
            Field mWindow = view.getClass().getDeclaredField("mWindow");
            mWindow.setAccessible(true);
            Window window = (Window)mWindow.get(view);
            if(window != null) {
                return window.getCallback();
            }
        } catch (Exception e) {
            if (!(e instanceof NoSuchFieldException)) {
                WalkMeLogger.logError(e.getMessage());
            }
        }
        return null;
    }

    @NonNull
    public static String getClassName(@NonNull Class clazz) {
        // Anonymous and local classes have no canonical name, so their binary name such as
        // "Outer$1" is returned instead.
        return (clazz.getCanonicalName() != null) ? clazz.getCanonicalName() : clazz.getName();
    }

    public static boolean isRecyclerView(@NonNull View targetView) {
        // Matched by class name rather than by type, so the check works without a compile-time
        // RecyclerView dependency.
        return isInstanceOfClassName(targetView, "androidx.recyclerview.widget.RecyclerView");
    }

    public static View getTopLevelView(View view) {
        // climb up until the parent is a decor view or a dialog layout is reached
        while (view.getParent() != null && !view.getParent().getClass().toString().contains("DecorView")
                && !view.getClass().toString().contains("DialogLayout")) {
            try {
                view = (View) view.getParent();
            } catch (Exception e) {
                break;
            }
        }
        return view;
    }

    private static boolean isInstanceOfClassName(@NonNull Object object, @NonNull String className) {
        // First checks whether the name ends with the object's canonical class name; otherwise
        // loads the class named after removing "abbi.io." and tests isInstance, which also matches
        // subclasses. A class that cannot be loaded, or any other exception, gives false.
        try {
            boolean isInstance = (object.getClass() != null &&
                                  className.endsWith(object.getClass().getCanonicalName()));
            if(!isInstance) {
                Class clazz = Class.forName(className.replace("abbi.io.", ""));
                isInstance = clazz.isInstance(object);
            }
            return isInstance;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isInDialogFragment(@NonNull View decorView) {
        // True when the decor is the root view of a visible dialog fragment's content, checked in
        // three places: the AndroidX fragment manager's fragments, the platform fragment manager's
        // back stack entries, and from API 26 the platform manager's fragment list. Failures in
        // the back stack loop are ignored so the last check still runs.
        try {
            Activity activity = AppContext.getInstance().getCurrentActivity();
            if (activity != null) {
                if (activity instanceof FragmentActivity) {
                    List<Fragment> fragmentList = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                    if (fragmentList != null && !fragmentList.isEmpty()) {
                        for (Fragment fragment : fragmentList) {
                            if (fragment instanceof DialogFragment) {
                                View view = fragment.getView();
                                if (view != null && decorView.equals(view.getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                android.app.Fragment fragment;
                FragmentManager fragmentManager = activity.getFragmentManager();
                if (fragmentManager == null) {
                    return false;
                }

                try {
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                        int id = fragmentManager.getBackStackEntryAt(i).getId();
                        fragment = fragmentManager.findFragmentById(id);
                        if (fragment instanceof android.app.DialogFragment) {
                            View view = fragment.getView();
                            if (view != null && decorView.equals(view.getRootView())) {
                                return true;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    List<android.app.Fragment> fragmentList = fragmentManager.getFragments();
                    if (fragmentList != null && !fragmentList.isEmpty()) {
                        for (android.app.Fragment frag : fragmentList) {
                            if (frag instanceof android.app.DialogFragment) {
                                View view = frag.getView();
                                if (view != null && decorView.equals(view.getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return false;
    }
    @Nullable
    public static View findDialogLayout(@NonNull WeakReference<View> rootView) {
        View retVal = null;
        try {
            if (rootView.get() != null &&  rootView.get().getClass().toString().contains("DialogLayout")) {
                retVal = rootView.get();
            } else if (rootView.get() instanceof ViewGroup) {
                for (int i = 0; rootView.get() != null && i < ((ViewGroup)rootView.get()).getChildCount(); i++) {
                    retVal = findDialogLayout(new WeakReference<View>(((ViewGroup)rootView.get()).getChildAt(i)));
                    if (retVal != null) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }
        return retVal;
    }

    @Nullable
    public static TextView.OnEditorActionListener getEditorActionListener(EditText view)
    {
        TextView.OnEditorActionListener retVal = null;
        try {
            Class<?> textViewClass = Class.forName("android.widget.TextView");
            Field mEditor = textViewClass.getDeclaredField("mEditor");

            Object objEditor = null;
            if (mEditor != null) {
                mEditor.setAccessible(true);
                objEditor = mEditor.get(view);
            }

            Class<?> editorClass = Class.forName("android.widget.Editor");
            Field mInputContentType = editorClass.getDeclaredField("mInputContentType");
            Object objInputContentType = null;
            if (mInputContentType != null) {
                mInputContentType.setAccessible(true);
                objInputContentType = mInputContentType.get(objEditor);
            }

            Class<?> inputContentTypeClass = Class.forName("android.widget.Editor$InputContentType");
            Field fEditorActionListener = inputContentTypeClass.getDeclaredField("onEditorActionListener");

            if ((fEditorActionListener != null) && (objInputContentType != null))
            {
                fEditorActionListener.setAccessible(true);
                retVal = (TextView.OnEditorActionListener) fEditorActionListener.get(objInputContentType);
            }
        }
        catch (NoSuchFieldException e) {
            WalkMeLogger.logError("getOnEditorActionListener() No Such Field. " + e.getMessage());
        }
        catch (IllegalAccessException e) {
            WalkMeLogger.logError("getOnEditorActionListener() Illegal Access. " + e.getMessage());
        }
        catch (ClassNotFoundException e) {
            WalkMeLogger.logError("getOnEditorActionListener() Class Not Found. " + e.getMessage());
        }
        catch (Error e) {
            WalkMeLogger.logError("getOnEditorActionListener error " + e.getMessage());
        }

        return retVal;
    }

    @Nullable
    public static View.OnTouchListener getOnTouchListener2(View v)
    {
        View.OnTouchListener retVal = null;
        try {
            Class<?> listenerInfoClass = Class.forName("android.view.View");
            Field mListenerInfo = listenerInfoClass.getDeclaredField("mListenerInfo");
            Object objListenerInfo = null;
            if (mListenerInfo != null) {
                mListenerInfo.setAccessible(true);
                objListenerInfo = mListenerInfo.get(v);
            }

            listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Field fOnTouchListener = listenerInfoClass.getDeclaredField("mOnTouchListener");
            if (fOnTouchListener != null && objListenerInfo != null)
            {
                fOnTouchListener.setAccessible(true);
                retVal = (View.OnTouchListener) fOnTouchListener.get(objListenerInfo);
            }
        }
        catch (NoSuchFieldException e) {
            WalkMeLogger.logError("getOnTouchListener() No Such Field. " + e.getMessage());
        }
        catch (IllegalAccessException e) {
            WalkMeLogger.logError("getOnTouchListener() Illegal Access. " + e.getMessage());
        }
        catch (ClassNotFoundException e) {
            WalkMeLogger.logError("getOnTouchListener() Class Not Found. " + e.getMessage());
        }

        return retVal;
    }

    @Nullable
    public static View.OnFocusChangeListener getOnFocusChangeListener(View v){
        try {
            Class<?> listenerInfoClass = Class.forName("android.view.View");
            Field mListenerInfo = listenerInfoClass.getDeclaredField("mListenerInfo");
            mListenerInfo.setAccessible(true);
            Object objListenerInfo = mListenerInfo.get(v);
            if(objListenerInfo != null) {
                Field fOnFocusChangeListener = objListenerInfo.getClass().getDeclaredField("mOnFocusChangeListener");
                fOnFocusChangeListener.setAccessible(true);
                return  (View.OnFocusChangeListener) fOnFocusChangeListener.get(objListenerInfo);
            }
        }
        catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return null;
    }

    public static void setCursorColor(@NonNull EditText editText,
                                      @ColorInt int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), mCursorDrawableRes);
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            Drawable[] drawables = {drawable, drawable};


            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            fCursorDrawable.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    @Nullable
    public static Integer parseColorWithAlpha(@Nullable String colorToParse, float alpha) {
        if (TextUtils.isEmpty(colorToParse)) {
            return null;
        }

        Integer color = null;
        try {
            color = ViewUtils.scaleColorAlpha(Color.parseColor(colorToParse), alpha);
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return color;
    }

    @NonNull
    public static Rect getViewRect(@NonNull View view) {
        int[] location = new int[2];

        view.getLocationInWindow(location);
        int left = (location[0] == 0 && view.getX() > 0) ? (int)view.getX() : location[0];
        int x = (location[1] == 0 && view.getY() > 0) ? (int)view.getY() : location[1];
        int r = left + view.getWidth();
        int b = x + view.getHeight();

        return new Rect(left, x, r, b);
    }

    @NonNull
    public static RectF getViewRectF(@NonNull View view) {
        int[] location = new int[2];

        view.getLocationOnScreen(location);
        float left = (location[0] == 0 && view.getX() > 0) ? (int)view.getX() : location[0];
        float x = (location[1] == 0 && view.getY() > 0) ? (int)view.getY() : location[1];
        float r = left + view.getWidth();
        float b = x + view.getHeight();
        return new RectF(left, x, r, b);
    }

    @Nullable
    public static Activity getActivityFromView(@NonNull View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static void evaluateJs(@NonNull WebView webView, String js) {
        // From API 19 the script runs through evaluateJavascript with no result callback; older
        // platforms load it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    @Nullable
    public static RelativeLayout createBorderLayout(@Nullable final RectF rect, final int color, final int strokeWidth) {
        if (rect == null) {
            return null;
        }

        Activity activity = AppContext.getInstance().getCurrentActivity();
        RelativeLayout rl = new RelativeLayout(activity);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Drawable drawable = new Drawable() {
            // Built once in the initializer, capturing color and strokeWidth from the enclosing
            // call.
            Paint paint;
            {
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
            }
            @Override
            public void draw(@NonNull Canvas canvas) {

                canvas.drawRect(rect, paint);
            }

            @Override
            public void setAlpha(@IntRange(from = 0L, to = 255L) int alpha) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                // 0 is PixelFormat.UNKNOWN; alpha and colour filter requests are ignored, so the
                // border always draws with its given colour.
                return 0;
            }
        };

        ViewUtils.setViewBackground(rl, drawable);
        return rl;
    }

    @NonNull
    public static int[] getGravityOffset(@NonNull String position, int width, int height) {
        switch (position) {
            case "top-left":
                return new int[]{0, 0};
            case "top-right":
                return new int[]{width, 0};
            case "bottom-left":
                return new int[]{0, height};
            case "bottom-right":
                return new int[]{width, height};
            case "center":
            default:
                return new int[]{width / 2, height / 2};
        }
    }

    @NonNull
    public static int[] getPaddingByRotation(int rotate, int width, int height) {
        switch (rotate) {
            case 0:
                return new int[]{0, 0, width, 0};
            case 45:
                return new int[]{0, 0, width, height};
            case 90:
                return new int[]{0, 0, 0, height};
            case 135:
                return new int[]{width, 0, 0, height};
            case 180:
                return new int[]{width, 0, 0, 0};
            case 225:
                return new int[]{width, height, 0, 0};
            case 270:
                return new int[]{0, height, 0, 0};
            case 315:
                return new int[]{0, height, width, 0};
        }

        return new int[]{0, height, 0, 0};
    }

    @Nullable
    public static Point getDisplaySize(@NonNull Context context) {
        try {
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                final Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                return size;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * A call with an int argument resolves to the int overload; both truncate the same way.
     */
    public static int pxToDp(double px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
    /**
     * A call with a double argument resolves to the double overload; both truncate the same way.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @ColorInt
    public static  int scaleColorRgb(@ColorInt int color, float value) {
        // Get RGB
        int b = Math.round(value * Color.blue(color));
        int g = Math.round(value * Color.green(color));
        int r = Math.round(value * Color.red(color));

        // Keep in range
        b = Math.min(b, 255);
        g = Math.min(g, 255);
        r = Math.min(r, 255);

        // Decompose the color
        int alpha = Color.alpha(color);

        // Return with new color
        return Color.argb(alpha, r, g, b);
    }

    public static  boolean containsInTree(@NonNull WeakReference<View> child, @NonNull WeakReference<View> parent) {
        // Walks up from the view held by parent and returns true when one of its strict ancestors
        // equals the view held by child, so it tests whether child contains parent. The starting
        // view itself is never compared, so the same view in both gives false, as does a cleared
        // reference.
        try {
            if (child.get() == null || parent.get() == null) {
                return false;
            }
            WeakReference<View> suspectedParentRef = new WeakReference<>(parent.get());
            while (suspectedParentRef.get() != null && suspectedParentRef.get().getParent() instanceof View) {
                suspectedParentRef = new WeakReference<>((View)suspectedParentRef.get().getParent());
                if ((suspectedParentRef.get() != null) && (suspectedParentRef.get().equals(child.get()))) {
                    return true;
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.getMessage());
        }

        return false;
    }

    @NonNull
    public static Comparator<String> getNumericComparator() {
        return new Comparator<String>() {
            public int compare(String o1, String o2) {
                return compareNumeric(o1, o2);
            }

            private int compareNumeric(String o1, String o2) {
                int o1Num = Integer.parseInt(o1);
                int o2Num = Integer.parseInt(o2);
                return (o1Num == o2Num) ? 0 : (o1Num > o2Num ? 1 : -1);
            }
        };
    }

    @NonNull
    public static String getDensityBucket() {
        String bucket = "xhdpi";
        try {
            Application app = ABBI.getApp();
            Context context = (app != null) ? app.getApplicationContext() : null;
            if (context != null) {
                int density = context.getResources().getDisplayMetrics().densityDpi;
                switch (density) {
                    case 160:
                        return "mdpi";
                    case 213:
                    case 240:
                        return "hdpi";
                    case 280:
                    case 320:
                        return "xhdpi";
                    case 360:
                    case 400:
                    case 420:
                    case 480:
                        return "xxhdpi";
                    case 560:
                    case 640:
                        return "xxxhdpi";
                }
            }
        } catch (Exception e) {
            WalkMeLogger.logError(e.toString());
        }

        return bucket;
    }

    /**
     * Points of a gradient over a width x height box, as {x0, y0, x1, y1}. An angle in degrees
     * ("90", "45deg") gives the start and end of a linear gradient line through the centre, CSS
     * style (0 runs bottom to top, 90 left to right). A position ("center", "top left", "30% 70%",
     * "20px 10px") gives that point as both start and end. A null or unreadable value gives the
     * centre.
     */
    @NonNull
    public static int[] parseGradientPoints(@Nullable String value, int width, int height) {
        float cx = width / 2f;
        float cy = height / 2f;
        if (value == null || value.trim().isEmpty()) {
            return new int[]{(int) cx, (int) cy, (int) cx, (int) cy};
        }
        String text = value.trim().toLowerCase();
        try {
            // A trailing "deg" is removed, so "45deg" and "45" both read as 45; anything that is
            // not a number jumps to the position parsing below.
            double degrees = Double.parseDouble(text.endsWith("deg") ? text.substring(0, text.length() - 3) : text);
            double radians = Math.toRadians(degrees);
            // Unit direction of the gradient line in screen coordinates, where y grows downward: 0
            // degrees gives (0, -1), pointing up, and 90 gives (1, 0), pointing right.
            double dx = Math.sin(radians);
            double dy = -Math.cos(radians);
            // Half the length of the gradient line, so the end colours reach the corners.
            double half = (Math.abs(width * dx) + Math.abs(height * dy)) / 2;
            // Example on a 200x100 box: 90 degrees gives half = 100 and {0, 50, 200, 50}. 45
            // degrees gives half of about 106 and roughly {25, 125, 175, -25}, ends beyond the box
            // so the corners get the end colours.
            return new int[]{(int) (cx - dx * half), (int) (cy - dy * half),
                    (int) (cx + dx * half), (int) (cy + dy * half)};
        } catch (NumberFormatException ignored) {
            // not an angle, read as a position
        }
        float x = cx;
        float y = cy;
        int numbersRead = 0;
        // Keywords set one axis; numbers fill x first and then y. On 200x100, "30% 70%" gives (60,
        // 70), "20px 10px" gives (20, 10), and "top left" gives (0, 0). A third number overwrites
        // y again.
        for (String part : text.split("\\s+")) {
            switch (part) {
                case "left":
                    x = 0;
                    break;
                case "right":
                    x = width;
                    break;
                case "top":
                    y = 0;
                    break;
                case "bottom":
                    y = height;
                    break;
                case "center":
                    break;
                default:
                    try {
                        boolean percent = part.endsWith("%");
                        // Every "px" in the token is removed, not just a suffix; a token that
                        // still is not a number is logged and skipped.
                        String number = percent ? part.substring(0, part.length() - 1) : part.replace("px", "");
                        float amount = Float.parseFloat(number);
                        // The first number is x, the second y.
                        if (numbersRead == 0) {
                            x = percent ? width * amount / 100f : amount;
                        } else {
                            y = percent ? height * amount / 100f : amount;
                        }
                        numbersRead++;
                    } catch (NumberFormatException e) {
                        WalkMeLogger.logError("unknown gradient position " + value);
                    }
                    break;
            }
        }
        // A position is returned as both the start and the end point.
        return new int[]{(int) x, (int) y, (int) x, (int) y};
    }
}
