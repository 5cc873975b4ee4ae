/*
 * Holds the settings for one scan in public, mutable fields and offers two ways to fill them. A
 * no-argument constructor copies every default. A builder keeps a value plus a "set" flag per
 * field and, in build(), falls back to the same defaults for any field left unset. Each default
 * comes from one private static method, so the constructor and the builder share a single source
 * for it. toBuilder() turns an instance back into a builder with every field marked as set, so
 * build() on it reproduces the instance's current values, including ones changed directly on the
 * public fields.
 */
package com.norsania.mi.engine;

/**
 * There are twenty-one fields, fifteen of them booleans. Five of those booleans default to true
 * (scanLicenseNumber, scanIssueDate, limitAngle, findEdge, useGuideRect) and the other ten to
 * false. No field is final and nothing here checks a value, so callers may edit an instance freely
 * after it is built.
 */
public class EngineScanOptions {
    /**
     * Defaults to ScannerType.UNKNOWN. It holds null only if null is passed explicitly through the
     * builder or the all-argument constructor.
     */
    public ScannerWrapper.ScannerType scannerType;
    public boolean scanLicenseNumber;
    public boolean scanIssueDate;
    public boolean scanRegion;
    public boolean scanLicenseSerial;
    public boolean scanLicenseType;
    public boolean findFace;
    public boolean tryColorTest;
    public boolean limitAngle;
    /**
     * Passing null through the builder setter or the all-argument constructor stores null. Only an
     * untouched builder field or the no-argument constructor yields the default file name.
     */
    public String faceDataPath;
    public String eyeDataPath;
    public ScannerWrapper.ScannerFrameType frameType;
    /**
     * Defaults to 15. No range check is made, so zero or a negative count is stored exactly as
     * given.
     */
    public int numOfCardbox;
    public boolean upsideDown;
    public boolean findEdge;
    public boolean useGuideRect;
    public boolean doOCR;
    public boolean doSSA;
    public boolean autoMode;
    /**
     * No range check is made here. Any float, including NaN or a negative value, is stored as
     * passed.
     */
    public float threshFD;
    public boolean onlySsa;

    /**
     * Every default method is called from exactly two places, the no-argument constructor and
     * build(). Changing a return value therefore changes both ways of creating an instance at
     * once.
     */
    private static ScannerWrapper.ScannerType defaultScannerType() {
        return ScannerWrapper.ScannerType.UNKNOWN;
    };

    private static boolean defaultScanLicenseNumber() {
        return true;
    }

    private static boolean defaultScanIssueDate() {
        return true;
    }

    private static boolean defaultScanRegion() {
        return false;
    }

    private static boolean defaultScanLicenseSerial() {
        return false;
    }

    private static boolean defaultScanLicenseType() {
        return false;
    }

    private static boolean defaultFindFace() {
        return false;
    }

    private static boolean defaultTryColorTest() {
        return false;
    }

    /**
     * One of the five booleans that default to true. A builder must record the set flag so that an
     * explicit false is not replaced by this true.
     */
    private static boolean defaultLimitAngle() {
        return true;
    }

    /**
     * This is a bare file name with no directory. It is the same name OcrConfig starts
     * faceDetectionDataPath with.
     */
    private static String defaultFaceDataPath() {
        return "haarcascade_frontalface_alt.xml";
    }

    /**
     * This is the same name OcrConfig starts eyeDetectionDataPath with.
     */
    private static String defaultEyeDataPath() {
        return "haarcascade_eye.xml";
    }

    private static ScannerWrapper.ScannerFrameType defaultFrameType() {
        return ScannerWrapper.ScannerFrameType.SINGLE;
    }

    /**
     * Returned both when the no-argument constructor runs and when build() finds numOfCardbox
     * never set.
     */
    private static int defaultNumOfCardbox() {
        return 15;
    }

    private static boolean defaultUpsideDown() {
        return false;
    }

    private static boolean defaultFindEdge() {
        return true;
    }

    private static boolean defaultUseGuideRect() {
        return true;
    }

    private static boolean defaultDoOCR() {
        return false;
    }

    private static boolean defaultDoSSA() {
        return false;
    }

    private static boolean defaultAutoMode() {
        return false;
    }

    /**
     * Same value as the initial OcrConfig.fd_th.
     */
    private static float defaultThreshFD() {
        return 0.5f;
    }

private static boolean defaultOnlySsa() {
    return false;
}


/**
 * A fresh builder has every set flag false. Calling build() on it right away gives an instance
 * equal, field for field, to new EngineScanOptions().
 */
public static EngineScanOptionsBuilder builder() {
    return new EngineScanOptionsBuilder();
}
/**
 * Passes all twenty-one current field values to their setters, which marks every flag as set, so
 * build() applies no default. For example, an instance whose faceDataPath was set to null stays
 * null after toBuilder().build() instead of reverting to the default file name. A new builder is
 * made on each call and this instance is not altered.
 */
public EngineScanOptionsBuilder toBuilder() {
    return new EngineScanOptionsBuilder().scannerType(this.scannerType).scanLicenseNumber(this.scanLicenseNumber).scanIssueDate(this.scanIssueDate).scanRegion(this.scanRegion).scanLicenseSerial(this.scanLicenseSerial).scanLicenseType(this.scanLicenseType).findFace(this.findFace).tryColorTest(this.tryColorTest).limitAngle(this.limitAngle).faceDataPath(this.faceDataPath).eyeDataPath(this.eyeDataPath).frameType(this.frameType).numOfCardbox(this.numOfCardbox).upsideDown(this.upsideDown).findEdge(this.findEdge).useGuideRect(this.useGuideRect).doOCR(this.doOCR).doSSA(this.doSSA).autoMode(this.autoMode).threshFD(this.threshFD).onlySsa(this.onlySsa);
}
/**
 * Fills each field from its default method, in the same order as the field declarations. This
 * gives the same result as builder().build().
 */
public EngineScanOptions() {
    this.scannerType = EngineScanOptions.defaultScannerType();
    this.scanLicenseNumber = EngineScanOptions.defaultScanLicenseNumber();
    this.scanIssueDate = EngineScanOptions.defaultScanIssueDate();
    this.scanRegion = EngineScanOptions.defaultScanRegion();
    this.scanLicenseSerial = EngineScanOptions.defaultScanLicenseSerial();
    this.scanLicenseType = EngineScanOptions.defaultScanLicenseType();
    this.findFace = EngineScanOptions.defaultFindFace();
    this.tryColorTest = EngineScanOptions.defaultTryColorTest();
    this.limitAngle = EngineScanOptions.defaultLimitAngle();
    this.faceDataPath = EngineScanOptions.defaultFaceDataPath();
    this.eyeDataPath = EngineScanOptions.defaultEyeDataPath();
    this.frameType = EngineScanOptions.defaultFrameType();
    this.numOfCardbox = EngineScanOptions.defaultNumOfCardbox();
    this.upsideDown = EngineScanOptions.defaultUpsideDown();
    this.findEdge = EngineScanOptions.defaultFindEdge();
    this.useGuideRect = EngineScanOptions.defaultUseGuideRect();
    this.doOCR = EngineScanOptions.defaultDoOCR();
    this.doSSA = EngineScanOptions.defaultDoSSA();
    this.autoMode = EngineScanOptions.defaultAutoMode();
    this.threshFD = EngineScanOptions.defaultThreshFD();
    this.onlySsa = EngineScanOptions.defaultOnlySsa();
}
/**
 * Stores the arguments exactly as given, with no defaults and no checks. Arguments are positional,
 * and fifteen of them are booleans, so swapping two adjacent booleans still compiles but sets the
 * wrong options. build() depends on this exact parameter order.
 */
public EngineScanOptions(ScannerWrapper.ScannerType scannerType, boolean scanLicenseNumber, boolean scanIssueDate, boolean scanRegion, boolean scanLicenseSerial, boolean scanLicenseType, boolean findFace, boolean tryColorTest, boolean limitAngle, String faceDataPath, String eyeDataPath, ScannerWrapper.ScannerFrameType frameType, int numOfCardbox, boolean upsideDown, boolean findEdge, boolean useGuideRect, boolean doOCR, boolean doSSA, boolean autoMode, float threshFD, boolean onlySsa) {
    this.scannerType = scannerType;
    this.scanLicenseNumber = scanLicenseNumber;
    this.scanIssueDate = scanIssueDate;
    this.scanRegion = scanRegion;
    this.scanLicenseSerial = scanLicenseSerial;
    this.scanLicenseType = scanLicenseType;
    this.findFace = findFace;
    this.tryColorTest = tryColorTest;
    this.limitAngle = limitAngle;
    this.faceDataPath = faceDataPath;
    this.eyeDataPath = eyeDataPath;
    this.frameType = frameType;
    this.numOfCardbox = numOfCardbox;
    this.upsideDown = upsideDown;
    this.findEdge = findEdge;
    this.useGuideRect = useGuideRect;
    this.doOCR = doOCR;
    this.doSSA = doSSA;
    this.autoMode = autoMode;
    this.threshFD = threshFD;
    this.onlySsa = onlySsa;
}
/**
 * Each field is paired with a $set flag because a primitive cannot be left empty. Without the
 * flag, an explicit false or 0 could not be told apart from "never called", and defaults such as
 * limitAngle=true or numOfCardbox=15 would override what the caller asked for.
 */
public static class EngineScanOptionsBuilder {
    private boolean scannerType$set;
    private ScannerWrapper.ScannerType scannerType$value;
    private boolean scanLicenseNumber$set;
    private boolean scanLicenseNumber$value;
    private boolean scanIssueDate$set;
    private boolean scanIssueDate$value;
    private boolean scanRegion$set;
    private boolean scanRegion$value;
    private boolean scanLicenseSerial$set;
    private boolean scanLicenseSerial$value;
    private boolean scanLicenseType$set;
    private boolean scanLicenseType$value;
    private boolean findFace$set;
    private boolean findFace$value;
    private boolean tryColorTest$set;
    private boolean tryColorTest$value;
    private boolean limitAngle$set;
    private boolean limitAngle$value;
    private boolean faceDataPath$set;
    private String faceDataPath$value;
    private boolean eyeDataPath$set;
    private String eyeDataPath$value;
    private boolean frameType$set;
    private ScannerWrapper.ScannerFrameType frameType$value;
    private boolean numOfCardbox$set;
    private int numOfCardbox$value;
    private boolean upsideDown$set;
    private boolean upsideDown$value;
    private boolean findEdge$set;
    private boolean findEdge$value;
    private boolean useGuideRect$set;
    private boolean useGuideRect$value;
    private boolean doOCR$set;
    private boolean doOCR$value;
    private boolean doSSA$set;
    private boolean doSSA$value;
    private boolean autoMode$set;
    private boolean autoMode$value;
    private boolean threshFD$set;
    private float threshFD$value;
    private boolean onlySsa$set;
    private boolean onlySsa$value;
    
    /**
     * Package-private, so code outside com.norsania.mi.engine gets a builder only through
     * builder() or toBuilder().
     */
    EngineScanOptionsBuilder() {
    }
    
    /**
     * Each setter stores its value, marks the field as set and returns the same builder for
     * chaining. Calling a setter twice keeps the last value, and null is accepted for the
     * object-typed fields.
     */
    public EngineScanOptionsBuilder scannerType(final ScannerWrapper.ScannerType scannerType) {
        this.scannerType$value = scannerType;
        this.scannerType$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder scanLicenseNumber(final boolean scanLicenseNumber) {
        this.scanLicenseNumber$value = scanLicenseNumber;
        this.scanLicenseNumber$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder scanIssueDate(final boolean scanIssueDate) {
        this.scanIssueDate$value = scanIssueDate;
        this.scanIssueDate$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder scanRegion(final boolean scanRegion) {
        this.scanRegion$value = scanRegion;
        this.scanRegion$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder scanLicenseSerial(final boolean scanLicenseSerial) {
        this.scanLicenseSerial$value = scanLicenseSerial;
        this.scanLicenseSerial$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder scanLicenseType(final boolean scanLicenseType) {
        this.scanLicenseType$value = scanLicenseType;
        this.scanLicenseType$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder findFace(final boolean findFace) {
        this.findFace$value = findFace;
        this.findFace$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder tryColorTest(final boolean tryColorTest) {
        this.tryColorTest$value = tryColorTest;
        this.tryColorTest$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder limitAngle(final boolean limitAngle) {
        this.limitAngle$value = limitAngle;
        this.limitAngle$set = true;
        return this;
    }
    
    /**
     * Once this setter has been called, build() uses the stored value even if it is null. The
     * default file name is used only when this setter was never called.
     */
    public EngineScanOptionsBuilder faceDataPath(final String faceDataPath) {
        this.faceDataPath$value = faceDataPath;
        this.faceDataPath$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder eyeDataPath(final String eyeDataPath) {
        this.eyeDataPath$value = eyeDataPath;
        this.eyeDataPath$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder frameType(final ScannerWrapper.ScannerFrameType frameType) {
        this.frameType$value = frameType;
        this.frameType$set = true;
        return this;
    }
    
    /**
     * Marks the count as chosen, so numOfCardbox(0) builds an instance with 0, while leaving it
     * unset builds one with 15.
     */
    public EngineScanOptionsBuilder numOfCardbox(final int numOfCardbox) {
        this.numOfCardbox$value = numOfCardbox;
        this.numOfCardbox$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder upsideDown(final boolean upsideDown) {
        this.upsideDown$value = upsideDown;
        this.upsideDown$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder findEdge(final boolean findEdge) {
        this.findEdge$value = findEdge;
        this.findEdge$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder useGuideRect(final boolean useGuideRect) {
        this.useGuideRect$value = useGuideRect;
        this.useGuideRect$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder doOCR(final boolean doOCR) {
        this.doOCR$value = doOCR;
        this.doOCR$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder doSSA(final boolean doSSA) {
        this.doSSA$value = doSSA;
        this.doSSA$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder autoMode(final boolean autoMode) {
        this.autoMode$value = autoMode;
        this.autoMode$set = true;
        return this;
    }
    
    /**
     * The flag lets an explicit 0.0f survive build(). Without it, build() could not tell 0.0f from
     * an unset field and would substitute the 0.5f default.
     */
    public EngineScanOptionsBuilder threshFD(final float threshFD) {
        this.threshFD$value = threshFD;
        this.threshFD$set = true;
        return this;
    }
    
    public EngineScanOptionsBuilder onlySsa(final boolean onlySsa) {
        this.onlySsa$value = onlySsa;
        this.onlySsa$set = true;
        return this;
    }
    
    /**
     * Resolves each field separately: take the stored value, then replace it with the default only
     * if its flag is false. For example, builder().limitAngle(false).build() finds the flag true
     * and keeps false, while builder().build() finds the flag false and uses defaultLimitAngle(),
     * giving true. The builder is not reset, so each later call returns a new instance with the
     * same values.
     */
    public EngineScanOptions build() {
        // Copying into a local first keeps the builder's own fields unchanged, so applying
        // defaults here does not mark anything as set for later builds.
        ScannerWrapper.ScannerType scannerType$value = this.scannerType$value;
        if (!this.scannerType$set) {
            scannerType$value = EngineScanOptions.defaultScannerType();
        }
        boolean scanLicenseNumber$value = this.scanLicenseNumber$value;
        if (!this.scanLicenseNumber$set) {
            scanLicenseNumber$value = EngineScanOptions.defaultScanLicenseNumber();
        }
        boolean scanIssueDate$value = this.scanIssueDate$value;
        if (!this.scanIssueDate$set) {
            scanIssueDate$value = EngineScanOptions.defaultScanIssueDate();
        }
        boolean scanRegion$value = this.scanRegion$value;
        if (!this.scanRegion$set) {
            scanRegion$value = EngineScanOptions.defaultScanRegion();
        }
        boolean scanLicenseSerial$value = this.scanLicenseSerial$value;
        if (!this.scanLicenseSerial$set) {
            scanLicenseSerial$value = EngineScanOptions.defaultScanLicenseSerial();
        }
        boolean scanLicenseType$value = this.scanLicenseType$value;
        if (!this.scanLicenseType$set) {
            scanLicenseType$value = EngineScanOptions.defaultScanLicenseType();
        }
        boolean findFace$value = this.findFace$value;
        if (!this.findFace$set) {
            findFace$value = EngineScanOptions.defaultFindFace();
        }
        boolean tryColorTest$value = this.tryColorTest$value;
        if (!this.tryColorTest$set) {
            tryColorTest$value = EngineScanOptions.defaultTryColorTest();
        }
        boolean limitAngle$value = this.limitAngle$value;
        if (!this.limitAngle$set) {
            limitAngle$value = EngineScanOptions.defaultLimitAngle();
        }
        String faceDataPath$value = this.faceDataPath$value;
        if (!this.faceDataPath$set) {
            faceDataPath$value = EngineScanOptions.defaultFaceDataPath();
        }
        String eyeDataPath$value = this.eyeDataPath$value;
        if (!this.eyeDataPath$set) {
            eyeDataPath$value = EngineScanOptions.defaultEyeDataPath();
        }
        ScannerWrapper.ScannerFrameType frameType$value = this.frameType$value;
        if (!this.frameType$set) {
            frameType$value = EngineScanOptions.defaultFrameType();
        }
        // Example: with numOfCardbox never called, the flag is false and the value becomes 15.
        // After numOfCardbox(3), the flag is true and 3 is kept.
        int numOfCardbox$value = this.numOfCardbox$value;
        if (!this.numOfCardbox$set) {
            numOfCardbox$value = EngineScanOptions.defaultNumOfCardbox();
        }
        boolean upsideDown$value = this.upsideDown$value;
        if (!this.upsideDown$set) {
            upsideDown$value = EngineScanOptions.defaultUpsideDown();
        }
        boolean findEdge$value = this.findEdge$value;
        if (!this.findEdge$set) {
            findEdge$value = EngineScanOptions.defaultFindEdge();
        }
        boolean useGuideRect$value = this.useGuideRect$value;
        if (!this.useGuideRect$set) {
            useGuideRect$value = EngineScanOptions.defaultUseGuideRect();
        }
        boolean doOCR$value = this.doOCR$value;
        if (!this.doOCR$set) {
            doOCR$value = EngineScanOptions.defaultDoOCR();
        }
        boolean doSSA$value = this.doSSA$value;
        if (!this.doSSA$set) {
            doSSA$value = EngineScanOptions.defaultDoSSA();
        }
        boolean autoMode$value = this.autoMode$value;
        if (!this.autoMode$set) {
            autoMode$value = EngineScanOptions.defaultAutoMode();
        }
        // An unset threshold becomes 0.5f here, not the 0.0f the uninitialized field holds.
        float threshFD$value = this.threshFD$value;
        if (!this.threshFD$set) {
            threshFD$value = EngineScanOptions.defaultThreshFD();
        }
        boolean onlySsa$value = this.onlySsa$value;
        if (!this.onlySsa$set) {
            onlySsa$value = EngineScanOptions.defaultOnlySsa();
        }
        // The argument order must match the all-argument constructor's parameter list exactly.
        // Most neighbours are booleans, so a misordering would not be caught by the compiler.
        return new EngineScanOptions(scannerType$value, scanLicenseNumber$value, scanIssueDate$value, scanRegion$value, scanLicenseSerial$value, scanLicenseType$value, findFace$value, tryColorTest$value, limitAngle$value, faceDataPath$value, eyeDataPath$value, frameType$value, numOfCardbox$value, upsideDown$value, findEdge$value, useGuideRect$value, doOCR$value, doSSA$value, autoMode$value, threshFD$value, onlySsa$value);
    }
    
    /**
     * Reports only the raw stored values, not the set flags or the defaults build() would apply. A
     * field never set shows as false, 0, 0.0 or null here even when build() would use true, 15,
     * 0.5 or a file name.
     */
    public String toString() {
        return "EngineScanOptions.EngineScanOptionsBuilder(scannerType$value=" + this.scannerType$value + ", scanLicenseNumber$value=" + this.scanLicenseNumber$value + ", scanIssueDate$value=" + this.scanIssueDate$value + ", scanRegion$value=" + this.scanRegion$value + ", scanLicenseSerial$value=" + this.scanLicenseSerial$value + ", scanLicenseType$value=" + this.scanLicenseType$value + ", findFace$value=" + this.findFace$value + ", tryColorTest$value=" + this.tryColorTest$value + ", limitAngle$value=" + this.limitAngle$value + ", faceDataPath$value=" + this.faceDataPath$value + ", eyeDataPath$value=" + this.eyeDataPath$value + ", frameType$value=" + this.frameType$value + ", numOfCardbox$value=" + this.numOfCardbox$value + ", upsideDown$value=" + this.upsideDown$value + ", findEdge$value=" + this.findEdge$value + ", useGuideRect$value=" + this.useGuideRect$value + ", doOCR$value=" + this.doOCR$value + ", doSSA$value=" + this.doSSA$value + ", autoMode$value=" + this.autoMode$value + ", threshFD$value=" + this.threshFD$value + ", onlySsa$value=" + this.onlySsa$value + ")";
    }
}
}
