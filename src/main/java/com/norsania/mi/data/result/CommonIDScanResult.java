/*
 * Base result for identity documents, holding the fields shared by ID card kinds, the captured
 * images and the face-check measures. Text setters pass values through EngineUtil.getTrimString
 * before storing them, while image, size and numeric setters store their argument directly. Fields
 * start with defaults: UNKNOWN type, empty strings, null images, zero numbers and false
 * validation. The byte arrays and frame sizes carry @JsonIgnore, so Jackson leaves them out of
 * JSON output while the text and score fields go in.
 */
package com.norsania.mi.data.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.engine.util.EngineUtil;

import java.util.StringTokenizer;

public class CommonIDScanResult extends ScanResult {
    protected ScannerWrapper.IDCardType type = ScannerWrapper.IDCardType.UNKNOWN;
    protected String name = "";
    protected String issuedDate = "";
    protected String region = "";
    protected String registrationNum = "";

    /**
     * Raw image data; the getters hand back the same array, not a copy.
     */
    @JsonIgnore
    protected byte[] portrait = null;

    @JsonIgnore
    protected byte[] markedImage = null;

    @JsonIgnore
    protected byte[] unmarkedImage = null;

    @JsonIgnore
    protected byte[] markedFrame = null;

    @JsonIgnore
    protected byte[] unmarkedFrame = null;

    /**
     * Width and height are plain ints, with no check against any array length.
     */
    @JsonIgnore
    int frameWidth = 0;

    @JsonIgnore
    int frameHeight = 0;

    protected boolean validation = false;
    protected float foundFace = 0;
    protected float foundEye = 0;
    protected long faceRecogTime = 0;
    protected float specularRatio = 0;
    protected String idTruth = "";
    protected double fd_confidence = 0.0;

    public void setIdTruth(String value) {
        idTruth = EngineUtil.getTrimString(value);
    }
    /**
     * Writes the same fd_confidence field as setFd_confidence, so either setter may be used and
     * the last call wins.
     */
    public void setFdConfidence(double value) {
        fd_confidence = value;
    }


    public void setName(String value) {
        name = EngineUtil.getTrimString(value);
    }

    // Normalizes "y.m.d" dates to "yyyy.MM.dd"; other values are kept as trimmed
    public void setIssuedDate(String value) {
        String date = EngineUtil.getTrimString(value);

        // A null result from getTrimString is stored as null instead of being parsed.
        if (date == null) {
            issuedDate = date;
            return;
        }

        // StringTokenizer skips empty tokens, so "2019..3.5" also yields three tokens and becomes
        // "2019.03.05".
        StringTokenizer tok = new StringTokenizer(date, ".");

        if (tok.countTokens() == 3) {
            try {
                int year = Integer.parseInt(tok.nextToken());
                int month = Integer.parseInt(tok.nextToken());
                int day = Integer.parseInt(tok.nextToken());
                // Pads each part: "2019.3.5" becomes "2019.03.05", and a two-digit year "19.3.5"
                // becomes "0019.03.05".
                String newFormat = String.format("%04d.%02d.%02d", year, month, day);

                issuedDate = newFormat;
            }
            catch (Exception e) {
                issuedDate = date;
            }
        }
        else {
            issuedDate = date;
        }
    }

    public void setRegion(String value) {
        region = EngineUtil.getTrimString(value);
    }

    public void setRegistrationNum(String value) {
        registrationNum = EngineUtil.getTrimString(value);
    }

    public ScannerWrapper.IDCardType getType() { return type; }

    /**
     * Only text equal to "true", ignoring case and after getTrimString, sets true; values such as
     * "yes" or "1" give false.
     */
    public void setValidation(String value) {
        validation = EngineUtil.getTrimString(value).toLowerCase().equals("true");
    }

    public String getName() { return name; }

    public String getIssuedDate() { return issuedDate; }

    public String getRegion() { return region; }

    public String getRegistrationNum() { return registrationNum; }

    public byte[] getPortrait() { return portrait; }

    public byte[] getMarkedImage() { return markedImage; }

    public byte[] getUnmarkedImage() { return unmarkedImage; }

    public byte[] getMarkedFrame() { return markedFrame; }

    public byte[] getUnmarkedFrame() { return unmarkedFrame; }

    public int getFrameWidth() { return frameWidth; }

    public int getFrameHeight() { return frameHeight; }

    public boolean isValidation() { return validation; }

    public float getFoundFace() { return foundFace; }

    public float getFoundEye() { return foundEye; }

    public long getFaceRecogTime() { return faceRecogTime; }

    public float getSpecularRatio() { return specularRatio; }

    public String getIdTruth() { return idTruth; }

    public double getFd_confidence() { return fd_confidence; }

    /**
     * Stores the type as given, so a null argument replaces the UNKNOWN default with null.
     */
    public void setType(ScannerWrapper.IDCardType type) {
        this.type = type;
    }

    public void setPortrait(byte[] portrait) {
        this.portrait = portrait;
    }

    public void setMarkedImage(byte[] markedImage) {
        this.markedImage = markedImage;
    }

    public void setUnmarkedImage(byte[] unmarkedImage) {
        this.unmarkedImage = unmarkedImage;
    }

    public void setMarkedFrame(byte[] markedFrame) {
        this.markedFrame = markedFrame;
    }

    public void setUnmarkedFrame(byte[] unmarkedFrame) {
        this.unmarkedFrame = unmarkedFrame;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public void setFoundFace(float foundFace) {
        this.foundFace = foundFace;
    }

    public void setFoundEye(float foundEye) {
        this.foundEye = foundEye;
    }

    public void setFaceRecogTime(long faceRecogTime) {
        this.faceRecogTime = faceRecogTime;
    }

    public void setSpecularRatio(float specularRatio) {
        this.specularRatio = specularRatio;
    }

    public void setFd_confidence(double fd_confidence) {
        this.fd_confidence = fd_confidence;
    }
}
