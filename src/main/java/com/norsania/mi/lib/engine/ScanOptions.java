/*
 * Mutable scan settings held as public fields, each with a default, so callers set only what they
 * need. Defaults select the IDCARD_AUTO scanner and SINGLE frame type, and scan license number and
 * issue date but not region, serial or type. Face search is off by default.
 */
package com.norsania.mi.lib.engine;

public class ScanOptions {
    public NorsaniaOcrScanner.NorsaniaOcrScannerType scannerType = NorsaniaOcrScanner.NorsaniaOcrScannerType.IDCARD_AUTO;
    public boolean scanLicenseNumber = true;
    public boolean scanIssueDate = true;
    public boolean scanRegion = false;
    public boolean scanLicenseSerial = false;
    public boolean scanLicenseType = false;
    public boolean findFace = false;
    public boolean tryColorTest = false;
    public boolean limitAngle = true;
    public String faceDataPath = "haarcascade_frontalface_alt.xml";
    public String eyeDataPath = "haarcascade_eye.xml";
    public boolean doOCR = true;
    public boolean doSSA = true;
    public float threshFD = 0.5f;

    public NorsaniaOcrScanner.NorsaniaOcrScannerFrameType frameType = NorsaniaOcrScanner.NorsaniaOcrScannerFrameType.SINGLE;
    public int numOfCardbox = 10;

    public boolean findEdge = true;
    public boolean autoMode = false;
    public boolean onlySsa = false;

    public String licenseKey = "";
}
