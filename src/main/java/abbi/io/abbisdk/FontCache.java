/*
 * Holds a JSON map from each font's base name to its name, path and type. initCache fills it from
 * the string stored under cacheName or, when nothing is stored, by recursively scanning the app
 * assets for .ttf and .otf files. getTypeface looks a name up in that map, trying the path as a
 * file and then as an asset, and finally a font resource of the same name. getFontNames lists the
 * map's keys plus the fields of R$font classes, and updateCacheVersion renames the cache and runs
 * initCache again.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that keeps the map from font names to their font info, and persists it under a cache
 * name.
 */
public class FontCache {
    /**
     * Key for the PromoStore reads and writes. It changes when updateCacheVersion runs, so every
     * later store and load uses the new name.
     */
    @NonNull
    private String cacheName = PromoStore.appPackage + ".fonts.cache";
    /**
     * Null until storeFonts runs; getTypeface and getFontNames treat null as a cache with no
     * fonts.
     */
    @Nullable
    private JSONObject fontsMap = null;

    @Nullable
    private static volatile FontCache instance = null;
    private static final Object lock = new Object();


    /**
     * Saves fonts file names, and other information into cache storage
     *
     * @param settings : JSON object that maps each font name to an object with
     *                 "name", "path" and "type" attributes
     */
    private void storeFonts(@NonNull JSONObject settings) {
        try {
            // The in-memory map is set before the write, so it is kept even when persisting fails.
            fontsMap = settings;

            // Keeps the map in memory and persists it as a string, so later inits can skip the
            // asset scan.
            PromoStore.getInstance().putUserValue(cacheName, "fonts.key", settings.toString());
        } catch (Exception e) {
            WalkMeLogger.logError("===ERR Failed storeFonts :" + e.toString());
        }
    }


    /**
     * Recursively scans the application assets for font files
     *
     * @param context    : the context of the application
     * @param fonts      : Json reference object to add extracted fonts info to
     * @param file       : the name of file currently being check (see if font or something else)
     * @param exList     : set of extensions that are accepted as fonts
     * @param visitedDir : Set reference that contain all visited folders after scanning them
     * @param level      : current depth of folders (part of validation process)
     */
    private boolean scanAssetFonts(@NonNull Context context, @NonNull JSONObject fonts, @NonNull String file,
                                   @NonNull Set<String> exList, @NonNull Set<String> visitedDir, int level) {
        try {
            // Guards against cycles and against re-entering the root: an empty path is allowed
            // only at level 0.
            if (visitedDir.contains(file) || ("".equals(file) && level > 0)) {
                WalkMeLogger.logDebug("stackoverflow validation failed " + file, 3);
                return false;
            }
            // The path is marked before it is listed, so meeting the same path again later in the
            // scan stops it.
            visitedDir.add(file);
            // AssetManager.list returns an empty array for plain files, so recursion ends at
            // files.
            final String[] list = context.getAssets().list(file);
            if (list != null && list.length > 0) {
                String prefix = "".equals(file) ? "" : file + "/";
                // For an asset "fonts/Roboto.ttf", the root lists "fonts", which has no dot and is
                // not stored. Recursing into "fonts" lists "Roboto.ttf", whose own recursion lists
                // nothing and returns true. It is then stored under "Roboto" with the path
                // "fonts/Roboto.ttf".
                for (final String item : list) {
                    final String fullpath = prefix + item;
                    // Every entry is recursed into, including files, and any failure aborts the
                    // whole scan with false.
                    if ("".equals(fullpath) || !scanAssetFonts(context, fonts, fullpath, exList, visitedDir, level + 1)) {
                        return false;
                    }
                    // The extension is only the part after the first dot. For "a.b.ttf" that is
                    // "b", so the file is skipped.
                    final String[] ext = item.split("\\.");
                    if (ext.length > 1) {
                        // Matching is case-sensitive, so "Font.TTF" is skipped.
                        if (exList.contains(ext[1])) {
                            final JSONObject fontObject = new JSONObject();

                            fontObject.put("name", ext[0]);//Font name without extension
                            // At the root level this yields item alone, because the prefix is
                            // empty there.
                            fontObject.put("path", fullpath); // path to font file in the assets


                            fontObject.put("type", "resource");
                            // Keyed by the base name, so a .ttf and an .otf with the same name
                            // overwrite each other.
                            fonts.put(fontObject.optString("name"), fontObject);
                        } else {
                            WalkMeLogger.logDebug("not ttf file", 3);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an IOException from list, gives false, which aborts every
            // level above this one.
            return false;
        }
        return true;
    }

    @NonNull
    public static FontCache getInstance() {
        FontCache localInstance = instance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FontCache();
                }
            }
        }
        return localInstance;
    }

    /**
     * Cache initializing process for fonts: loads the stored fonts map, or scans
     * the assets for fonts and stores the result
     */
    public void initCache() {
        // A non-empty in-memory map means init has already run. An empty map lets init retry.
        if (this.fontsMap != null && this.fontsMap.length() > 0) {
            WalkMeLogger.logDebug("initFontsCache already done");
            return;
        }

        try {
            WalkMeLogger.logDebug("initFontsCache");

            //check for ttf, otf files only
            final Set<String> extLimit = new HashSet<>();
            extLimit.add("otf");
            extLimit.add("ttf");

            // A stored value that is not a JSON object throws at new JSONObject below. It is only
            // logged, and the map keeps its previous value.
            String settings = PromoStore.getInstance().getUserString(cacheName, "fonts.key");
            // When nothing is cached for this cache name, the assets are scanned and the result is
            // stored, even when it is empty.
            if (settings == null || "".equals(settings)) {
                try {
                    final JSONObject fonts = new JSONObject();
                    // Without an app the scan is skipped and "{}" is stored. Later inits under the
                    // same name load that empty map instead of scanning again.
                    Application app = ABBI.getApp();
                    if (app != null) {
                        // The scan's result is ignored, so fonts found before a failure are still
                        // stored.
                        scanAssetFonts(app.getApplicationContext(), fonts, "", extLimit, new HashSet<String>(), 0);
                    }
                    WalkMeLogger.logDebug(fonts.toString());
                    storeFonts(fonts);
                } catch (Exception e) {
                    WalkMeLogger.logException(e);
                }
            } else {
                storeFonts(new JSONObject(settings));
                WalkMeLogger.logDebug("Fonts cache was Found");
            }
        } catch (Exception err1) {
            WalkMeLogger.logDebug("===== ERR initFontsCache  , err " + err1.toString());
        }
    }

    /**
     * Get the actual Typeface font item from the fonts cache or the app font resources
     *
     * @param context              : the context of the current running application
     * @param fontNameWithoutScript : the actual name of the font file (without extension .otf, .ttf)
     * @return Typeface item that can be used by text views.
     *
     * if fontNameWithoutScript is not found, no style will be available.
     */
    @Nullable
    public Typeface getTypeface(@NonNull Context context, String fontNameWithoutScript) {
        Typeface typeface = null;
        try {
            // opt returns null for a missing name. A map entry that is not a JSONObject throws at
            // the cast and is logged, leaving typeface null for the resource lookup.
            if (this.fontsMap == null || this.fontsMap.opt(fontNameWithoutScript) == null) {
                WalkMeLogger.logDebug("mFontsMap not in cache ");
            } else {
                String fontPath = ((JSONObject) this.fontsMap.opt(fontNameWithoutScript)).optString("path");
                try {
                    // The file path is tried first; createFromAsset is the fallback, using the
                    // same path.
                    typeface = Typeface.createFromFile(fontPath);
                } catch (Exception err) {
                    // try asset
                }

                if (typeface == null) {
                    // createFromAsset throws when no asset has that path; the outer catch logs it.
                    typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                }
            }
        } catch (Exception err) {
            WalkMeLogger.logDebug("Err getFontTypeFace :" + err.toString());
        }
        try {
            // Looks for the font in the app's font resources; this path is used only on API levels
            // above O.
            if (typeface == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                // When no font resource has the name, getIdentifier returns 0 and getFont(0)
                // throws; the empty catch then lets null be returned.
                int id = context.getResources().getIdentifier(fontNameWithoutScript, "font", context.getPackageName());
                typeface = context.getResources().getFont(id);
            }
        } catch (Exception err1) {
        }
        return typeface;
    }


    /**
     * Return a list of all fonts names that found in application
     *
     * @param app : the current running application (to be scanned)
     * @return JSONArray list of all fonts file names
     */
    @NonNull
    public synchronized JSONArray getFontNames(@NonNull Application app) {
        // The instance lock keeps two callers of this method from running updateCacheVersion at
        // the same time.
        JSONArray ret = new JSONArray();
        try {
            // When the map is still null, updateCacheVersion switches cacheName and runs
            // initCache, which may fill the map before it is read below.
            if (this.fontsMap == null) {
                WalkMeLogger.logDebug("mFontsMap not in cache");

                // This appends the app version to cacheName on each call.
                updateCacheVersion();
            }
            if (this.fontsMap != null) {
                // Asset font names come first, in the map's key order.
                Iterator keys = this.fontsMap.keys();
                while (keys.hasNext()) {
                    ret.put((String) keys.next());
                }

                // add fonts declared in R$font of the package and its parent packages
                try {
                    String basePackage = app.getPackageName();
                    String packageParts[] = basePackage.split("\\.");
                    // Walks from the full package toward shorter parent packages, looking for
                    // R$font in each. The last segment is never tried alone, since i stops at 1.
                    for (int i = packageParts.length - 1; i > 0; i--) {
                        try {
                            // A missing class throws ClassNotFoundException, which is caught per
                            // package so the walk continues with the parent package.
                            Class<?> r = Class.forName(basePackage + ".R$font");
                            Field[] fs = r.getDeclaredFields();
                            for (Field f : fs) {
                                boolean exist = false;
                                // Each field is compared with every name listed so far, so a name
                                // found both in assets and in resources, or in several packages,
                                // is listed once.
                                for (int j = 0; j < ret.length(); j++) {
                                    // Resource names already listed are not added twice.
                                    if (ret.getString(j).equals(f.getName())) {
                                        exist = true;
                                    }
                                }
                                if (!exist) {
                                    ret.put(f.getName());
                                }
                            }
                        } catch (Throwable e) {
                        }
                        // Strips the segment at index i. replace removes every occurrence, not
                        // only the trailing one.
                        basePackage = basePackage.replace("." + packageParts[i], "");
                    }
                } catch (Throwable e) {
                    WalkMeLogger.logError("getting fonts from resources: " + e.getMessage());
                }
            }
        } catch (Exception err) {
            WalkMeLogger.logDebug("===ERR Failed getFontsNames :" + err.toString());
        }


        return ret;
    }

    /**
     * Updates the cacheName key and recalls initCache
     */
    public void updateCacheVersion() {
        // add the version name to the cache
        cacheName = cacheName + "_" + UserData.getInstance().getAppVersion();
        // Each call lengthens the name again; a repeated call produces a suffixed name such as
        // "x_1.0_1.0".
        initCache();
    }
}
