/*
 * Keeps the app's technique catalogue, rating-prompt state and app settings as JSON files in
 * internal storage, copying each from a raw resource the first time it is read, and answers
 * queries over that catalogue. Catalogue rows live in Sections[0].Rows, and rows may hold
 * NestedRows. Most row helpers take an already-parsed catalogue or, given null, read
 * techniques.json again; the purchase updaters write the changed catalogue back to that file. One
 * lazily created instance holds a playback cursor (position, play-all, favorites filter, selected
 * row) and a cached list of in-app rows. Static helpers read manifest meta-data, build fields and
 * connectivity, and build styled row text and scaled images.
 */
package ws.handcrafted;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.handcrafted.activities.ExpansionFileActivity;

public class AppConfig {

    /**
     * Cache filled by getFreeBookAppName; null means the manifest has not been read yet in this
     * process.
     */
    public static String FREE_BOOK_APP_NAME_STRING = null;

    /**
     * Holder idiom: the JVM initializes this nested class on the first access to INSTANCE, so
     * getInstance builds the singleton lazily and exactly once, with no explicit locking.
     */
    private static class AppConfigHolder {
        public static final AppConfig INSTANCE = new AppConfig();
    }

    private final static String TAG = "AppConfig";

    public final static String RETURN_TO_MAIN_MENU = "ReturnToMainMenu";

    // Json Key Constants
    public static final String SECTIONS = "Sections";

    public static final String ROWS = "Rows";

    public static final String NESTED_ROWS = "NestedRows";

    public static final String NESTED = "Nested";

    public static final String HEADER = "Header";

    public static final String LINK = "Link";

    public static final String VIDEO = "Video";

    public static final String DESCRIPTION = "Description";

    public static final String ICON = "Icon";

    public static final String PRE_PURCHASED_ICON = "PrePurchaseIcon";

    public static final String IAP = "Iap";

    public static final String PURCHASED = "Purchased";

    public static final String PURCHASED_ALL = "PurchasedAll";

    public static final String TOP_LEVEL = "TopLevel";

    public static final String TITLE = "Title";

    public static final long GRAYED_OUT = 64;

    public static final String ACTION = "Action";

    private boolean mPlayAll;

    /**
     * Index into the list getTechniques returns under the current favorites filter;
     * getTechniqueRow reads it, and it only moves through incrementPosition or setPosition.
     */
    private int mPosition;

    /**
     * When true, getTechniqueRow indexes only rows whose Favorite flag is true, so the same
     * position can point at a different row once this flag changes.
     */
    private boolean mFavorites;

    private JSONObject selectedJsonItem;

    private final static String PROMPT = "prompt.json";

    private final static String APP_CONFIG = "app_config.json";

    private final static String TECHNIQUES = "techniques.json";

    private final static String OPT_OUT = "opt-out";

    private final static String PROMPT_COUNTDOWN = "prompt countdown";

    private final static String INTERVAL = "interval";

    private final static String FAVORITE = "Favorite";

    /**
     * Starting state is play-all off, position 2 and no favorites filter.
     */
    private AppConfig() {
        setPlayAll(false);
        setPosition(2);
        setFavorites(false);

        // The static PACKAGE_NAME is copied once, when the singleton is first built, from whatever
        // ExpansionFileActivity holds at that moment.
        PACKAGE_NAME = ExpansionFileActivity.PACKAGE_NAME;
    }

    public static AppConfig getInstance() {
        return AppConfigHolder.INSTANCE;
    }

    public int getPosition() {
        return mPosition;
    }

    public void incrementPosition() {
        mPosition++;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public JSONObject getSelectedJsonItem() {
        return selectedJsonItem;
    }

    public void setSelectedJsonItem(JSONObject selectedJsonItem) {
        this.selectedJsonItem = selectedJsonItem;
    }

    public boolean getPlayAll() {
        return mPlayAll;
    }

    public void setPlayAll(boolean playAll) {
        mPlayAll = playAll;
    }

    public boolean getFavorites() {
        return mFavorites;
    }

    public void setFavorites(boolean favorites) {
        mFavorites = favorites;
    }

    /**
     * Re-reads and re-parses techniques.json on every call. Returns null once the position reaches
     * the list length: with position 2 and five rows it returns the third row, but with the
     * favorites filter on and only two favorite rows it returns null.
     */
    public JSONObject getTechniqueRow(Context context) throws IOException, JSONException {
        JSONObject techniqueRow = null;
        JSONArray techniques = getTechniques(context, null, mFavorites);
        if (mPosition < techniques.length()) {
            techniqueRow = techniques.getJSONObject(getPosition());
        }
        return techniqueRow;
    }

    public JSONArray getTechniques(Context context, JSONObject introObject, boolean lFavorites)
            throws IOException, JSONException {
        // A null catalogue means read it from internal storage, copying the bundled resource first
        // if needed.
        if (introObject == null) {
            introObject = readConfiguration(context);
        }
        // Expects at least one section holding a Rows array; otherwise getJSONArray or
        // getJSONObject throws JSONException.
        JSONArray techniques = introObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);

        JSONArray lTechniques = new JSONArray();
        if (lFavorites) {
            for (int x = 0; x < techniques.length(); x++) {
                JSONObject currentItem = techniques.getJSONObject(x);
                boolean isFav = false;
                if (lFavorites) {
                    // With the filter on, every row must carry a Favorite boolean, or getBoolean
                    // throws and no list is returned.
                    isFav = currentItem.getBoolean(FAVORITE);
                }
                if (lFavorites && isFav) {
                    lTechniques.put(currentItem);
                }
            }
        } else {
            // Without the filter the caller receives the catalogue's own Rows array, so changes to
            // its rows also change introObject; the filtered array holds the same row objects too.
            lTechniques = techniques;
        }
        return lTechniques;
    }

    /**
     * Counts down a stored counter and answers true when it reaches zero, then resets the counter
     * from the stored interval.
     */
    public boolean shouldPrompt(Context context) {
        boolean shouldPrompt = false;

        // A manifest flag skips the file entirely, so the countdown is neither read nor changed.
        if (suppressNagDialog(context)) {
            return shouldPrompt;
        }

        try {
            JSONObject introObject = readPrompt(context);

            if (!introObject.getBoolean(OPT_OUT)) {
                int countdown = introObject.getInt(PROMPT_COUNTDOWN);
                // Example: a stored countdown of 3 becomes 2 and no prompt is shown; a stored 1
                // becomes 0, so the prompt is due and the counter is reset to the interval value.
                countdown--;
                if (countdown <= 0) {
                    shouldPrompt = true;
                    introObject.put(PROMPT_COUNTDOWN, introObject.getInt(INTERVAL));
                } else {
                    introObject.put(PROMPT_COUNTDOWN, countdown);
                }
                // The file is rewritten on every call that is not opted out, so each call uses up
                // one step of the countdown.
                writePrompt(context, introObject);
            }
        } catch (Exception e) {
            // Any read, parse or write failure is only printed, and the method then answers false.
            e.printStackTrace();
        }

        return shouldPrompt;
    }

    /**
     * Once opt-out is stored, shouldPrompt stops counting down and always answers false.
     */
    public void optOut(Context context) throws IOException, JSONException {
        JSONObject intro = readPrompt(context);
        intro.put(OPT_OUT, true);
        writePrompt(context, intro);
    }

    public JSONObject readPrompt(Context context) throws IOException, JSONException {
        File prompt = context.getFileStreamPath(PROMPT);

        // Populate the prompt file if it does not exist yet
        if (!prompt.exists()) {
            // Runs only when the file is absent, so later edits written by writePrompt survive and
            // the bundled resource is not copied again.
            copyResource(context, Resource.raw(context, "prompt"), PROMPT);
        }

        String contents = readInternalStorage(context, PROMPT);

        JSONObject jsonContents = new JSONObject(contents);

        return jsonContents;
    }

    /**
     * Same copy-on-first-read pattern as readPrompt, for app_config.json; nothing in this class
     * writes this file back.
     */
    public JSONObject readAppConfig(Context context) throws IOException, JSONException {
        File appConfigFile = context.getFileStreamPath(APP_CONFIG);

        // Populate the app config file if it does not exist yet
        if (!appConfigFile.exists()) {
            copyResource(context, Resource.raw(context, "app_config"), APP_CONFIG);
        }

        String contents = readInternalStorage(context, APP_CONFIG);

        JSONObject jsonContents = new JSONObject(contents);

        return jsonContents;
    }

    /**
     * False when the row has no Purchased key; a value getBoolean cannot read as a boolean is
     * printed and also gives false.
     */
    public boolean isTechniquePurchased(JSONObject selectedJsonItem) {
        boolean isPurchased = false;

        try {
            if (selectedJsonItem.has(PURCHASED)) {
                isPurchased = selectedJsonItem.getBoolean(PURCHASED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isPurchased;
    }

    /**
     * openFileOutput in private mode replaces the whole file; the text is encoded with the
     * platform default charset.
     */
    public void writePrompt(Context context, JSONObject intro) throws IOException {
        String contents = intro.toString();
        FileOutputStream fos = context.openFileOutput(PROMPT, Context.MODE_PRIVATE);
        try {
            fos.write(contents.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Returns a fresh parse on every call, so a caller that changes rows must pass the object to
     * writeConfiguration for the change to last.
     */
    public JSONObject readConfiguration(Context context) throws IOException, JSONException {
        File configurationFile = context.getFileStreamPath(TECHNIQUES);

        // Populate the techniques file if it does not exist yet
        if (!configurationFile.exists()) {
            copyResource(context, Resource.raw(context, "techniques"), TECHNIQUES);
        }

        String contents = readInternalStorage(context, TECHNIQUES);

        return new JSONObject(contents);
    }

    public void writeConfiguration(Context context, JSONObject config) throws IOException {
        String contents = config.toString();
        FileOutputStream fos = context.openFileOutput(TECHNIQUES, Context.MODE_PRIVATE);
        try {
            fos.write(contents.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Reads the whole raw resource into a string through loadInputStream, which closes the stream.
     */
    public String readRawResource(Context context, int id) throws IOException {
        Resources res = context.getResources();
        InputStream in_s = res.openRawResource(id);

        return loadInputStream(in_s);
    }

    private String readInternalStorage(Context context, String filename) throws IOException {
        InputStream in_s = context.openFileInput(filename);

        return loadInputStream(in_s);
    }

    /**
     * Gives 0 when the package lookup fails.
     */
    public int versionCode(Context context) {
        int versionCode = 0;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            // Do nothing
        }

        return versionCode;
    }

    /**
     * Reads an int meta-data entry and widens it to long; gives 0 when the key is absent.
     */
    public long mainExpansionFileSize(Context context) {
        int fileSize = 0;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // ApplicationInfo.metaData is null when the manifest declares no meta-data, which is
            // the NullPointerException case caught below.
            fileSize = appInfo.metaData.getInt("main_expansion_file_size", 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Do nothing
        }

        return fileSize;
    }

    public boolean expandableTechniqueList(Context context) {
        return metaDataFlag(context, "expandable_technique_list");
    }

    public boolean suppressDisclaimer(Context context) {
        return metaDataFlag(context, "suppress_disclaimer");
    }

    public boolean suppressFavorites(Context context) {
        return metaDataFlag(context, "suppress_favorites");
    }

    public boolean suppressNagDialog(Context context) {
        return metaDataFlag(context, "suppress_nag_dialog");
    }

    /**
     * Shared reader for the boolean feature flags above: false when the key is absent, the package
     * lookup fails or the manifest has no meta-data at all.
     */
    private boolean metaDataFlag(Context context, String name) {
        boolean flag = false;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);

            flag = appInfo.metaData.getBoolean(name, false);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Do nothing
        }

        return flag;
    }

    /**
     * Sizes the buffer from available(), fills it with a single read, closes the stream and
     * decodes the bytes with the platform default charset.
     */
    private String loadInputStream(InputStream in_s) throws IOException {
        byte[] buffer = new byte[in_s.available()];
        in_s.read(buffer);
        in_s.close();

        return new String(buffer);
    }

    /**
     * Seeds an internal-storage file with a raw resource's text; the resource id comes from
     * Resource.raw in the three readers above.
     */
    private void copyResource(Context context, int resId, String filename) throws IOException {
        String content = readRawResource(context, resId);

        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

        try {
            fos.write(content.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Determines whether or not a technique should be enabled.
     */
    public boolean isTechniqueEnabled(JSONObject selectedJsonItem) {
        // Same outcome as isTechniquePurchased: only a present, true Purchased flag enables the
        // row, and keys such as Iap or Nested are not consulted.
        boolean isEnabled = false;
        try {
            if (selectedJsonItem.has(PURCHASED)) {
                if (selectedJsonItem.getBoolean(PURCHASED)) {
                    isEnabled = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isEnabled;
    }

    /**
     * Marks the whole catalogue purchased, but only when the triggering item carries PurchasedAll;
     * otherwise it logs and changes nothing.
     */
    private boolean updatePurchaseJSONAll(Context context, JSONObject introObject, JSONObject currentIAPItem)
            throws IOException, JSONException {

        boolean updatedJSONConfig = false;

        if (currentIAPItem.has(PURCHASED_ALL)) {
            JSONObject currentItem = null;

            // Purchase it all gets applied here.
            if (introObject == null) {
                // A null catalogue is read again from storage, so earlier unsaved changes held by
                // the caller are not part of what gets written back.
                introObject = getInstance().readConfiguration(context);
            }
            try {
                JSONArray techniques = introObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
                for (int x = 0; x < techniques.length(); x++) {
                    currentItem = techniques.getJSONObject(x);
                    if (currentItem.has(PURCHASED)) {
                        // Top-level rows that lack a Purchased key are left as they are.
                        currentItem.put(PURCHASED, true);

                        if (currentItem.has(PURCHASED_ALL)) {
                            currentItem.put(PURCHASED_ALL, true);
                            // The return value is true only if some row, top-level or nested,
                            // carries a PurchasedAll key.
                            updatedJSONConfig = true;
                        }
                    }
                    // Now loop through all the nested items and mark them purchased
                    if (currentItem.has(NESTED_ROWS)) {
                        JSONArray nestedRows = currentItem.getJSONArray(NESTED_ROWS);
                        for (int nestedCounter = 0; nestedCounter < nestedRows.length(); nestedCounter++) {
                            JSONObject nestedItem = nestedRows.getJSONObject(nestedCounter);

                            // Nested rows are set purchased even when they had no Purchased key
                            // before.
                            nestedItem.put(PURCHASED, true);

                            if (nestedItem.has(PURCHASED_ALL)) {
                                nestedItem.put(PURCHASED_ALL, true);
                                updatedJSONConfig = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure partway through is logged, and the rows already marked are still
                // written below.
                Log.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }

            // The catalogue is written back whether or not the loop finished.
            getInstance().writeConfiguration(context, introObject);
        } else {
            Log.e(TAG, "Cannot update all JSON techniques because item does not have PurchaseAll property");
        }
        return updatedJSONConfig;
    }

    /**
     * Marks the catalogue row whose Icon matches the purchased item's Icon, ignoring case, and
     * saves the catalogue; an item carrying PurchasedAll marks everything instead.
     */
    public boolean updatePurchaseJSON(Context context, JSONObject introObject, JSONObject currentIAPItem)
            throws IOException, JSONException {

        JSONObject currentItem = null;
        boolean updatedJSONConfig = false;
        if (currentIAPItem.has(PURCHASED_ALL)) {
            Log.d(TAG, "JSON item indicates to update all techniques.");
            updatePurchaseJSONAll(context, introObject, currentIAPItem);
            // Reports true in this case whatever updatePurchaseJSONAll returns.
            updatedJSONConfig = true;

        } else {

            if (introObject == null) {
                introObject = getInstance().readConfiguration(context);
            }
            try {
                JSONArray techniques = introObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
                for (int x = 0; x < techniques.length(); x++) {
                    currentItem = techniques.getJSONObject(x);

                    // Only rows with an Icon are compared, and their nested rows are scanned only
                    // under such rows.
                    if (currentItem.has(ICON)) {
                        if (currentItem.has(PURCHASED)) {
                            if (currentItem.get(ICON).toString()
                                    .equalsIgnoreCase(currentIAPItem.getString(ICON))) {
                                currentItem.put(PURCHASED, true);
                                // The first match is saved and returned at once, so at most one
                                // row changes; a top-level row is checked before its own nested
                                // rows.
                                getInstance().writeConfiguration(context, introObject);
                                return true;

                            }
                        }

                        // Now loop through all the nested items and see if they
                        // match
                        if (currentItem.has(NESTED_ROWS)) {
                            JSONArray nestedRows = currentItem.getJSONArray(NESTED_ROWS);
                            for (int nestedCounter = 0; nestedCounter < nestedRows.length(); nestedCounter++) {
                                JSONObject nestedItem = nestedRows.getJSONObject(nestedCounter);
                                if (nestedItem.has(PURCHASED)) {
                                    // A nested row that has Purchased but no Icon makes get throw;
                                    // the catch below logs it and the method returns false.
                                    if (nestedItem.get(ICON).toString()
                                            .equalsIgnoreCase(currentIAPItem.getString(ICON))) {
                                        nestedItem.put(PURCHASED, true);

                                        getInstance().writeConfiguration(context, introObject);
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
            }

        }
        return updatedJSONConfig;
    }

    /**
     * Flattens the catalogue, each top-level row followed by its nested rows: rows A (nested a1,
     * a2) and B give [A, a1, a2, B]. The list holds the catalogue's own row objects.
     */
    public List<JSONObject> getProductIds(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {

        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        List<JSONObject> productIdList = new ArrayList<JSONObject>();

        JSONArray techniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        for (int x = 0; x < techniques.length(); x++) {
            JSONObject currentItem = techniques.getJSONObject(x);
            productIdList.add(currentItem);

            if (currentItem.has(NESTED_ROWS)) {
                JSONArray nestedRows = currentItem.getJSONArray(NESTED_ROWS);
                for (int nestedCounter = 0; nestedCounter < nestedRows.length(); nestedCounter++) {
                    JSONObject nestedItem = nestedRows.getJSONObject(nestedCounter);
                    productIdList.add(nestedItem);
                }
            }

        }

        return productIdList;
    }

    /**
     * Only top-level rows with a Purchased value of false are returned; rows without the key and
     * nested rows are left out.
     */
    public List<JSONObject> getModulesNotPurchased(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {

        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        List<JSONObject> productIdList = new ArrayList<JSONObject>();

        JSONArray techniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        for (int x = 0; x < techniques.length(); x++) {
            JSONObject currentItem = techniques.getJSONObject(x);
            if (currentItem.has(PURCHASED)) {
                if (currentItem.getBoolean(PURCHASED) == false) {
                    productIdList.add(currentItem);
                }
            }
        }

        return productIdList;
    }

    // Built on the first call and then kept in memory
    private List<JSONObject> mIAPModules;

    /**
     * The first call builds the list of top-level rows that have an Iap key.
     */
    public List<JSONObject> getIAPModules(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {
        // Later calls return the cached list and ignore both arguments, so a different catalogue
        // passed later is not used.
        if (mIAPModules != null) {
            return mIAPModules;
        }

        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }

        mIAPModules = new ArrayList<JSONObject>();

        JSONArray techniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        for (int x = 0; x < techniques.length(); x++) {
            JSONObject currentItem = techniques.getJSONObject(x);
            if (currentItem.has(IAP)) {
                mIAPModules.add(currentItem);
            }
        }
        return mIAPModules;
    }

    /**
     * The first top-level row that has a PurchasedAll key decides the answer; no such row, or any
     * failure, gives false.
     */
    public boolean hasPurchasedAll(Context context, JSONObject lIntroObject) {
        boolean isPurchasedAll = false;

        try {
            if (lIntroObject == null) {
                lIntroObject = getInstance().readConfiguration(context);
            }

            JSONArray techniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
            for (int x = 0; x < techniques.length(); x++) {
                JSONObject currentItem = techniques.getJSONObject(x);

                if (currentItem.has(PURCHASED_ALL)) {
                    isPurchasedAll = currentItem.getBoolean(PURCHASED_ALL);
                    break;
                }
            }
        } catch (Exception e) {
            // Failures are only logged here, so callers cannot tell a read error from a catalogue
            // with nothing purchased.
            Log.e("BJJRoadmap", e.toString());
        }

        return isPurchasedAll;
    }

    /**
     * Returns the first top-level row with a Video key. If none has one, the loop leaves the last
     * row in matchedObject; an empty Rows array gives null.
     */
    public JSONObject getFirstVideoTechnique(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {
        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        JSONArray lTechniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        JSONObject matchedObject = null;

        for (int x = 0; x < lTechniques.length(); x++) {
            matchedObject = lTechniques.getJSONObject(x);
            if (lTechniques.getJSONObject(x).has(VIDEO)) {
                matchedObject = lTechniques.getJSONObject(x);
                break;
            }
        }
        return matchedObject;
    }

    /**
     * Same search shape as getFirstVideoTechnique: the first row with PurchasedAll, otherwise the
     * last row, or null for empty Rows.
     */
    public JSONObject getPurchaseAllTechnique(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {
        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        JSONArray lTechniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        JSONObject matchedObject = null;

        for (int x = 0; x < lTechniques.length(); x++) {
            matchedObject = lTechniques.getJSONObject(x);
            if (lTechniques.getJSONObject(x).has(PURCHASED_ALL)) {
                matchedObject = lTechniques.getJSONObject(x);
                break;
            }
        }
        return matchedObject;
    }

    /**
     * Looks for the icon name, ignoring case, first on each top-level row and then on its nested
     * rows. A nested match returns its parent row. With no match at all the last top-level row is
     * returned, or null when Rows is empty.
     */
    public JSONObject getJSONObjectByIconName(Context context, JSONObject lIntroObject, String iconName)
            throws IOException, JSONException {

        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        JSONArray lTechniques = lIntroObject.getJSONArray(SECTIONS).getJSONObject(0).getJSONArray(ROWS);
        JSONObject matchedObject = null;
        for (int x = 0; x < lTechniques.length(); x++) {
            matchedObject = lTechniques.getJSONObject(x);
            if (matchedObject.has(ICON) && matchedObject.getString(ICON).equalsIgnoreCase(iconName)) {
                break;
            }

            if (matchedObject.has(NESTED_ROWS)) {
                JSONArray nestedRows = matchedObject.getJSONArray(NESTED_ROWS);
                for (int nestedCounter = 0; nestedCounter < nestedRows.length(); nestedCounter++) {
                    JSONObject nestedItem = nestedRows.getJSONObject(nestedCounter);

                    // A nested match returns the row that contains it
                    if (nestedItem.has(ICON) && nestedItem.getString(ICON).equalsIgnoreCase(iconName)) {
                        return matchedObject;
                    }
                }
            }
        }

        return matchedObject;
    }

    /**
     * Replaced with a new set on each call to getSetOfProductIdsForIAP.
     */
    private Set<String> productIdSet;

    /**
     * Collects the Icon strings of the cached in-app rows; the set drops repeated names, and a row
     * without an Icon makes getString throw.
     */
    public Set<String> getSetOfProductIdsForIAP(Context context, JSONObject lIntroObject) throws IOException,
            JSONException {

        if (lIntroObject == null) {
            lIntroObject = getInstance().readConfiguration(context);
        }
        productIdSet = new HashSet<String>();

        List<JSONObject> productJSONList = getIAPModules(context, lIntroObject);

        for (JSONObject currentItem : productJSONList) {
            productIdSet.add(currentItem.getString(ICON));
        }

        return productIdSet;
    }

    /**
     * Detects that every individual in-app row is purchased and then marks the purchase-all row,
     * and through it the whole catalogue, as purchased.
     */
    private boolean autoUpdatePurchasedAll(Context context, JSONObject lIntroObject)
            throws IOException, JSONException {
        boolean isPurchasedAll = true;
        List<JSONObject> productJSONList = getIAPModules(context, lIntroObject);

        JSONObject purchaseAllJSON = getPurchaseAllTechnique(context, lIntroObject);
        // Loop through all of the in-app products
        for (JSONObject currentItem : productJSONList) {

            // Each in-app row must carry Purchased, or getBoolean throws. The purchase-all row is
            // skipped by the PurchasedAll test, so only the individual items decide the answer.
            if (currentItem.getBoolean(PURCHASED) == false && currentItem.has(PURCHASED_ALL) == false) {
                isPurchasedAll = false;
                break;
            }
        }
        // updatePurchaseJSONAll receives null rather than lIntroObject, so it re-reads the stored
        // catalogue and rewrites the file.
        if (isPurchasedAll) {
            // Check to see whether the all product has been set to purchased
            if (purchaseAllJSON.getBoolean(PURCHASED) == false) {
                // Update it
                this.updatePurchaseJSONAll(context, null, purchaseAllJSON);
            }
        }

        return isPurchasedAll;
    }

    /**
     * Builds HTML with the title in bold, an optional small description and, for unpurchased rows
     * that are not nested, an unlock line. It then converts this with Html.fromHtml.
     */
    public static Spanned buildTechniqueSpanned(JSONObject technique) throws JSONException {

        String title = technique.getString(TITLE);
        StringBuffer properString = new StringBuffer();

        /* Format the string for gray text depending on whether or not the item is purchased */
        boolean hasGrayText = shouldGrayText(technique);
        if (hasGrayText) {
            properString.append("<font color=\"#B8B8B8\">");
            properString.append("<b>" + title + "</b>");
            properString.append("</font>");
        } else {
            properString.append("<b>" + title + "</b>");
        }


        // A second grey span wraps the description and the unlock line; it is closed at the end
        // only when it was opened, so the tags stay balanced.
        if (hasGrayText) {
            properString.append("<font color=\"#B8B8B8\">");
        }

        if (technique.has(DESCRIPTION)) {
            properString.append("<br />");
            properString.append("</br>" + "<small>" + technique.getString(DESCRIPTION) + "</small>");
        }

        // Rows with a Nested key never get the unlock line. Unpurchased rows get one of two texts,
        // chosen by whether the row has PurchasedAll.
        if (!technique.has(NESTED)) {
            if (technique.has(PURCHASED) && !technique.getBoolean(PURCHASED)) {
                if (technique.has(PURCHASED_ALL)) {
                    properString.append("<br /><small><small>Best value: $14.99.  Click here</small></small>");
                } else {
                    properString.append("<br /><small><small>Click here to unlock for only $3.99</small></small>");
                }
            }
        }

        if (hasGrayText) {
            properString.append("</font>");
        }
        return Html.fromHtml(properString.toString());
    }

    /**
     * Grey only when Purchased is present and false; rows without the key show normal text.
     */
    private static boolean shouldGrayText(JSONObject technique) throws JSONException {
        boolean shouldGrayText = false;
        if (technique.has(PURCHASED)) {
            shouldGrayText = technique.getBoolean(PURCHASED) == false;
        }
        return shouldGrayText;
    }

    /**
     * Fits the view's bitmap inside a square of the given size while keeping its aspect ratio,
     * then sizes the view to the result. The drawable must be a BitmapDrawable and the layout
     * params LinearLayout.LayoutParams, or the casts throw. The bound is applied directly as a
     * pixel size.
     */
    public void scaleImage(ImageView view, int boundBoxInDp) {
        // Get the ImageView and its bitmap
        Drawable drawing = view.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

        // Get current dimensions
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) boundBoxInDp) / width;
        float yScale = ((float) boundBoxInDp) / height;
        // The smaller factor wins so that both sides fit: a 200x100 bitmap with a bound of 50
        // gives xScale 0.25 and yScale 0.5, so it scales by 0.25 to 50x25.
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the
        // ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
        // The size is read back from the scaled bitmap, whose sides may differ from the exact
        // product by rounding.
        width = scaledBitmap.getWidth(); // re-use
        height = scaledBitmap.getHeight(); // re-use
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        // Now change ImageView's dimensions to match the scaled image
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
                .getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);

    }

    public static final String BASE_64_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * @return True if that Build is a generic Amazon build.
     */
    public static boolean isAmazonDevice() {
        // Matches manufacturer strings that contain one of two spellings, differing only in the
        // case of the first letter.
        return (Build.MANUFACTURER.contains("Amazon") || Build.MANUFACTURER.contains("amazon"));
    }

    /**
     * Needs the manufacturer check plus a model that equals one exact name, ignoring case, or
     * starts with a two-letter prefix.
     */
    public static boolean isKindleDevice() {
        return isAmazonDevice()
                && (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * Assigned by the constructor from ExpansionFileActivity when the singleton is first created.
     */
    public static String PACKAGE_NAME;

    /**
     * Reads the iapApp flag from app_config.json, copying the bundled file first if needed; false
     * when the key is absent.
     */
    public boolean hasIAP(Context context) throws IOException, JSONException {
        boolean hasIAP = false;

        JSONObject appConfig = readAppConfig(context);
        if (appConfig.has(IAP_APP)) {
            hasIAP = appConfig.getBoolean(IAP_APP);
        }
        return hasIAP;
    }

    /**
     * Picks the platform label from the manufacturer check alone, not from the stricter model
     * check.
     */
    public static String androidOrKindle() {
        return isAmazonDevice() ? "Kindle" : "Android";
    }

    /**
     * Reads the name from manifest meta-data once and keeps it in the static field for later
     * calls.
     */
    public String getFreeBookAppName(Context context) {
        if (FREE_BOOK_APP_NAME_STRING == null) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString(), ex);
            }

            // A missing key yields the given default, which is cached like any other value, so the
            // manifest is not consulted again.
            FREE_BOOK_APP_NAME_STRING = appInfo.metaData.getString("free_book_app_name", "");
        }
        return FREE_BOOK_APP_NAME_STRING;
    }


    public static final String  IAP_APP = "iapApp";

    public static final String FREE_BOOK_APP_NAME = "FreeBookAppName";

    /**
     * True for a network that is connected or still connecting; false when there is no active
     * network.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
