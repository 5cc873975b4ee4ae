/*
 * Holds image data for a scan: original and working dimensions, NV21 and RGB buffers, a list of
 * detected corner sets and a result code. Lombok generates the accessors, both constructors and a
 * builder.
 */
package com.norsania.mi.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsania.mi.engine.ScannerWrapper;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class PreprocessedData {
	String inputMimeType;
	
	int originalInputWidth;
	int originalInputHeight;
	boolean scanSingleFrame;
	int width;
	int height;
	
	/**
	 * Jackson skips this buffer when serializing, and rgbBuffer below is skipped the same way.
	 */
	@JsonIgnore
	byte[] nv21Buffer;
	@JsonIgnore
	byte[] rgbBuffer;	
	
	

	@Builder.Default	List<EdgeCorners> cornerList = defaultCornerList();
	ScannerWrapper.ScannerResultCode resultCode;

	private static List<EdgeCorners> defaultCornerList() {
		return new ArrayList<EdgeCorners>();
	}
	
	/**
	 * Null corners are ignored, so the list never gains a null entry through this method.
	 */
	public void addCorners(EdgeCorners corners){
		if(corners != null)
			cornerList.add(corners);
	}
	
	/**
	 * Null corners are ignored, and an index outside 0..size makes the list's add throw.
	 */
	public void addCorners(int indexToInsert, EdgeCorners corners){
		if(corners != null)
			cornerList.add(indexToInsert, corners);
	}
}
