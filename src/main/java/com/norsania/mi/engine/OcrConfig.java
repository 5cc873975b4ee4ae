/*
 * Mutable settings for one engine scan. They cover which scanner type and fields to read,
 * validation switches, the camera preview size, the frame mode, face and eye detection, and the
 * guide rectangle. They also hold the buffers and the DetectionInfo that carry a frame in and its
 * result out. Every field is public and set directly. setGuideLine is the only helper, and the
 * constructor adds nothing to the field initializers except turning on scanTruth.
 */
package com.norsania.mi.engine;

import java.nio.ByteBuffer;

public class OcrConfig {

    /**
     * These are the starting values of cameraPreviewWidth and cameraPreviewHeight.
     */
    public static final int DEFAULT_PREVIEW_WIDTH = 1920;
    public static final int DEFAULT_PREVIEW_HEIGHT = 1080;

    public boolean scanTruth;
    public boolean scanTruthConfAvg;

    public int scannerType = 0;
    public boolean scanIssueDate;
    public boolean scanRegion;
    public boolean scanLicenseNumber;
    public boolean scanLicenseType;
    public boolean scanLicenseSerial;
    public boolean scanExpiry = true;

    public boolean validateNumber = true;
    public boolean validateExpiry = true;

    /**
     * Changing these fields leaves the guide_* fields untouched, because setGuideLine is the only
     * method that writes those.
     */
    public int cameraPreviewWidth = DEFAULT_PREVIEW_WIDTH;
    public int cameraPreviewHeight = DEFAULT_PREVIEW_HEIGHT;

    // frame type
    public boolean singleFrame = false;
    public boolean croppedFrame = false;

    // Option
    public boolean tryColorTest = false;
    public boolean detectFace = false;
    public boolean detectEye = false;
    public String faceDetectionDataPath = "haarcascade_frontalface_alt.xml";
    public String eyeDetectionDataPath = "haarcascade_eye.xml";

    public boolean useGuideRect = true;

    public boolean onlySsa = false;

    public boolean useMultiThread;



    public int orientation = 1;
    public int changeGuideRectOrientation = 0;

    public boolean timeOut;
    /**
     * frameBuffer, frameBufferRgb and dInfo have no initializer, so a freshly built config holds
     * null in all three until a caller sets them.
     */
    public ByteBuffer frameBuffer;
    public ByteBuffer frameBufferRgb;
    public DetectionInfo dInfo;

    public boolean reverseCamera = false;
    public long handle;
    /**
     * These values centre the guide rectangle on the default 1920x1080 preview: (1920-604)/2 = 658
     * and (1080-960)/2 = 60. They are not recomputed when the preview size fields change.
     */
    public int guide_x = 658;
    public int guide_y = 60;
    public int guide_w = 604;
    public int guide_h = 960;

    public int errorCode = 0;
    public float hologram_ratio = 0.0f;
    public boolean scanHologram;
    public float fd_th = 0.5f;
    public int fd_type = 0;
    public int fd_try_count = 1;
    public String FDModelName = "./model/qr_fd_720x448_DXYDCUV.model";
    public String FDOldModelName = "";
    public String licenseKey = "";

    /**
     * Stores the four values as given, with no check against the preview size and no check for
     * zero or negative sizes.
     */
    public void setGuideLine(int x, int y, int w, int h) {
        guide_x = x;
        guide_y = y;
        guide_w = w;
        guide_h = h;
    }

    /**
     * Field initializers run before this body. Here only scanTruth changes a value; the other
     * assignments repeat values already in place.
     */
    public OcrConfig() {
        scannerType = 0;

        scanTruth = true;

        scanRegion = false;
        scanLicenseSerial = false;

        singleFrame = false;

        licenseKey = "";

    }

}
