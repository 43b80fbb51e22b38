package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and manages the list of Banners available. Banners are downloaded and
 * saved in a JSON file locally. This class maintains state of the current
 * banner list and provides a filtering mechanism and a randomizer.
 */
public abstract class BaseBannerStore {

    /**
     * Compared against lastLoadTime to detect that the banners must be
     * reloaded.
     */
    static long loadedAt          = 0L;
    /**
     * Action value that reportAdEvent reports as a click.
     */
    static int  clickAction       = 1;
    private int bannerWidth       = 3000;
    private int bannerHeight      = 3000;
    /**
     * True when no JSON was passed in, so banners are read from the cached
     * file, reloaded when loadedAt changes and updated in the background.
     */
    private boolean readFromFile;
    private int     stale         = 0;

    private int     bannerId      = 1;
    private int     weight        = 2;
    private int     version;
    /**
     * Value of loadedAt the last time contents were loaded into banners.
     */
    private long    lastLoadTime;

    /**
     * Shared by all instances and set by parseBanners.
     */
    private static String                     baseUrl;

    private WeakReference<Thread>             updateThread;

    /**
     * Array of banners.
     */
    private ArrayList<AdEntry>                banners        = new ArrayList<AdEntry>();

    /**
     * Keep track of how many times nothing good was returned.
     */
    private int                               repeatCount    = 0;
    /**
     * Maximum number of times Ad_controller will try to pick a good banner.
     * Otherwise use default.
     */
    private int                               maxRetries     = 3;
    /**
     * Maximum number of times Ad_controller will try to pick a good banner If
     * it picks a bad one repeatedly.
     */
    private int                               maxRepeats     = 2;
    /**
     * List of weighted indexes referencing banners, for random selection.
     */
    private ArrayList<Integer>                rotationIndexes;
    /**
     * List of indexes to banners after filtering out only the banners matching
     * filterTag.
     */
    private ArrayList<Integer>                filteredIndexes = new ArrayList<Integer>();
    /**
     * List of weighted indexes to default list of banners.
     */
    private ArrayList<Integer>                defaultRotation;
    /**
     * Fallback banners used as a last resort if no real banners are loaded.
     */
    private ArrayList<AdEntry>                defaultBanners;
    /**
     * Last category tag used.
     */

    private String                            filterTag;

    /**
     * Directory to store banners.
     */
    /* package */File                        bannerDir;
    /**
     * Directory to store downloaded images and files associated with banners.
     */
    /* package */File                        imageDir;
    /**
     * JSON File for caching banner JSON.
     */
    private File                              bannerFile;
    /**
     * Flag indicating we're working from a default list of banners.
     */
    private boolean                           usingDefaults;
    /**
     * Application context
     */
    protected Context                         context;

    /**
     * Create a new instance of the banner store.
     * 
     * @param context
     *            to access application directory.
     * @param forceUpdate
     *            always redownload content.
     * @param jsonData
     *            banner JSON, or null to read the cached file.
     */
    protected BaseBannerStore(Context context, boolean forceUpdate, String jsonData) {
        // Only the application context is kept, so the store does not hold an Activity.
        Context appContext = this.context = context.getApplicationContext();
        this.bannerDir = bannerDirectory(context);
        this.imageDir = new File(this.bannerDir, "images");
        // Migration runs only on first use, when the versioned directory is missing. mkdirs on
        // imageDir also creates bannerDir. Anything not moved out of the old cache is deleted with
        // cacheRoot.
        if (!bannerDir.isDirectory()) {
            this.imageDir.mkdirs();

            AdShareUtils.deleteRecursively(new File(appContext.getFilesDir().getAbsolutePath() + "/adclient/banners"));

            File cacheRoot = new File(appContext.getCacheDir().getAbsolutePath() + "/adclient/banners/");

            // move banners from the old cache location
            File cacheDir = new File(cacheRoot, "v3000");
            File images = new File(cacheDir, "images");
            if (cacheDir.isDirectory()) {

                File oldFile = new File(cacheDir, "banners.json");
                if (oldFile.exists()) {
                    // renameTo results are ignored. A failed move is lost when cacheRoot is
                    // deleted below.
                    oldFile.renameTo(new File(this.bannerDir, "banners.json"));
                }
                String[] imagePaths = images.list();
                if (imagePaths != null) {
                    for (int i = 0; i < imagePaths.length; i++) {
                        File oldImage = new File(images, imagePaths[i]);
                        oldImage.renameTo(new File(this.imageDir, imagePaths[i]));
                    }
                }
            }
            AdShareUtils.deleteRecursively(cacheRoot);
        }
        // Runs last because it needs bannerDir and imageDir.
        loadBanners(jsonData, forceUpdate);
    }

    private static File bannerDirectory(Context context) {
        return new File(context.getFilesDir().getAbsolutePath() + "/cache/adclient/banners/v3000");
    }

    protected long getLastUpdateTime() {
        return 0L;
    }

    private Thread getActiveUpdateThread() {
        if (updateThread == null) {
            return null;
        }
        Thread t = updateThread.get();
        // A cleared reference or a finished thread both count as no update running.
        if (t == null || !t.isAlive()) {
            return null;
        }
        return t;
    }

    /**
     * Loads banners from a JSON file, creates the list of default banners, and
     * starts an update thread when needed.
     * 
     * @param jsonData
     *            banner JSON, or null to read the cached file.
     * @param forceUpdate
     *            always redownload content.
     */
    /* package */final void loadBanners(String jsonData, boolean forceUpdate) {
        try {
            // All derived state is reset. rotationIndexes is null so the next pick rebuilds it
            // from the new list.
            banners = new ArrayList<AdEntry>();
            rotationIndexes = null;
            filteredIndexes = new ArrayList<Integer>();
            usingDefaults = false;
            readFromFile = jsonData == null;

            // Recorded before reading, so rebuildIndexes reloads only after loadedAt advances past
            // this value.
            this.lastLoadTime = loadedAt;
            this.bannerFile = new File(bannerDir, "banners.json");
            defaultBanners = createDefaultBanners();

            if (readFromFile && bannerFile.exists()) {
                Logger.info("Ad_Controller", "Reading JSON from file.");
                jsonData = readFile(bannerFile);
            }
            AdClientSettings settings = AdClientSettings.getInstance();
            // Second source: a local file path from the settings, used only when nothing was read
            // yet.
            if (jsonData == null && settings.getSettings(true).getValue("JSON_ADDRESS") != null) {
                String uri = (String) settings.getSettings(true).getValue("JSON_ADDRESS");

                File f = new File(uri);
                if (f.exists()) {
                    jsonData = readFile(f);
                }
            }
            // Only missing JSON gives defaults. A parsed but empty list stays empty, and getBanner
            // then falls back to defaults itself.
            if (jsonData == null) {
                banners.addAll(defaultBanners);
                usingDefaults = true;
            } else {
                banners = parseBanners(jsonData);
                Logger.debug("Ad_Controller", "Setting ad array to contents of JSON, size = "
                                                                     + (banners == null ? -1 : banners.size()));
            }
            // 43200000 ms is 12 hours. The base getLastUpdateTime returns 0, so for file-based
            // loads the age check always passes and a download starts unless one is already
            // running. Loads from a passed-in JSON string never start one.
            if (readFromFile
                && (jsonData == null || forceUpdate || getLastUpdateTime() + 43200000L < System.currentTimeMillis())) {

                // At most one update thread at a time. The weak reference lets a finished thread
                // be collected.
                if (getActiveUpdateThread() == null) {
                    int source = getUpdateSource();

                    // The stored time is used only in the log line. It defaults to 1 ms after the
                    // epoch if none was stored.
                    Date lastBannerUpdate = new Date(settings.context.getSharedPreferences("adclient",
                                                                                           Context.MODE_PRIVATE).getLong("LAST_TIME_BANNER_UPDATE",
                                                                                                                         1));
                    StringBuilder sb = new StringBuilder("Running ad update from ");
                    sb.append(source).append(", forceUpdate = ").append(forceUpdate).append("\n\tLast banner update: ");
                    sb.append(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss SS", Locale.US).format(lastBannerUpdate));
                    Logger.debug("Ad_Controller", sb.toString());
                    BannerDownloader downloader = new BannerDownloader();
                    Thread t = new Thread(new UpdateAdsTask(downloader, context.getApplicationContext(), null, null));
                    t.start();
                    updateThread = new WeakReference<Thread>(t);
                } else {
                    Logger.debug("Ad_Controller", "Thread update is already running");
                }
            }
        } catch (Exception e) {
            /* couldn't parse, banner list can be empty */
            Logger.error("Ad_Controller", "Setting ad array to null, error: " + e.toString());
            banners = new ArrayList<AdEntry>();
        }
    }

    static String readSavedETag(Context context) {
        File bannerDir = bannerDirectory(context);
        String eTag = null;
        final File bannersFile = new File(bannerDir, "banners.json");
        if (bannerDir.isDirectory() && bannersFile.exists()) {
            byte[] bytes = new byte[256];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(bannersFile);
                // Only the first 256 bytes are read. The ETag header must appear there as ETAG:
                // "value", matched case-insensitively up to the first quote followed by a comma.
                fis.read(bytes);
                eTag = new String(bytes);
            } catch (IOException e) {
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (!TextUtils.isEmpty(eTag)) {
                Pattern eTagPattern = Pattern.compile("ETAG: \"(.+?)\",", Pattern.CASE_INSENSITIVE);
                Matcher m = eTagPattern.matcher(eTag);
                if (m.find()) {
                    return m.group(1);
                }
            }
            return null;
        }
        Logger.info("Ad_Controller", "No saved JSON file. Returning null for eTag");
        return null;
    }

    int getUpdateSource() {
        return 0;
    }

    /**
     * Returns a list of hard coded {@link AdEntry}s used if there is an error
     * parsing the JSON file or we are unable to download it.
     * 
     * @return an ArrayList of {@link AdEntry}s
     */
    protected ArrayList<AdEntry> createDefaultBanners() {
        return new ArrayList<AdEntry>();
    }

    /**
     * Read a file to a string.
     * 
     * @param f
     *            File containing the banner JSON.
     * @return String contents of the file.
     */
    private static String readFile(File f) {
        String result = null;
        // Sized from the file length. Returns null on IOException, which callers treat as no JSON.
        byte[] bytes = new byte[(int) f.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            fis.read(bytes);
            result = new String(bytes);
        } catch (IOException e) {
        } finally {
            // A failed close, or a stream that never opened, is ignored.
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Parse banner JSON. If there is an error parsing or the version does not
     * match, an empty list is returned.
     * 
     * @param jsonString
     *            String from file or network.
     * @return parsed {@link AdEntry} ArrayList
     */
    protected final ArrayList<AdEntry> parseBanners(String jsonString) {
        ArrayList<AdEntry> temp = new ArrayList<AdEntry>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject = jsonObject.getJSONObject("DATA");
            this.version = jsonObject.getInt("VERSION");
            // Only VERSION 3000 is accepted. Any other value returns an empty list, though
            // this.version still records it.
            if (version < 3000) {
                return temp;
            }
            if (version > 3000) {
                return temp;
            }
            // baseUrl is static, so the last parsed JSON sets it for every instance. A missing key
            // gives "", which makes getBaseUrl fall back to the server URL.
            baseUrl = jsonObject.optString("BASE_URL").trim();
            temp = parseBannerList(jsonObject);
            // Capacity is four slots per banner, e.g. 5 banners give 20. The list stays empty, so
            // the first pick calls refreshIndexes.
            rotationIndexes = new ArrayList<Integer>(temp.size() << 2);
        } catch (JSONException e) {
            temp = new ArrayList<AdEntry>();
            rotationIndexes = new ArrayList<Integer>();
            Logger.error("Ad_Controller", "Setting ad array to empty, error: " + e.toString());
        }
        return temp;
    }

    protected ArrayList<AdEntry> parseBannerList(JSONObject data) throws JSONException {
        return null;
    }

    /**
     * Gets an {@link AdEntry} that is to be displayed in the web view or small
     * banner spot. If catName is empty or no banners are loaded, a random
     * banner is picked from the default list of hard coded ads.
     * 
     * @param catName
     *            A String category descriptor.
     * @param isBanner
     *            selects which pair of text fields of the banner is used.
     * @param isWebView
     *            selects which field of that pair is used.
     * @param bannerId
     *            an ID number to select a specific {@link AdEntry} from the
     *            loaded JSON. If this is 0 or greater, it is tried before a
     *            random banner.
     * @param idFilter
     *            a List of ad IDs that are to be excluded from this request.
     * @return an {@link AdEntry} that can be displayed.
     */
    public AdEntry getBanner(Context context, String catName, boolean isBanner, boolean isWebView, int bannerId, ArrayList<Integer> idFilter) {
        int index = -1;
        AdEntry banner = null;
        File imgFile = null;
        String fileName = null;
        String cacheKey;
        int retries;

        // With no category or nothing loaded, a default banner is chosen up front. The loop then
        // skips the random pick, and index stays -1.
        if (TextUtils.isEmpty(catName) || imageDir == null || banners == null || banners.isEmpty()) {
            // catName is not specified or we have no banners
            // so use a randomly picked default banner
            if (defaultBanners != null && defaultBanners.size() > 0) {
                banner = defaultBanners.get(pickRandomIndex(null, true, idFilter));
            }
        }

        cacheKey = ("R_" + catName);

        retries = 3;

        while (true) {
            if (retries > 0) {
                if (banner == null) {
                    if (bannerId >= 0) { // a specific banner was requested
                        index = indexOfBannerId(bannerId);
                        // Cleared so that retries fall back to random picks.
                        bannerId = -1; // only look it up once
                    }
                    // Filtering uses filterTag, the category of the last filterBanners call, not
                    // catName. While filterTag is null, the whole weighted rotation is used.
                    if (index < 0) {
                        index = pickRandomIndex(filterTag, false, idFilter);
                    }

                    if (index < 0) {
                        if (defaultBanners != null && defaultBanners.size() > 0) {
                            banner = defaultBanners.get(pickRandomIndex(null, true, idFilter));
                        }
                    } else if (banners != null && !banners.isEmpty()) {
                        banner = banners.get(index);

                    }
                }
                if (banner == null) {
                    return null;
                }
                // Field choice: isBanner gives description (web view) or imageUrl; otherwise
                // subtitle (web view) or title. A filled, non-stale field is returned as is.
                if (!TextUtils.isEmpty(isBanner ? (isWebView ? banner.description : banner.imageUrl) : (isWebView ? banner.subtitle : banner.title))
                    && !banner.stale) {
                    // the text is already loaded and usable
                    return banner;
                }
                // The returned value is used as the key into banner.images. The base loadContent
                // returns null.
                cacheKey = loadContent(catName, banner);

                try {
                    if (banner.images != null && banner.images.has(cacheKey)) {
                        fileName = banner.images.getString(cacheKey);
                        imgFile = new File(imageDir, fileName);
                        if (!imgFile.exists()) {
                            imgFile = null;
                            Logger.info("Ad_Controller", "Image " + fileName + " was not saved for this ad.");
                        }

                    } else {
                        String text = banner.buildHtml(this.context, this, index, cacheKey, idFilter);
                        // check for null first
                        if (text == null || text.isEmpty()) {
                            // The banner is not re-picked. The loop retries with the same banner,
                            // and once retries reach 0 it goes on to the byte stage below.
                            retries--;
                            continue;
                        }
                    }
                } catch (NullPointerException e) {

                } catch (JSONException je) {
                    retries--;
                    continue;
                } catch (IndexOutOfBoundsException ie) {
                    // not much to do but continue on
                    Logger.error("Ad_Controller", ie.getMessage());
                }
            }
            byte[] fileBytes = null, bannerBytes = null;;
            InputStream stream = null;
            if (imgFile != null) {
                fileBytes = new byte[(int) imgFile.length()];
            } else {
                if (fileName == null && banner.images != null && banner.images.has(cacheKey)) {
                    try {
                        fileName = banner.images.getString(cacheKey);
                    } catch (JSONException e) {

                    }
                }
                // The file name needs a dot after its first character. The raw resource name is
                // the part before the first dot, e.g. "promo.v2.png" looks up raw "promo".
                if (fileName != null && fileName.indexOf(".") > 0) {
                    // fall back to a raw resource with the same base name
                    int rID = 0;
                    String shortName = fileName.substring(0, fileName.indexOf("."));
                    Resources r = this.context.getResources();
                    rID = r.getIdentifier(shortName, "raw", this.context.getPackageName());
                    // getIdentifier returns 0 when no such resource exists.
                    if (rID > 0) {
                        stream = this.context.getResources().openRawResource(rID);
                        try {
                            fileBytes = new byte[stream.available()];
                        } catch (IOException e) {

                        }
                    }

                }
            }
            if (fileBytes != null) {
                try {
                    if (imgFile != null) {
                        stream = new FileInputStream(imgFile);
                    }
                    stream.read(fileBytes);
                    bannerBytes = fileBytes;
                } catch (IOException e) {
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }

            String mimeType = null;
            if (imgFile != null) {
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(imgFile.getPath());
                if (fileExt != null) {
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    mimeType = myMime.getMimeTypeFromExtension(fileExt);
                }

            } else {
                // Raw resources have no extension lookup, so their bytes are always Base64-encoded
                // as an image, with the bare "image/" type.
                mimeType = "image/";
            }
            String bannerString;
            if (bannerBytes == null) {
                bannerString = null;
            } else if (TextUtils.isEmpty(mimeType)) {
                /* don't bother */
                bannerString = null;
            } else if (mimeType.startsWith("text/")) {
                bannerString = new String(bannerBytes);
                // Every "<body" occurrence gets the index, e.g. index 4 gives <body id="4".
                // Default banners get id "-1".
                bannerString = bannerString.replace("<body", "<body id=\"" + index + "\"");
            } else if (mimeType.startsWith("image/")) {
                // NO_WRAP keeps the encoding on one line for embedding in a tag.
                String encodedImage = Base64.encodeToString(bannerBytes, Base64.NO_WRAP);
                bannerString = buildImageTag(index, banner.link, mimeType, encodedImage);
            } else {
                bannerString = null;
            }
            if (TextUtils.isEmpty(bannerString)) {
                if (isBanner) {
                    if (isWebView) {
                        bannerString = banner.description;
                    } else {
                        bannerString = banner.imageUrl;
                    }
                } else if (isWebView) {
                    bannerString = banner.subtitle;
                } else {
                    bannerString = banner.title;
                }
                // Server HTML is used only for loaded banners. Marking it stale makes the next
                // call try the cache again instead of returning this text.
                if (TextUtils.isEmpty(bannerString) && index >= 0) {
                    // the banner caching failed, so use the server content
                    bannerString = banner.buildHtml(context, this, index, catName, null);
                    banner.stale = true;
                }
            } else {
                banner.stale = false;
            }
            if (TextUtils.isEmpty(bannerString)) {
                return null;
            }

            // The result is stored in the field tested above, so the next call with the same flags
            // returns it directly.
            if (isBanner) {
                if (isWebView) {
                    banner.description = bannerString;
                } else {
                    banner.imageUrl = bannerString;
                }
            } else {
                if (isWebView) {
                    banner.subtitle = bannerString;
                } else {
                    banner.title = bannerString;
                }
            }
            return banner;
        }
    }

    /**
     * Synonym for <code>rebuildIndexes(false)</code>.
     */
    private void refreshIndexes() {
        rebuildIndexes(false);
    }

    /**
     * Populates the rotationIndexes or defaultRotation ArrayList according to
     * the weights, starting from an empty list.
     * 
     * @param isDefaultsOnly
     *            true when only rebuilding the list of defaultRotation (after
     *            they've all been picked).
     */
    private void rebuildIndexes(boolean isDefaultsOnly) {
        if (!isDefaultsOnly) {
            // Only file-based stores reload. A store built from a JSON string keeps its banners.
            if (readFromFile && lastLoadTime < loadedAt) {
                // newer banners are available, reload them
                loadBanners(null, false);
            }
            int maxVal = banners.size();

            if (rotationIndexes == null) {
                rotationIndexes = new ArrayList<Integer>(maxVal << 2);
            } else {
                rotationIndexes.clear();
            }

            // Each index is repeated displayWeight times. For example, weights 2 and 1 give [0, 0,
            // 1]. A weight of 0 or less means the banner is never picked.
            for (int i = 0; i < maxVal; i++) {
                for (int j = 0; j < banners.get(i).displayWeight; j++) {
                    rotationIndexes.add(Integer.valueOf(i));
                }
            }
        } else {
            if (defaultRotation == null) {
                defaultRotation = new ArrayList<Integer>();
            } else {
                defaultRotation.clear();
            }

            if (defaultBanners == null) {
                defaultBanners = new ArrayList<AdEntry>();
            }

            for (int i = 0; i < defaultBanners.size(); i++) {
                for (int j = 0; j < defaultBanners.get(i).displayWeight; j++) {
                    defaultRotation.add(Integer.valueOf(i));
                }
            }

        }
    }

    int indexOfBannerId(int bannerId) {
        // Matches on smartListListingId and returns the first match, or -1.
        for (int i = 0; banners != null && i < banners.size(); i++) {
            if (banners.get(i).smartListListingId == bannerId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects a random index from the banners ArrayList.
     * 
     * @param catName
     *            category to filter by, or null to use all loaded ads.
     * @param useDefaults
     *            use the list of default ads instead of the loaded ones.
     * @param idFilter
     *            Ad IDs to be excluded from pick.
     * @return int index of chosen banner, or -1 if none applicable.
     */
    final int pickRandomIndex(String catName, boolean useDefaults, ArrayList<Integer> idFilter) {
        int index;
        int count = 0;
        Random randomGen = new Random();
        // get indexes of bannerIds to filter out
        ArrayList<Integer> filterIndex = new ArrayList<Integer>();
        // Ids map to positions in banners. Unknown ids become -1.
        if (idFilter != null) {
            for (Integer bannerId : idFilter) {
                filterIndex.add(indexOfBannerId(bannerId));
            }
        }

        while (true) {
            if (!useDefaults) {
                if (catName == null) {
                    // no category name has been specified.
                    if (rotationIndexes == null) {
                        Logger.error("Ad_Controller", "Ad List is null.");
                        rotationIndexes = new ArrayList<Integer>();
                    }
                    if (rotationIndexes.isEmpty()) {
                        refreshIndexes();
                    }
                    if (rotationIndexes.size() > 0) {
                        // Picks remove their entry. A full round gives each banner exactly its
                        // weight before the list is refilled.
                        index = rotationIndexes.remove(randomGen.nextInt(rotationIndexes.size()));
                    } else {
                        index = -1;
                    }

                    // check if we got an excluded banner
                    if (filterIndex.contains(index)) {
                        // put it back and try another index
                        rotationIndexes.add(index);
                        // An excluded draw is put back, so draws are with replacement here. count
                        // 0, 1 and 2 continue, giving four draws in all before giving up.
                        if (count++ < maxRetries) {
                            continue;
                        }
                        // too many misses in a row: drop a random entry
                        if (repeatCount++ >= maxRepeats) {
                            rotationIndexes.remove(randomGen.nextInt(rotationIndexes.size()));
                        }
                        index = -1;

                    } else {
                        // set counter back to 0
                        // for next time
                        repeatCount = 0;
                    }
                } else if (!filteredIndexes.isEmpty() || filterBanners(catName)) {
                    index = filteredIndexes.remove(randomGen.nextInt(filteredIndexes.size()));

                    // check if we got an excluded banner
                    if (filterIndex.contains(index)) {
                        // put it back and try another index
                        filteredIndexes.add(index);
                        if (count++ < maxRetries) {
                            continue;
                        }
                        // too many misses in a row: drop a random entry
                        if (repeatCount++ >= maxRepeats) {
                            filteredIndexes.remove(randomGen.nextInt(filteredIndexes.size()));
                        }
                        index = -1;

                    } else {
                        // set counter back to 0
                        // for next time
                        repeatCount = 0;
                    }
                } else {
                    Logger.info("Ad_Controller", "Filtered list is empty, use default instead.");
                    index = -1;
                }
            } else {
                if (defaultRotation == null) {
                    defaultRotation = new ArrayList<Integer>();
                }
                if (defaultRotation.isEmpty()) {
                    // all default entries have been picked
                    // so prepare for another round
                    rebuildIndexes(true);
                }
                if (defaultRotation.size() > 0) {
                    index = defaultRotation.remove(randomGen.nextInt(defaultRotation.size()));
                } else {
                    index = -1;
                }
                if (filterIndex.contains(index) && count++ < maxRetries) {
                    // try again...
                    continue;
                }
            }
            break;
        }
        return index;
    }

    /**
     * Returns the number of loaded {@link AdEntry}s that can be chosen from.
     * 
     * @return banners.size().
     */
    public int getBannerCount() {
        if (banners == null) {
            return 0;
        }
        return banners.size();
    }

    public AdEntry getBannerAt(int i) {
        // i must not be negative; only the upper bound is checked.
        if (banners != null && i < banners.size()) {
            return banners.get(i);
        }
        return null;
    }

    public AdEntry getDefaultBanner(int i) {
        if (defaultBanners != null && i < defaultBanners.size()) {
            return defaultBanners.get(i);
        }
        return null;
    }

    /**
     * Prepares the list by filtering out the banners that are not matched with
     * the category chosen by the user.
     * 
     * @param catName
     *            category to filter by
     * @return true for success, false if no banners exist for that category.
     */
    private boolean filterBanners(String catName) {
        if (!banners.isEmpty()) {
        }
        // An empty list is reloaded from the cached file, even if the store was built from a JSON
        // string.
        if (banners.isEmpty()) {
            loadBanners(null, false);
        }
        filteredIndexes.clear();
        filterTag = catName;
        for (int i = 0; i < banners.size(); i++) {
            boolean goodBanner = false;
            AdEntry b = banners.get(i);
            if (b != null && b.categories != null) {
                for (int j = 0; j < b.categories.length() && !goodBanner; j++) {
                    // Case-insensitive. One matching category is enough.
                    if (catName.equalsIgnoreCase(b.categories.optString(j))) {
                        goodBanner = true;
                    }
                }
            }
            if (goodBanner) {
                for (int j = 0; j < b.displayWeight; j++) {
                    filteredIndexes.add(Integer.valueOf(i));
                }
            }
        }
        if (filteredIndexes.size() <= 0) {
            Logger.info("Ad_Controller", "No banners for " + catName);
            return false;
        }
        return true;
    }

    static String getBaseUrl() {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = AdClientSettings.getServerUrl() + "/banners/files/";
        } else {
            // The slash is appended once, since the result is stored back into baseUrl.
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
        }
        return baseUrl;
    }

    protected String loadContent(String catName, AdEntry b) {
        return null;
    }

    protected String buildImageTag(int index, String link, String mime, String base64) {
        return null;
    }

    /* package */final ArrayList<String> getCachedImages(boolean modified, boolean missing, ArrayList<String> categories) {
        ArrayList<String> fileNames = new ArrayList<String>();
        if (banners == null || banners.size() == 0) {
            return fileNames;
        }
        // The scan runs over a copy, so changes to banners during it do not affect the result.
        ArrayList<AdEntry> currentBanners = new ArrayList<AdEntry>(banners);

        for (int i = 0; i < currentBanners.size(); i++) {

            AdEntry banner = currentBanners.get(i);

            // null categories select every banner, and "All" does too. Otherwise any exact match
            // of one banner category is enough.
            boolean all = categories != null && categories.contains("All");
            ArrayList<String> keys = parseImageNames(banner.images);
            for (int j = 0; categories != null && !all && banner.categories != null && j < banner.categories.length(); j++) {
                try {
                    if (categories.contains(banner.categories.get(j))) {
                        all = true;
                        break;
                    }
                } catch (JSONException e) {
                }
            }
            if (all || categories == null) {

                try {
                    for (String key : keys) {
                        String filename = banner.images.optString(key);
                        if (TextUtils.isEmpty(filename)) {
                            continue;
                        }
                        File file = new File(imageDir, filename);
                        // A zero-length file counts as missing. A name shared by several banners
                        // is listed once per banner.
                        boolean exists = file.exists() && file.length() > 0;
                        if (exists && modified || !exists && missing) {
                            fileNames.add(filename);
                        }
                    }
                } catch (NullPointerException e) {
                    // do nothing
                }
            }
        }
        return fileNames;
    }

    protected ArrayList<String> parseImageNames(JSONObject images) {
        return null;
    }

    static void reportAdEvent(final AdEntry banner, final int mClickAction) {
        if (banner == null) {
            return;

        }
        final AdClientSettings settings = AdClientSettings.getInstance();
        Uri.Builder tempBuilder = new Uri.Builder();
        tempBuilder.appendQueryParameter("deviceUuid", settings.getDeviceUuid());
        tempBuilder.appendQueryParameter("adID", Integer.toString(banner.id));
        // clickDate is in seconds.
        tempBuilder.appendQueryParameter("clickDate", Long.toString(System.currentTimeMillis() / 1000));
        tempBuilder.appendQueryParameter("os", settings.isBlackBerry ? "android-bb"
                                                                    : (settings.isKindle ? "android-kindle" : "android"));
        tempBuilder.appendQueryParameter("osVersion", Integer.toString(Build.VERSION.SDK_INT));
        tempBuilder.appendQueryParameter("appName", settings.appName);
        tempBuilder.appendQueryParameter("appVersion", Integer.toString(settings.appVersion));
        tempBuilder.appendQueryParameter("adclientVersion", Integer.toString(AdClientSettings.getAdClientVersion()));
        tempBuilder.appendQueryParameter("languageCode", Locale.getDefault().getLanguage());
        // "click" only when the action equals clickAction; any other value reports a view.
        tempBuilder.appendQueryParameter("action", (mClickAction == clickAction ? "click" : "view"));
        tempBuilder.appendQueryParameter("adType", banner.type);
        String reportString = tempBuilder.build().getEncodedQuery();
        settings.report(1, reportString);
    }

    /**
     * This closes the caller's stream. Each line gets "\n", so "a\r\nb" becomes "a\nb\n".
     */
    protected static String readStream(InputStream stream) {
        BufferedReader r = new BufferedReader(new InputStreamReader(stream));
        StringBuilder total = new StringBuilder();
        try {
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        return total.toString();
    }
}
