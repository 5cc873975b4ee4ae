/*
 * Carries the outcome of one ID scan: text fields, face and specular metrics, raw image buffers,
 * saved-file paths, rect strings and optional nested results for each document type. Jackson
 * serializes everything except the byte arrays and frame sizes, which are marked ignored, so JSON
 * refers to images only through the path fields. The constructor fills all but the path and rect
 * fields and turns null text into empty strings; those remaining fields start null and only
 * setters fill them. encryptResult and descryptResult rewrite jumin in place and log, rather than
 * throw, when the transform fails.
 */
package com.norsania.mi.lib.data.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;
import com.norsania.mi.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorsaniaOcrCommonIDScanResult 
{
	String name;
	String jumin;
	String issuedDate;
	String region;
	
	/**
	 * Starts as "" and the constructor also maps null to "", but setIdTruth can still store null.
	 */
	String idTruth = "";
	double fd_confidence = 0;
	
	/**
	 * Ignored fields stay available to callers through the getters but are left out of JSON
	 * output.
	 */
	@JsonIgnore
	byte[] portrait = null;
	@JsonIgnore
	byte[] markedImage = null;
	@JsonIgnore
	byte[] unmarkedImage = null;
	@JsonIgnore
	byte[] markedFrame = null;
	@JsonIgnore
	byte[] unmarkedFrame = null;
	/**
	 * Frame sizes are also left out of JSON, along with the buffers.
	 */
	@JsonIgnore
	int frameWidth = 0;
	@JsonIgnore
	int frameHeight = 0;

	/**
	 * No constructor argument feeds these paths, so they stay null until a setter runs.
	 */
	String  portraitPath = null;
	String  markedImagePath = null;
	String  unmarkedImagePath = null;
	String  markedFramePath = null;
	String  unmarkedFramePath = null;
	String  orgImagePath = null;
	
	/**
	 * The rect strings are likewise null unless they are set afterwards.
	 */
	String rectIdNumber = null;
	String rectLicenseNumber = null;
	String rectIdIssueDate = null;
	String rectOverseasResidents = null;
	String rectKorPersonalNumber = null;
	String rectPassportJuminNumber = null;
	String rectPassportNumber = null;
	String rectPassportNumberMrz = null;
	
	boolean validation = false;
	float foundFace = 0;
	float foundEye = 0;
	long faceRecogTime = 0;
	
	/**
	 * Serialized through Util.FloatSerializer rather than Jackson's default float handling.
	 */
	@JsonSerialize(using = Util.FloatSerializer.class)
	float specularRatio = 0;
	
	/**
	 * Nested results are stored as passed; any of them may be null, and its getter then returns
	 * null.
	 */
	NorsaniaOcrResidentRegistrationScanResult residentRegistration = null;
	NorsaniaOcrDriverLicenseScanResult driverLicense = null;
	NorsaniaOcrPassportScanResult passport = null;
	NorsaniaOcrAlienBackScanResult alienBack = null;

	/**
	 * Logs to "com.norsania.mi.log", not to the engine logger used by ScannerExceptionHandler.
	 */
	private static Logger serverLogger = LoggerFactory.getLogger("com.norsania.mi.log");
	
	public NorsaniaOcrCommonIDScanResult(String name, String issuedDate, 
			String region, String jumin, byte[] portrait, 
			byte[] markedImage, byte[] unmarkedImage, 
			byte[] markedFrame, byte[] unmarkedFrame, 
			int frameWidth, int frameHeight, 
			boolean validation, float foundFace, float foundEye, long faceRecogTime, float specularRatio, 
			String idTruth, double fd_confidence,
			NorsaniaOcrResidentRegistrationScanResult residentRegistration, 
			NorsaniaOcrDriverLicenseScanResult driverLicense, 
			NorsaniaOcrPassportScanResult passport, 
			NorsaniaOcrAlienBackScanResult alienBack){
		// Null text becomes "" here, but the matching setters store null as given.
		this.name = (name == null) ? "" : name; 
		this.issuedDate = (issuedDate == null) ? "" : issuedDate;
		this.region = (region == null) ? "" : region;
		this.jumin = (jumin == null) ? "" : jumin; 
		this.idTruth = (idTruth == null) ? "" : idTruth; 
		this.fd_confidence = fd_confidence;
		
		// Buffers are kept by reference, not copied, so later changes by the caller show through
		// the getters.
		this.portrait = portrait; 
		this.markedImage = markedImage;
		this.unmarkedImage = unmarkedImage;
		this.markedFrame = markedFrame;
		this.unmarkedFrame = unmarkedFrame;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		
		this.validation = validation;
		this.foundFace = foundFace; 
		this.faceRecogTime = faceRecogTime;
		this.specularRatio = specularRatio;
		this.foundEye = foundEye;
		
		this.residentRegistration = residentRegistration;
		this.driverLicense = driverLicense;
		this.passport = passport;
		this.alienBack = alienBack;
	}
	
	/**
	 * Encodes jumin with the platform default charset, runs the bytes through
	 * Util.encryptBufferToBuffer and decodes the output with the default charset back into jumin.
	 */
	public void encryptResult() {
		if(jumin != "") {
			try {
			byte[] byteArray = jumin.getBytes();
			byteArray = Util.encryptBufferToBuffer(byteArray);
				String resultStr = new String(byteArray);
				if(resultStr != jumin) {
					jumin = resultStr;
				}
			} 
			catch(ScannerRuntimeExceptionWrapper e) {
				// On failure jumin keeps its old value because it is assigned only after the call
				// returns; the error is logged, not rethrown.
				serverLogger.error("NorsaniaOcrCommonIDScanResult e: " + e.toString());
			}
		}
	}
	
	/**
	 * Passes jumin's default-charset bytes through Util.encryptBufferToBuffer and stores the
	 * decoded output back in jumin, logging any failure.
	 */
	public void descryptResult() {
		if(jumin != "") {
			try {
				byte[] byteArray = jumin.getBytes();
				byteArray = Util.encryptBufferToBuffer(byteArray);
					String resultStr = new String(byteArray);
					if(resultStr != jumin) {
						jumin = resultStr;
					}
				} 
			catch(ScannerRuntimeExceptionWrapper e) {
				// As in encryptResult, a failure leaves jumin unchanged and does not reach the
				// caller.
				serverLogger.error("NorsaniaOcrCommonIDScanResult e: " + e.toString());
			}
		}
	}
	
	
	public String getName() {
		return name;
	}

	/**
	 * Reflects the last encryptResult or descryptResult call, if any, rather than the value given
	 * to the constructor.
	 */
	public String getJumin() {
		return jumin;
	}

	public String getIssuedDate() {
		return issuedDate;
	}

	public String getRegion() {
		return region;
	}
	
	public String getIdTruth() {
		return idTruth;
	}
	
	public double getFd_confidence() {
		return fd_confidence;
	}

	/**
	 * Returns the stored array itself, so writing into it changes this result.
	 */
	public byte[] getPortrait() {
		return portrait; 
	}
	
	public byte[] getMarkedImage(){
		return markedImage;
	}
	
	public byte[] getUnmarkedImage(){
		return unmarkedImage;
	}
	
	public byte[] getMarkedFrame() {
		return markedFrame;
	}

	public byte[] getUnmarkedFrame() {
		return unmarkedFrame;
	}
	
	public int getFrameWidth() {
		return frameWidth;
	}
	
	public int getFrameHeight() {
		return frameHeight;
	}
	
	/**
	 * Returns null unless setPortraitPath was called, and the same holds for every path getter
	 * below.
	 */
	public String getPortraitPath() {
		return this.portraitPath;
	}
	
	public String getMarkedImagePath() {
		return this.markedImagePath;
	}
	
	public String getUnmarkedImagePath() {
		return this.unmarkedImagePath;
	}
	
	public String getMarkedFramePath() {
		return this.markedFramePath;
	}
	
	public String getUnmarkedFramePath() {
		return this.unmarkedFramePath;
	}
	
	public String getOrgImagePath() {
		return this.orgImagePath;
	}
	
	/**
	 * Returns null unless the matching setter ran, because the constructor never sets rect fields.
	 */
	public String getRectIdNumber() {
        return this.rectIdNumber;
    }
    
	public String getRectLicenseNumber() {
        return this.rectLicenseNumber;
    }
    
	public String getRectIdIssueDate() {
        return this.rectIdIssueDate;
    }
	
	public String getRectOverseasResidents() {
        return this.rectOverseasResidents;
    }
	
	public String getRectKorPersonalNumber() {
        return this.rectKorPersonalNumber;
    }
	
	public String getRectPassportJuminNumber() {
        return this.rectPassportJuminNumber;
    }
	
	public String getRectPassportNumber() {
        return this.rectPassportNumber;
    }
	
	public String getRectPassportNumberMrz() {
        return this.rectPassportNumberMrz;
    }
	
	/**
	 * Jackson reads this is-prefixed boolean getter as the property "validation".
	 */
	public boolean isValidation() {
		return validation;
	}
	
	public float getFoundFace() {
		return foundFace;
	}
	
	public float getFoundEye() {
		return foundEye;
	}
	
	public long getFaceRecogTime() {
		return this.faceRecogTime;
	}
	
	/**
	 * The field carries the Util.FloatSerializer annotation, which controls how this value is
	 * written to JSON.
	 */
	public float getSpecularRatio() {
		return this.specularRatio;
	}

	/**
	 * Returns null when the constructor or setter was given null.
	 */
	public NorsaniaOcrResidentRegistrationScanResult getResidentRegistration() {
		return residentRegistration;
	}

	public NorsaniaOcrDriverLicenseScanResult getDriverLicense() {
		return driverLicense;
	}

	public NorsaniaOcrPassportScanResult getPassport() {
		return passport;
	}
	
	public NorsaniaOcrAlienBackScanResult getAlienBack() {
		return alienBack;
	}
	
		
	/**
	 * Unlike the constructor, these text setters do not map null to "".
	 */
	public void setName(String name)  {
		this.name = name;
	}
	
	/**
	 * Replacing jumin after encryptResult discards the transformed value, and the next transform
	 * call works on whatever is stored.
	 */
	public void setJumin(String jumin) {
		this.jumin = jumin;
	}
	
	public void setIssuedDate(String issuedDate) {
		this.issuedDate = issuedDate;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setIdTruth(String truth) {
		this.idTruth = truth;
	}
	
	public void setFd_confidence(double fc) {
		this.fd_confidence = fc;
	}
	
	/**
	 * Stores the array reference without making a copy.
	 */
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
	
	public void setFrameHeight(int frameHeight){
		this.frameHeight = frameHeight;
	}
	
	/**
	 * Path strings are stored as given; nothing here reads or writes files.
	 */
	public void setPortraitPath(String path) {
		this.portraitPath = path; 
	}
	
	public void setMarkedImagePath(String path) {
		this.markedImagePath = path;
	}
	
	public void setUnmarkedImagePath(String path) {
		this.unmarkedImagePath = path;
	}
	
	public void setMarkedFramePath(String path) {
		this.markedFramePath = path;
	}

	public void setUnmarkedFramePath(String path) {
		this.unmarkedFramePath = path;
	}
	
	public void setOrgImagePath(String path) {
		this.orgImagePath = path;
	}
	
	/**
	 * Rect setters are the only way these fields get values.
	 */
	public void setRectIdNumber(String rectIdNumber) {
		this.rectIdNumber = rectIdNumber;
	}
	
	public void setRectLicenseNumber(String rectLicenseNumber) {
		this.rectLicenseNumber = rectLicenseNumber;
	}
	
	public void setRectIdIssueDate(String rectIdIssueDate) {
		this.rectIdIssueDate = rectIdIssueDate;
	}
	
	public void setRectOverseasResidents(String rectOverseasResidents) {
		this.rectOverseasResidents = rectOverseasResidents;
	}
	
	public void setRectKorPersonalNumber(String rectKorPersonalNumber) {
		this.rectKorPersonalNumber = rectKorPersonalNumber;
	}
	
	public void setRectPassportJuminNumber(String rectPassportJuminNumber) {
		this.rectPassportJuminNumber = rectPassportJuminNumber;
	}
	
	public void setRectPassportNumber(String rectPassportNumber) {
		this.rectPassportNumber = rectPassportNumber;
	}
	
	public void setRectPassportNumberMrz(String rectPassportNumberMrz) {
		this.rectPassportNumberMrz = rectPassportNumberMrz;
	}
	
	public void setValidation(boolean validation) {
		this.validation = validation;
	}
	
	public void setFoundFace(float foundFace) {
		this.foundFace = foundFace;
	}
	
	public void setFoundEye(float foundEye) {
		this.foundEye = foundEye;
	}

	public void setFaceRecogTime(long time){
		this.faceRecogTime = time;
	}
	
	public void setSpecularRatio(float specularRatio){
		this.specularRatio = specularRatio;
	}
	
	/**
	 * Replaces the nested result; passing null leaves the property null in JSON.
	 */
	public void setResidentRegistration(NorsaniaOcrResidentRegistrationScanResult residentRegistration) {
		this.residentRegistration = residentRegistration;
	}
	
	public void setDriverLicense(NorsaniaOcrDriverLicenseScanResult driverLicense) {
		this.driverLicense = driverLicense;
	}
	
	public void setPassport(NorsaniaOcrPassportScanResult passport) {
		this.passport = passport;
	}
	
	public void setAlienBack(NorsaniaOcrAlienBackScanResult alienBack) {
		this.alienBack = alienBack;
	}
}
