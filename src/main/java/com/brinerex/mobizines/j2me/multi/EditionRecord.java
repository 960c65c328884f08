/*
 * Parses one edition's binary descriptor into names, six base colours, optional text, background
 * and accent colours, and per-group name, tab, link-bar and scroll-hint colour arrays, then serves
 * banner, splash and header images on demand. Raw banner and splash bytes are decoded on first
 * request and the raw copy is then dropped. Header images are read from the record store under
 * keys built from the app id, through a static cache that startPreload fills on a low-priority
 * thread, which also settles the hasHeader flag. Because that cache is static, every instance
 * shares it and it holds the images of whichever record preloaded last.
 */
package com.brinerex.mobizines.j2me.multi;

import com.brinerex.mobizines.j2me.AppSettings;
import com.brinerex.mobizines.j2me.display.Ui;
import com.brinerex.mobizines.j2me.utils.DataUtils;
import com.brinerex.mobizines.j2me.utils.StoreHelper;

import javax.microedition.lcdui.Image;

public final class EditionRecord {
    /**
     * Starts empty so the record-store keys built from it work even for a record made with the
     * no-argument constructor.
     */
    private String appId = "";
    /**
     * Filled lazily by getShortName and never reset, so later changes to fullName would not reach
     * it.
     */
    private String shortName;
    private String fullName = "";
    private String version = "";
    private String[] groupNames;
    private int[] tabColors;
    private int[] linkBarColors;
    private int[] scrollHintColors;
    private int headerFlags = 0;
    private int firstColor = 0;
    private int secondColor = 0;
    private int thirdColor = 0;
    private int fourthColor = 0;
    private int fifthColor = 0;
    private int sixthColor = 0;
    private int textColor = 0;
    private int backgroundColor = 0xFFFFFF;
    private int entryCount = 0;
    private Image decodedBanner;
    /**
     * Kept raw until getDecodedBanner decodes it, then set to null to free the memory.
     */
    private byte[] bannerBytes;
    private Image bannerImage;
    private byte[] splashBytes;
    private Image splashImage;
    private int accentColor = 0xFFFFFF;
    private int accentAlpha = 0;
    private int headerCheckState = 0; // 0=unchecked, 1=absent, 2=present
    /**
     * Slot i holds header image i, or null where preloading found nothing or has not got there
     * yet.
     */
    private static Image[] headerImages;

    /**
     * Leaves empty strings, zero colours, a white background and accent, and null arrays, so the
     * array getters return null for a record built this way.
     */
    public EditionRecord() {
    }

    public EditionRecord(byte[] buffer) throws Exception {
        this(buffer, 0);
    }

    /**
     * Fields are read strictly in order. Strings carry a one-byte signed length, colours are
     * 4-byte ints and blobs carry an unsigned 2-byte length. For example, an unversioned buffer
     * starting 03 'A' 'B' 'C' 02 gives appId "ABC" and entryCount 2 before the full-name length
     * byte is read. Length bytes of 0x80 or more read as negative values.
     */
    private EditionRecord(byte[] buffer, int idx) throws Exception {
        int pos = idx;
        boolean versioned = false;
        int formatVersion = 0;

        // optional 'V' marker followed by a format version byte
        if ('V' == (char) buffer[pos]) {
            // formatVersion only gates the accent pair at the end, while headerFlags and the text
            // and background colours depend on the marker alone.
            formatVersion = buffer[pos + 1];
            pos += 2;
            versioned = true;
        }
        if (versioned) {
            // Only versioned buffers carry header flags. Unversioned ones go straight to the app
            // id length.
            this.headerFlags = DataUtils.readUnsignedShort(buffer, pos);
            pos += 2;
        } else {
            this.headerFlags = 0;
        }

        // The app id is decoded with the platform default charset, unlike the other strings, which
        // are decoded as CP1252.
        int len = buffer[pos++];
        this.appId = new String(buffer, pos, len);
        pos += len;
        // One signed byte sizes all four per-group arrays that the loop near the end fills.
        this.entryCount = buffer[pos++];
        this.tabColors = new int[this.entryCount];
        this.linkBarColors = new int[this.entryCount];
        this.scrollHintColors = new int[this.entryCount];
        this.groupNames = new String[this.entryCount];

        len = buffer[pos++];
        this.fullName = DataUtils.decodeCp1252(buffer, pos, len);
        pos += len;

        len = buffer[pos++];
        this.version = DataUtils.decodeCp1252(buffer, pos, len);
        pos += len;

        this.firstColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;
        this.secondColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;
        this.thirdColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;
        this.fourthColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;
        this.fifthColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;
        this.sixthColor = DataUtils.readInt(buffer, pos, 4);
        pos += 4;

        // Unversioned records keep textColor 0 and the white default background.
        if (versioned) {
            this.textColor = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
            this.backgroundColor = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
        }

        // A zero length leaves bannerBytes null, so getDecodedBanner then returns null.
        int bannerLen = DataUtils.readUnsignedShort(buffer, pos);
        pos += 2;
        if (bannerLen > 0) {
            this.bannerBytes = new byte[bannerLen];
            System.arraycopy(buffer, pos, this.bannerBytes, 0, bannerLen);
            pos += bannerLen;
        }

        int bannerImageLen = DataUtils.readUnsignedShort(buffer, pos);
        pos += 2;
        // This second blob is decoded at once. If memory runs out, bannerImage stays null and
        // loadBanner falls back to the store or a bundled resource.
        try {
            if (bannerImageLen > 0) {
                this.bannerImage = Image.createImage(buffer, pos, bannerImageLen);
            } else {
                this.bannerImage = null;
            }
        } catch (OutOfMemoryError oom) {
            System.gc();
        }

        // pos advances past the blob whether or not decoding succeeded, which keeps the fields
        // after it aligned.
        pos += bannerImageLen;
        int splashLen = DataUtils.readUnsignedShort(buffer, pos);
        pos += 2;
        if (splashLen > 0) {
            this.splashBytes = new byte[splashLen];
            System.arraycopy(buffer, pos, this.splashBytes, 0, splashLen);
            pos += splashLen;
        }

        // Each group takes 1 + nameLength + 12 bytes: a length-prefixed name, then the tab,
        // link-bar and scroll-hint colours.
        for (int i = 0; i < this.entryCount; i++) {
            len = buffer[pos++];
            this.groupNames[i] = DataUtils.decodeCp1252(buffer, pos, len);
            pos += len;
            this.tabColors[i] = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
            this.linkBarColors[i] = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
            this.scrollHintColors[i] = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
        }

        // Only format version 3 and above carry the accent pair. Older records keep a white accent
        // with alpha 0.
        if (formatVersion > 2) {
            this.accentColor = DataUtils.readInt(buffer, pos, 4);
            pos += 4;
            // This is the last field, so pos is not advanced.
            this.accentAlpha = DataUtils.readInt(buffer, pos, 4);
        }
    }

    public final String getAppId() {
        return this.appId;
    }

    public final int[] getTabColors() {
        return this.tabColors;
    }

    public final int[] getLinkBarColors() {
        return this.linkBarColors;
    }

    public final int[] getScrollHintColors() {
        return this.scrollHintColors;
    }

    /**
     * Puts the app id, the player version from MMobi and the customer token from AppSettings into
     * the query string in that order.
     */
    public final String getEditionUrl() {
        StringBuffer sb = new StringBuffer("http://download.mags.example/ph");
        sb.append("?appid=");
        sb.append(this.appId);
        sb.append("&phVersion=");
        sb.append(MMobi.getVersion());
        sb.append("&cmd=edition");
        sb.append("&custid=");
        sb.append(AppSettings.getToken());
        return sb.toString();
    }

    public final String[] getGroupNames() {
        return this.groupNames;
    }

    /**
     * Worked example: a fullName of "Daily News Weekly" caches "Daily". A name with no space, or
     * an empty one, is cached whole.
     */
    public final String getShortName() {
        int spaceIdx;
        if (this.shortName == null) {
            if ((spaceIdx = this.fullName.indexOf(" ")) != -1) {
                this.shortName = this.fullName.substring(0, spaceIdx);
            } else {
                this.shortName = this.fullName;
            }
        }
        return this.shortName;
    }

    public final String getFullName() {
        return this.fullName;
    }

    public final String getVersion() {
        return this.version;
    }

    public final int getThirdColor() {
        return this.thirdColor;
    }

    public final int getFourthColor() {
        return this.fourthColor;
    }

    public final int getFirstColor() {
        return this.firstColor;
    }

    public final int getSecondColor() {
        return this.secondColor;
    }

    public final int getFifthColor() {
        return this.fifthColor;
    }

    public final int getSixthColor() {
        return this.sixthColor;
    }

    /**
     * Decodes at most once. The bytes are dropped even when decoding ran out of memory, so a
     * failed decode is not retried and later calls return null.
     */
    public final Image getDecodedBanner() {
        if (this.decodedBanner == null && this.bannerBytes != null) {
            try {
                this.decodedBanner = Image.createImage(this.bannerBytes, 0, this.bannerBytes.length);
            } catch (OutOfMemoryError oom) {
                System.gc();
            }
            // Clearing the raw copy before the gc call lets the collector reclaim it while the
            // decoded image stays.
            this.bannerBytes = null;
            System.gc();
        }
        return this.decodedBanner;
    }

    public final Image getSpecialBanner() {
        return StoreHelper.readImage("SPBNR_" + this.appId);
    }

    public final Image getMainImage() {
        return StoreHelper.readImage("SPMAIN_" + this.appId);
    }

    /**
     * Picks the banner source in this order: the image decoded from the descriptor, then the
     * record-store entry "BANNER_" plus the app id, then a bundled resource "/banner_" plus the
     * app id.
     */
    public final Image loadBanner(int maxWidth) {
        Image src = null;
        // A store or resource banner cached at the end of a previous call also sets bannerImage,
        // so later calls take the else branch.
        if (this.bannerImage == null) {
            if ((src = StoreHelper.readImage("BANNER_" + this.appId)) == null) {
                try {
                    src = Image.createImage("/banner_" + this.appId);
                } catch (Exception e) {
                }
            }
        } else {
            src = this.bannerImage;
        }
        // No stored, template or bundled banner gives null.
        if (src != null && (maxWidth < src.getWidth() || maxWidth == src.getWidth() * 2)) {
            // With maxWidth 240, a 320-wide image is scaled down and a 120-wide image is scaled up
            // to 240, while a 200-wide image is returned as it is.
            src = Ui.scaleImage(src, maxWidth);
            // The scaled copy replaces the cached image only if one was cached before. Otherwise
            // the memory check below decides whether to cache it.
            if (this.bannerImage != null) {
                this.bannerImage = src;
            }
        }
        // keep the banner cached only while enough memory is free
        if (this.bannerImage == null && Runtime.getRuntime().freeMemory() > 400000L) {
            this.bannerImage = src;
        }
        return src;
    }

    /**
     * Works like getDecodedBanner but swallows any Throwable. The bytes are dropped either way, so
     * a failed decode yields null from then on.
     */
    public final Image getSplashImage() {
        if (this.splashImage == null && this.splashBytes != null) {
            try {
                this.splashImage = Image.createImage(this.splashBytes, 0, this.splashBytes.length);
            } catch (Throwable e) {
            }
            this.splashBytes = null;
            System.gc();
        }
        return this.splashImage;
    }

    public final int getEntryCount() {
        return this.entryCount;
    }

    public final int getHeaderFlags() {
        return this.headerFlags;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * Checks only whether header record 0 exists, and does so once until resetHeaderCheck clears
     * the state. startPreload may also set the state from the image it loads.
     */
    public final boolean hasHeader() {
        if (this.headerCheckState == 0) {
            // The key is "HDR_", the app id, '_' and the index, the same form loadHeaderImage
            // builds, so record 0 stands for the whole header set.
            String recKey = "HDR_" + this.appId + '_' + 0;
            if (StoreHelper.hasRecord(recKey)) {
                this.headerCheckState = 2;
            } else {
                this.headerCheckState = 1;
            }
        }
        return this.headerCheckState > 1;
    }

    private static Image loadHeaderImage(String appId, int index) {
        String recKey = "HDR_" + appId + '_' + index;
        return StoreHelper.readImage(recKey);
    }

    /**
     * Uses the static cache only when the array covers idx and the slot is filled. Otherwise it
     * reads the store on every call without filling the cache.
     */
    public final Image getHeaderImage(int idx) {
        if (headerImages != null && headerImages.length > idx && headerImages[idx] != null) {
            return headerImages[idx];
        } else {
            return loadHeaderImage(this.appId, idx);
        }
    }

    /**
     * Loads every header image for this record into the shared cache on a separate thread, so
     * callers never wait for it. Any Throwable ends the loop quietly and leaves the remaining
     * slots null.
     */
    public final void startPreload() {
        Thread preloadThread = new Thread() {
            public final void run() {
                try {
                    // A fresh all-null array replaces the old one first, so getHeaderImage falls
                    // back to the store for slots the thread has not filled yet.
                    EditionRecord.setHeaderImages(new Image[EditionRecord.entryCountOf(EditionRecord.this)]);

                    for (int i = 0; i < EditionRecord.entryCountOf(EditionRecord.this); i++) {
                        EditionRecord.getHeaderImages()[i] =
                                EditionRecord.loadHeaderImageOf(EditionRecord.this, EditionRecord.appIdOf(EditionRecord.this), i);
                        // hasHeader asks for header image 0
                        if (i == 0) {
                            EditionRecord.setHeaderCheckState(EditionRecord.this, EditionRecord.getHeaderImages()[i] == null ? 1 : 2);
                        }
                    }
                } catch (Throwable t) {
                }
            }
        };
        // Minimum priority keeps the store reads from competing with the UI thread.
        preloadThread.setPriority(Thread.MIN_PRIORITY);
        preloadThread.start();
    }

    /**
     * Makes the next hasHeader call consult the record store again.
     */
    public final void resetHeaderCheck() {
        this.headerCheckState = 0;
    }

    public final int getAccentColor() {
        return this.accentColor;
    }

    public final int getAccentAlpha() {
        return this.accentAlpha;
    }

    /**
     * Afterwards every getHeaderImage call reads from the store until another preload runs.
     */
    public static void clearHeaderCache() {
        if (headerImages != null && headerImages.length > 0) {
            for (int i = 0; i < headerImages.length; i++) {
                headerImages[i] = null;
            }

            headerImages = null;
        }
    }

    public final void clearBanner() {
        this.bannerImage = null;
    }

    /**
     * These package-level helpers give the anonymous preload thread access to private state. The
     * two setters return the value they assign.
     */
    static Image[] setHeaderImages(Image[] val) {
        return headerImages = val;
    }

    static int entryCountOf(EditionRecord r) {
        return r.entryCount;
    }

    static Image[] getHeaderImages() {
        return headerImages;
    }

    static String appIdOf(EditionRecord r) {
        return r.appId;
    }

    static Image loadHeaderImageOf(EditionRecord r, String appId, int idx) {
        return loadHeaderImage(appId, idx);
    }

    static int setHeaderCheckState(EditionRecord r, int val) {
        return r.headerCheckState = val;
    }
}
