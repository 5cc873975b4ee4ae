/*
 * Holds the outcome of one OCR scan (completion flag, result code, key, frame index, scanner and
 * result types, color flag, card, ID or giro payload and recognition time) and is serialized to
 * JSON in the key order declared on the class. Fields marked JsonIgnore (scan options,
 * preprocessed input, per-frame results and task flags) stay out of the JSON but feed
 * getAnalysisInfo, which packs them, together with which fields were recognized, into one compact
 * text summary. updateAnalysisInfo stores that summary in the analysisInfo field, so it should run
 * after every input it reads has been set. Helper setters copy image paths and mask rectangles
 * into the ID payload, and encryptResult delegates to it; all three do nothing when no ID payload
 * is attached.
 */
package com.norsania.mi.lib.data.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.norsania.mi.data.EdgeCorners;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.data.result.CreditCardScanResult;
import com.norsania.mi.data.result.GiroScanResult;
import com.norsania.mi.data.result.ScanResultWrapper;
import com.norsania.mi.data.result.ScanResultWrapper.FrameProcessingResult;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrResultType;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrScannerResultCode;
import com.norsania.mi.lib.engine.NorsaniaOcrScanner.NorsaniaOcrScannerType;
import com.norsania.mi.lib.engine.ScanOptions;
import com.norsania.mi.lib.util.ResultSaver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes the order of keys in serialized output; the listed names are the JSON property names for
 * the fields and getters below.
 */
@JsonPropertyOrder(value = {"complete", "result_code", "key", "frame_index", "scanner_type", "result_scan_type", "color", "recog_time",
        "credit_card", "id", "giro", "analysis_info"})
public class NorsaniaOcrScanResult
{
    boolean isComplete;
    // Serialized as the enum constant's name through getResultCode rather than directly.
    NorsaniaOcrScanner.NorsaniaOcrScannerResultCode resultCode;
    String key;
    // Also used by getAnalysisInfo as the position in frameScanResultList whose corners describe a
    // successful scan.
    int frameIndex;
    NorsaniaOcrScanner.NorsaniaOcrScannerType scannerType;
    NorsaniaOcrScanner.NorsaniaOcrResultType resultScanType;
    boolean isColor;
    CreditCardScanResult creditCard;
    NorsaniaOcrCommonIDScanResult id;
    GiroScanResult giro;
    // Set to -1 by the private constructor until a recognition time is stored.
    long recogTime;

    // Source of the eight setting digits in the analysis summary; when null, every one of those
    // digits reads 0.
    @JsonIgnore
    ScanOptions scanOpts;
    // Supplies the original input width and height and, on ERR_CANNOT_RECOG_CARD, the candidate
    // corners for the summary.
    @JsonIgnore
    PreprocessedData preprocessedData;
    // Per-frame results, indexed by frameIndex when reading the corners of a successful scan.
    @JsonIgnore
    List<ScanResultWrapper.FrameProcessingResult> frameScanResultList;
    // Four task outcome flags; a null array or any other length is summarized as 0000.
    @JsonIgnore
    boolean[] successTask;
    // Cached summary written by updateAnalysisInfo or setAnalysisInfo; it is not refreshed when
    // the inputs change.
    String analysisInfo;

    // Only the ID payload is encrypted here; credit card and giro results are left untouched, and
    // nothing happens when id is null.
    public void encryptResult()
    {
        if (id != null) {
            id.encryptResult();
        }
    }

    // READ_ONLY means the property is written out as the enum's name but ignored when JSON is read
    // back.
    @JsonProperty(value="result_code", access=JsonProperty.Access.READ_ONLY)
    public String getResultCode()
    {
        return resultCode.name();
    }

    @JsonIgnore
    private int getIntValue(String s) {
        // non-empty -> 1, null or empty -> 0
        return (s == null || "".equals(s)) ? 0 : 1;
    }
    @JsonIgnore
    private int getIntValue(boolean b) {
        return (b) ? 1 : 0;
    }

    // Snapshots getAnalysisInfo into the field; call it after scan options, preprocessed data,
    // frame results and task flags are in place, because later changes are not reflected.
    @JsonIgnore
    public void updateAnalysisInfo() {
        analysisInfo = getAnalysisInfo();
    }

    // Summary of scan settings, recognized fields, task flags, frame index, input size and detected corners
    public String getAnalysisInfo()
    {
        // Ten characters: the scanner type value zero-padded to two digits, then one 0/1 digit per
        // option in the order license number, issue date, region, license serial, license type,
        // find face, color test and angle limit. scannerType must be set, since its value is read
        // unconditionally. A scanner value of 3 with only license number and color test on gives
        // 0310000010.
        String settingField = String.format("%02d%1d%1d%1d%1d%1d%1d%1d%1d",
                scannerType.getValue(),
                (scanOpts != null) ? getIntValue(scanOpts.scanLicenseNumber) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.scanIssueDate) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.scanRegion) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.scanLicenseSerial) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.scanLicenseType) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.findFace) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.tryColorTest) : 0,
                (scanOpts != null) ? getIntValue(scanOpts.limitAngle) : 0);
        // Stays _ for any result type outside the five branches below, including a null
        // resultScanType.
        String recogFields = "_";
        if( resultScanType == NorsaniaOcrScanner.NorsaniaOcrResultType.DRIVER_LICENSE ) {
            // The driver-license fields come from the nested object; when it or id is missing,
            // those digits read 0.
            NorsaniaOcrDriverLicenseScanResult dl = (id != null) ? id.getDriverLicense() : null;
            String format = "%02d%1d%1d%1d%1d%1d%1d%1d%1d%1d";
            // Eleven characters: two-digit type, then presence of name, jumin, issued date,
            // region, driver number, serial and type, a face digit that is 1 when the face count
            // is above zero, and the color flag.
            recogFields = String.format(format,
                        resultScanType.getValue(),
                        (id != null) ? getIntValue(id.getName()) : 0,
                        (id != null) ? getIntValue(id.getJumin()) : 0,
                        (id != null) ? getIntValue(id.getIssuedDate()) : 0,
                        (id != null) ? getIntValue(id.getRegion()) : 0,
                        (dl != null) ? getIntValue(dl.getDriverNumber()) : 0,
                        (dl != null) ? getIntValue(dl.getDriverSerial()) : 0,
                        (dl != null) ? getIntValue(dl.getDriverType()) : 0,
                        (id != null) ? (id.getFoundFace() > 0) ? 1 : 0 : 0,
                        (isColor) ? 1 : 0);
        }else if( resultScanType == NorsaniaOcrScanner.NorsaniaOcrResultType.RESIDENT_REGISTRATION ) {
            // The expatriate digit is 1 only when getExpatriate equals true ignoring case, so TRUE
            // counts but yes does not.
            NorsaniaOcrResidentRegistrationScanResult rr = (id != null) ? id.getResidentRegistration() : null;
            String format = "%02d%1d%1d%1d%1d%1d%1d%1d%1d";
            // Ten characters; unlike the driver-license layout, this one carries the validation
            // flag and omits the driver fields.
            recogFields = String.format(format,
                    resultScanType.getValue(),
                    (id!=null) ? getIntValue(id.getName()) : 0,
                    (id!=null) ? getIntValue(id.getJumin()) : 0,
                    (id!=null) ? getIntValue(id.getIssuedDate()) : 0,
                    (id!=null) ? getIntValue(id.getRegion()) : 0,
                    (id!=null) ? (id.isValidation() ? 1 : 0) : 0,
                    (id!=null) ? (id.getFoundFace() > 0) ? 1 : 0 : 0,
                    (rr != null && "true".equalsIgnoreCase(rr.getExpatriate())) ? 1 : 0,
                    (isColor) ? 1 : 0);
        }else if( resultScanType == NorsaniaOcrScanner.NorsaniaOcrResultType.PASSPORT ) {
            NorsaniaOcrPassportScanResult pr = (id != null) ? id.getPassport() : null;
            // Twenty characters: two-digit type, the six common ID digits and color, then eleven
            // passport presence digits from nameKor through givenName.
            String format = "%02d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d%1d";
            recogFields = String.format(format,
                    resultScanType.getValue(),
                    (id!=null) ? getIntValue(id.getName()) : 0,
                    (id!=null) ? getIntValue(id.getJumin()) : 0,
                    (id!=null) ? getIntValue(id.getIssuedDate()) : 0,
                    (id!=null) ? getIntValue(id.getRegion()) : 0,
                    (id!=null) ? (id.isValidation() ? 1 : 0) : 0,
                    (id!=null) ? (id.getFoundFace() > 0) ? 1 : 0 : 0,
                    (isColor) ? 1 : 0,
                    (pr!=null) ? getIntValue(pr.getNameKor()) : 0,
                    (pr!=null) ? getIntValue(pr.getPassportNumber()) : 0,
                    (pr!=null) ? getIntValue(pr.getExpiryDate()) : 0,
                    (pr!=null) ? getIntValue(pr.getSex()) : 0,
                    (pr!=null) ? getIntValue(pr.getPassportType()) : 0,
                    (pr!=null) ? getIntValue(pr.getBirthday()) : 0,
                    (pr!=null) ? getIntValue(pr.getPersonalNumber()) : 0,
                    (pr!=null) ? getIntValue(pr.getIssuingCountry()) : 0,
                    (pr!=null) ? getIntValue(pr.getNationality()) : 0,
                    (pr!=null) ? getIntValue(pr.getSurName()) : 0,
                    (pr!=null) ? getIntValue(pr.getGivenName()) : 0
                    );
        }else if( resultScanType == NorsaniaOcrScanner.NorsaniaOcrResultType.ALIEN_REGISTRATION ) {

            // Nine characters: two-digit type, the six common ID digits, then color.
            String format = "%02d%1d%1d%1d%1d%1d%1d%1d";
            recogFields = String.format(format,
                    resultScanType.getValue(),
                    (id!=null) ? getIntValue(id.getName()) : 0,
                    (id!=null) ? getIntValue(id.getJumin()) : 0,
                    (id!=null) ? getIntValue(id.getIssuedDate()) : 0,
                    (id!=null) ? getIntValue(id.getRegion()) : 0,
                    (id!=null) ? (id.isValidation() ? 1 : 0) : 0,
                    (id!=null) ? (id.getFoundFace() > 0) ? 1 : 0 : 0,
                    (isColor) ? 1 : 0);
        }else if( resultScanType == NorsaniaOcrScanner.NorsaniaOcrResultType.GIRO) {
            // Six characters; the amount digit is 1 only for a positive amount, so a zero or
            // negative amount reads 0.
            String format = "%02d%1d%1d%1d%1d";
            recogFields = String.format(format,
                    resultScanType.getValue(),
                    (giro != null) ? getIntValue(giro.getGiroNum()) : 0,
                    (giro != null) ? getIntValue(giro.getCustomerRegNum()) : 0,
                    (giro != null) ? getIntValue(giro.getAmount() > 0) : 0,
                    (giro != null) ? getIntValue(giro.getGiroCode()) : 0);
        }

        // Task flags map to digits in array order, so {true,false,true,true} gives 1011.
        String initTask = "0000";
        if(successTask!=null && successTask.length == 4)
            initTask = String.format("%1d%1d%1d%1d",
                    (successTask[0]) ? 1 : 0,
                    (successTask[1]) ? 1 : 0,
                    (successTask[2]) ? 1 : 0,
                    (successTask[3]) ? 1 : 0);
        String index = String.valueOf(frameIndex);
        // Without preprocessed data, width and height become empty strings, leaving empty slots in
        // the summary such as 5, , , _.
        String inputWidth = (preprocessedData != null) ? String.valueOf(preprocessedData.getOriginalInputWidth()) : "";
        String inputHeight = (preprocessedData != null) ? String.valueOf(preprocessedData.getOriginalInputHeight()) : "";
        // _ means no corners were recorded.
        String firstCorners = "_";
        // On success, the corners come from the frame at frameIndex; an index at or beyond the
        // list size, a null corner object or a borders array that does not hold exactly eight
        // floats leaves _.
        if(resultCode == NorsaniaOcrScanner.NorsaniaOcrScannerResultCode.SUCCESS) {
            if (frameIndex < frameScanResultList.size()) {
                EdgeCorners corners = frameScanResultList.get(frameIndex).getCorners();
                if (corners != null) {
                    float[] borders = corners.getBorders();
                    if (borders != null && borders.length == 8) {
                        // Eight floats with three decimals each, in one parenthesized tuple.
                        firstCorners = String.format("(%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f)",
                                borders[0], borders[1], borders[2], borders[3], borders[4], borders[5], borders[6], borders[7]);
                    }
                }
            }
        }else if(resultCode == NorsaniaOcrScanner.NorsaniaOcrScannerResultCode.ERR_CANNOT_RECOG_CARD){
            // When no card was recognized, up to the first three candidate corner sets from
            // preprocessing are listed, separated by commas.
            if(preprocessedData != null){
                List<EdgeCorners> edgeCornersList;
                edgeCornersList = preprocessedData.getCornerList();
                int max_num = 3;

                if(edgeCornersList != null){
                    // Caps the loop at three entries: with five candidates only indexes 0 to 2 are
                    // read, with one only index 0.
                    max_num = Math.min(max_num, edgeCornersList.size());
                    for(int i = 0; i < max_num; i ++){
                        // A non-empty list replaces _ with an empty string, so if every candidate
                        // is null or malformed the slot is empty rather than _; an empty list
                        // keeps _.
                        if( i == 0){
                            firstCorners = "";
                        }

                        EdgeCorners eachEdge = edgeCornersList.get(i);
                        if(eachEdge != null){
                            float[] borders = eachEdge.getBorders();
                            if (borders != null && borders.length == 8) {
                                String eachCorner = String.format("(%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f)",
                                        borders[0], borders[1], borders[2], borders[3], borders[4], borders[5], borders[6], borders[7]);
                                // Separators go only between appended tuples, because the string
                                // stays empty until the first one is added.
                                if(!firstCorners.isEmpty())
                                    firstCorners += ",";
                                firstCorners += eachCorner;
                            }
                        }
                    }
                }
            }
        }

        // Seven comma-separated parts in parentheses, e.g. (0310000010, 02111100001, 1011, 2,
        // 1280, 720, _).
        return String.format("(%s, %s, %s, %s, %s, %s, %s)",
                settingField, recogFields, initTask, index, inputWidth, inputHeight, firstCorners);
    }

    // Routes a saved image path to the matching ID field by image type; unlisted types and a null
    // id are ignored.
    @JsonIgnore
    public void setIdImagePath(String path, ResultSaver.ImageType imageType){
        if(id != null){
            switch (imageType){
                case PORTRAIT:
                    id.setPortraitPath(path);
                    break;
                case MARKED_CARD:
                    id.setMarkedImagePath(path);
                    break;
                case UNMARKED_CARD:
                    id.setUnmarkedImagePath(path);
                    break;
                case MARKED_FRAME:
                    id.setMarkedFramePath(path);
                    break;
                case UNMARKED_FRAME:
                    id.setUnmarkedFramePath(path);
                    break;
                case ORG_FRAME:
                    id.setOrgImagePath(path);
                    break;
                default:
                    break;
            }

        }
    }

    // Each array must hold at least four ints; the first four are joined with commas, so
    // {12,40,200,36} is stored as 12,40,200,36. The arrays map in order to the ID number, license
    // number, issue date and overseas residents rectangles, and none of them is read when id is
    // null.
    @JsonIgnore
    public void setIdMaskRect(int[] mask_rect_id_number_array,
                              int[] mask_rect_license_number_array,
                              int[] rect_id_issue_date_array,
                              int[] rect_id_overseas_residents_array){

        if(id != null){
            int[] rect = null;
            String str = null;

            rect = mask_rect_id_number_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectIdNumber(str);

            rect = mask_rect_license_number_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectLicenseNumber(str);

            rect = rect_id_issue_date_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectIdIssueDate(str);

            rect = rect_id_overseas_residents_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectOverseasResidents(str);
        }
    }

    // Same four-int formatting as setIdMaskRect, for the passport rectangles; the second passport
    // number array goes to the MRZ field.
    @JsonIgnore
    public void setPassportMaskRect(int[] mask_rect_kor_personal_num_array,
                                    int[] mask_rect_passport_jumin_num_array,
                                    int[] mask_rect_passport_num1_array,
                                    int[] mask_rect_passport_num2_array){
        if(id != null){
            int[] rect = null;
            String str = null;

            rect = mask_rect_kor_personal_num_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectKorPersonalNumber(str);

            rect = mask_rect_passport_jumin_num_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectPassportJuminNumber(str);

            rect = mask_rect_passport_num1_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectPassportNumber(str);

            rect = mask_rect_passport_num2_array;
            str = Integer.toString(rect[0])+","+Integer.toString(rect[1])+","+Integer.toString(rect[2])+","+Integer.toString(rect[3]);
            id.setRectPassportNumberMrz(str);

        }

    }


    // Defaults describe an unfinished scan: incomplete, ERR_CANNOT_RECOG_CARD, no payloads,
    // recogTime -1 and an empty frame list. Being private, it is reachable only from inside the
    // class or through reflection, such as a JSON binder.
    private NorsaniaOcrScanResult()
    {
        isComplete = false;
        resultCode = NorsaniaOcrScanner.NorsaniaOcrScannerResultCode.ERR_CANNOT_RECOG_CARD;
        creditCard = null;
        id = null;
        giro = null;
        isColor = false;
        recogTime = -1;
        frameScanResultList = new ArrayList<>();
    }

    public boolean isComplete() {
        return isComplete;
    }

    public String getKey() {
        return key;
    }
    public int getFrameIndex() {
        return frameIndex;
    }
    public NorsaniaOcrScannerType getScannerType() {
        return scannerType;
    }
    public NorsaniaOcrResultType getResultScanType() {
        return resultScanType;
    }
    public boolean isColor() {
        return isColor;
    }
    public CreditCardScanResult getCreditCard() {
        return creditCard;
    }
    public NorsaniaOcrCommonIDScanResult getId() {
        return id;
    }
    public GiroScanResult getGiro() {
        return giro;
    }
    public long getRecogTime() {
        return recogTime;
    }
    public ScanOptions getScanOpts() {
        return scanOpts;
    }
    public PreprocessedData getPreprocessedData() {
        return preprocessedData;
    }
    // Returns the stored list itself, so changes a caller makes to it show up in later summaries.
    public List<FrameProcessingResult> getFrameScanResultList() {
        return frameScanResultList;
    }
    public boolean[] getSuccessTask() { return successTask; }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }
    public void setResultCode(NorsaniaOcrScannerResultCode resultCode) {
        this.resultCode = resultCode;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }
    public void setScannerType(NorsaniaOcrScannerType scannerType) {
        this.scannerType = scannerType;
    }
    public void setResultScanType(NorsaniaOcrResultType resultScanType) {
        this.resultScanType = resultScanType;
    }
    public void setColor(boolean color) {
        isColor = color;
    }
    public void setCreditCard(CreditCardScanResult creditCard) {
        this.creditCard = creditCard;
    }
    public void setId(NorsaniaOcrCommonIDScanResult id) {
        this.id = id;
    }
    public void setGiro(GiroScanResult giro) {
        this.giro = giro;
    }
    public void setRecogTime(long recogTime) {
        this.recogTime = recogTime;
    }
    public void setScanOpts(ScanOptions scanOpts) {
        this.scanOpts = scanOpts;
    }
    public void setPreprocessedData(PreprocessedData preprocessedData) {
        this.preprocessedData = preprocessedData;
    }
    public void setFrameScanResultList(List<FrameProcessingResult> frameScanResultList) {
        this.frameScanResultList = frameScanResultList;
    }
    // The array is kept by reference; it is summarized only when its length is exactly four.
    public void setSuccessTask(boolean[] successTask){this.successTask = successTask;}
    // Overwrites the cached summary directly without recomputing it from getAnalysisInfo.
    public void setAnalysisInfo(String analysisInfo) {this.analysisInfo = analysisInfo;}

    // Stores every argument as given, with none of the defaults the private constructor applies;
    // analysisInfo is taken as supplied rather than computed.
    public NorsaniaOcrScanResult(boolean isComplete, NorsaniaOcrScannerResultCode resultCode, String key, int frameIndex, NorsaniaOcrScannerType scannerType, NorsaniaOcrResultType resultScanType, boolean isColor, CreditCardScanResult creditCard, NorsaniaOcrCommonIDScanResult id, GiroScanResult giro, long recogTime, ScanOptions scanOpts, PreprocessedData preprocessedData, List<FrameProcessingResult> frameScanResultList, boolean[] successTask, String analysisInfo) {
        this.isComplete = isComplete;
        this.resultCode = resultCode;
        this.key = key;
        this.frameIndex = frameIndex;
        this.scannerType = scannerType;
        this.resultScanType = resultScanType;
        this.isColor = isColor;
        this.creditCard = creditCard;
        this.id = id;
        this.giro = giro;
        this.recogTime = recogTime;
        this.scanOpts = scanOpts;
        this.preprocessedData = preprocessedData;
        this.frameScanResultList = frameScanResultList;
        this.successTask = successTask;
        this.analysisInfo = analysisInfo;

    }

}
