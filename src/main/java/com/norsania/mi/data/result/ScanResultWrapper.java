/*
 * Holds the outcome of one card scan: the result code, scanner type, file paths of the portrait
 * and of marked and unmarked images and frames, the parsed detail, plus internal timing, per-frame
 * results and rectangle arrays. Only fields without @JsonIgnore are meant for serialized output;
 * the others stay in memory for the caller. A caller builds it with a scanner type and result
 * code, then fills the rest through setters. Per-frame results can be appended through a
 * synchronized method, so several callers may add to the same wrapper.
 */
package com.norsania.mi.data.result;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.norsania.mi.data.EdgeCorners;
import com.norsania.mi.data.PreprocessedData;
import com.norsania.mi.engine.ScannerWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes the order of the serialized keys; any serialized property not named here is written after
 * the listed ones.
 */
@JsonPropertyOrder({"complete","result_code","key","frame_index","scanner_type","color","recog_time","portrait_path","marked_image_path","unmarked_image_path","marked_frame_path","unmarked_frame_path","scan_detail"})
public class ScanResultWrapper{
	// Until setters run, a wrapper reports an incomplete scan with a cannot-recognise result code
	// and scanner type ID_AUTO; the public constructor then replaces the type and code with its
	// arguments.
	boolean isComplete = false;
	ScannerWrapper.ScannerResultCode resultCode = ScannerWrapper.ScannerResultCode.ERR_CANNOT_RECOG_CARD;
	String key = null;
	int frameIndex = 0;
	ScannerWrapper.ScannerType scannerType = ScannerWrapper.ScannerType.ID_AUTO;
	boolean isColor = false;

	// Stays 0 unless setRecogTime is called; nothing here computes it from the timing lists below.
	long recogTime = 0;

	String portraitPath = null;
	
	String markedImagePath = null;
	
	String unmarkedImagePath = null;
	
	String markedFramePath = null;
	
	String unmarkedFramePath = null;
	
	ScanResult scanDetail = null;

	// Held only in memory and never serialized; null until setPreprocessedData is called.
	@JsonIgnore PreprocessedData preprocessedData;

	// Allocated empty by the private constructor, so appends work right away;
	// setFrameScanResultList may later replace it, even with null.
	@JsonIgnore List<FrameProcessingResult> frameScanResultList;

	// No default array; getSuccessTask returns null until setSuccessTask is called.
	@JsonIgnore boolean[] successTask;

	// These timing fields are public as well as exposed through getters and setters, so they can
	// be written either way; scalars start at 0 and lists at null.
	@JsonIgnore public long convertNv21Time ;
	@JsonIgnore public long detectCardTime ;
	@JsonIgnore public long callTotalTime ;
	@JsonIgnore public ArrayList<Long> cropTimeList ;
	@JsonIgnore public ArrayList<Long> recogTimeList;
	@JsonIgnore public ArrayList<Long> rotateTimeList;
	@JsonIgnore public long accEngineRecogTime;
	
	// Each rectangle array stays null until its setter runs, so readers must check for null before
	// reading elements.
	@JsonIgnore public int[] mask_rect_id_number_array ;
	@JsonIgnore public int[] mask_rect_license_number_array ;
	@JsonIgnore public int[] rect_id_issue_date_array ;
	@JsonIgnore public int[] rect_id_overseas_residents_array ;

	@JsonIgnore	public int[] mask_rect_kor_personal_num_array ;
	@JsonIgnore public int[] mask_rect_passport_jumin_num_array ;
	@JsonIgnore public int[] mask_rect_passport_num1_array ;
	@JsonIgnore public int[] mask_rect_passport_num2_array ;

	// Reachable only through this() in the public constructor. It repeats the null and zero values
	// that the field initializers already give, and its one real effect is allocating the frame
	// result list.
	private ScanResultWrapper() {
		portraitPath = null;
		markedImagePath = null;
		unmarkedImagePath = null;
		markedFramePath = null;
		unmarkedFramePath = null;
		convertNv21Time = 0;
		detectCardTime = 0;
		callTotalTime = 0;
		cropTimeList = null;
		recogTimeList = null;
		rotateTimeList = null;
		accEngineRecogTime = 0;

		frameScanResultList = new ArrayList<>();
		
		mask_rect_id_number_array= null;
		mask_rect_license_number_array= null;
		rect_id_issue_date_array= null;
		rect_id_overseas_residents_array= null;
		mask_rect_kor_personal_num_array= null;
		mask_rect_passport_jumin_num_array= null;
		mask_rect_passport_num1_array= null;
		mask_rect_passport_num2_array= null;

	}

	// Calls the private constructor first so the frame list exists, then overwrites the default
	// scanner type and result code; passing null for either is stored as given.
	public ScanResultWrapper(ScannerWrapper.ScannerType scannerType, ScannerWrapper.ScannerResultCode resultCode) {
		this();
		this.scannerType = scannerType;
		this.resultCode = resultCode;
	}

	// Locks on this wrapper, so concurrent appends do not corrupt the list. A null frame result is
	// dropped, and if the list was replaced with null, every append is silently skipped.
	public synchronized void addFrameProcessingResult(FrameProcessingResult frameResult){
		if(frameScanResultList != null && frameResult != null) {
			frameScanResultList.add(frameResult);
		}
	}

	public boolean isComplete() {
		return isComplete;
	}

	public ScannerWrapper.ScannerResultCode getResultCode() {
		return resultCode;
	}

	public String getKey() {
		return key;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public ScannerWrapper.ScannerType getScannerType() {
		return scannerType;
	}

	public boolean isColor() {
		return isColor;
	}

	public long getRecogTime() {
		return recogTime;
	}

	public String getPortraitPath() {
		return portraitPath;
	}

	public String getMarkedImagePath() {
		return markedImagePath;
	}

	public String getUnmarkedImagePath() {
		return unmarkedImagePath;
	}

	public String getMarkedFramePath() {
		return markedFramePath;
	}

	public String getUnmarkedFramePath() {
		return unmarkedFramePath;
	}

	public ScanResult getScanDetail() {
		return scanDetail;
	}

	public PreprocessedData getPreprocessedData() {
		return preprocessedData;
	}

	// Returns the stored list itself, not a copy, so changes made by the caller show up in this
	// wrapper, and it is null if setFrameScanResultList(null) was called.
	public List<FrameProcessingResult> getFrameScanResultList() {
		return frameScanResultList;
	}

	public boolean[] getSuccessTask() {
		return successTask;
	}

	public void setComplete(boolean complete) {
		isComplete = complete;
	}

	public void setResultCode(ScannerWrapper.ScannerResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public void setScannerType(ScannerWrapper.ScannerType scannerType) {
		this.scannerType = scannerType;
	}

	public void setColor(boolean color) {
		isColor = color;
	}

	public void setRecogTime(long recogTime) {
		this.recogTime = recogTime;
	}

	public void setPortraitPath(String portraitPath) {
		this.portraitPath = portraitPath;
	}
	
	public void setMarkedImagePath(String markedImagePath) {
		this.markedImagePath = markedImagePath;
	}
	
	public void setUnmarkedImagePath(String unmarkedImagePath) {
		this.unmarkedImagePath = unmarkedImagePath;
	}
	
	public void setMarkedFramePath(String markedFramePath) {
		this.markedFramePath = markedFramePath;
	}
	
	public void setUnmarkedFramePath(String unmarkedFramePath) {
		this.unmarkedFramePath = unmarkedFramePath;
	}

	public void setScanDetail(ScanResult scanDetail) {
		this.scanDetail = scanDetail;
	}

	public void setPreprocessedData(PreprocessedData preprocessedData) {
		this.preprocessedData = preprocessedData;
	}

	// Replaces the list the constructor allocated; with null, later addFrameProcessingResult calls
	// do nothing and getFrameScanResultList returns null.
	public void setFrameScanResultList(List<FrameProcessingResult> frameScanResultList) {
		this.frameScanResultList = frameScanResultList;
	}

	public void setSuccessTask(boolean[] successTask) {
		this.successTask = successTask;
	}

	public long getConvertNv21Time() {
		return convertNv21Time;
	}

	public long getDetectCardTime() {
		return detectCardTime;
	}

	public long getCallTotalTime() {
		return callTotalTime;
	}

	// The three time lists start as null and are returned as stored, not copied.
	public ArrayList<Long> getCropTimeList() {
		return cropTimeList;
	}

	public ArrayList<Long> getRecogTimeList() {
		return recogTimeList;
	}

	public ArrayList<Long> getRotateTimeList() {
		return rotateTimeList;
	}

	public long getAccEngineRecogTime() {
		return accEngineRecogTime;
	}

	// Assigns directly; the public field can also be written without this setter.
	public void setConvertNv21Time(long convertNv21Time) {
		this.convertNv21Time = convertNv21Time;
	}

	public void setDetectCardTime(long detectCardTime) {
		this.detectCardTime = detectCardTime;
	}

	public void setCallTotalTime(long callTotalTime) {
		this.callTotalTime = callTotalTime;
	}

	public void setCropTimeList(ArrayList<Long> cropTimeList) {
		this.cropTimeList = cropTimeList;
	}

	public void setRecogTimeList(ArrayList<Long> recogTimeList) {
		this.recogTimeList = recogTimeList;
	}

	public void setRotateTimeList(ArrayList<Long> rotateTimeList) {
		this.rotateTimeList = rotateTimeList;
	}

	public void setAccEngineRecogTime(long accEngineRecogTime) {
		this.accEngineRecogTime = accEngineRecogTime;
	}

	// Returns the stored array itself, so writing into it changes this wrapper's copy.
	public int[] getMask_rect_id_number_array() {
		return mask_rect_id_number_array;
	}

	public int[] getMask_rect_license_number_array() {
		return mask_rect_license_number_array;
	}

	public int[] getRect_id_issue_date_array() {
		return rect_id_issue_date_array;
	}
	
	public int[] getRect_id_overseas_residents_array(){
		return rect_id_overseas_residents_array;
	}

	public int[] getMask_rect_kor_personal_num_array() {
		return mask_rect_kor_personal_num_array;
	}

	public int[] getMask_rect_passport_jumin_num_array() {
		return mask_rect_passport_jumin_num_array;
	}

	public int[] getMask_rect_passport_num1_array() {
		return mask_rect_passport_num1_array;
	}

	public int[] getMask_rect_passport_num2_array() {
		return mask_rect_passport_num2_array;
	}

	// Keeps a reference to the caller's array rather than copying it.
	public void setMask_rect_id_number_array(int[] mask_rect_id_number_array) {
		this.mask_rect_id_number_array = mask_rect_id_number_array;
	}

	public void setMask_rect_license_number_array(int[] mask_rect_license_number_array) {
		this.mask_rect_license_number_array = mask_rect_license_number_array;
	}

	public void setRect_id_issue_date_array(int[] rect_id_issue_date_array) {
		this.rect_id_issue_date_array = rect_id_issue_date_array;
	}

	public void setRect_id_overseas_residents_array(int[] rect_id_overseas_residents_array) {
		this.rect_id_overseas_residents_array = rect_id_overseas_residents_array;
	}

	public void setMask_rect_kor_personal_num_array(int[] mask_rect_kor_personal_num_array) {
		this.mask_rect_kor_personal_num_array = mask_rect_kor_personal_num_array;
	}

	public void setMask_rect_passport_jumin_num_array(int[] mask_rect_passport_jumin_num_array) {
		this.mask_rect_passport_jumin_num_array = mask_rect_passport_jumin_num_array;
	}

	public void setMask_rect_passport_num1_array(int[] mask_rect_passport_num1_array) {
		this.mask_rect_passport_num1_array = mask_rect_passport_num1_array;
	}

	public void setMask_rect_passport_num2_array(int[] mask_rect_passport_num2_array) {
		this.mask_rect_passport_num2_array = mask_rect_passport_num2_array;
	}

	// Records what happened to one frame: where the card corners were found, the frame size,
	// whether it was upside down, which task and thread handled it, the detail it produced, and a
	// time value. D limits the detail to a ScanResult subtype; the outer list stores it without a
	// type argument, so D is lost when results are read back from that list.
	public static class FrameProcessingResult<D extends ScanResult>{
		EdgeCorners corners;
		int width;
		int height;
		/**
		 * The all-arguments constructor below is the only constructor and always assigns this, so
		 * the false initializer never survives construction.
		 */
		boolean upsideDown = false;
		/**
		 * Free-form labels stored as given, with no check against a fixed set of values.
		 */
		String taskType;
		String threadName;
		D scanDetail;
		long time;

		public EdgeCorners getCorners() {
			return corners;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isUpsideDown() {
			return upsideDown;
		}

		public String getTaskType() {
			return taskType;
		}

		public String getThreadName() {
			return threadName;
		}

		public D getScanDetail() {
			return scanDetail;
		}

		public long getTime() {
			return time;
		}

		public void setCorners(EdgeCorners corners) {
			this.corners = corners;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setUpsideDown(boolean upsideDown) {
			this.upsideDown = upsideDown;
		}

		public void setTaskType(String taskType) {
			this.taskType = taskType;
		}

		public void setThreadName(String threadName) {
			this.threadName = threadName;
		}

		public void setScanDetail(D scanDetail) {
			this.scanDetail = scanDetail;
		}

		public void setTime(long time) {
			this.time = time;
		}

		/**
		 * Copies each argument into its field without checks, so null corners, labels or detail,
		 * and zero or negative sizes, are stored as passed.
		 */
		public FrameProcessingResult(EdgeCorners corners, int width, int height, boolean upsideDown, String taskType, String threadName, D scanDetail, long time) {
			this.corners = corners;
			this.width = width;
			this.height = height;
			this.upsideDown = upsideDown;
			this.taskType = taskType;
			this.threadName = threadName;
			this.scanDetail = scanDetail;
			this.time = time;
		}
	}
}
