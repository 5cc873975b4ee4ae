package com.norsania.mi.lib.data;

import com.norsania.mi.data.InputDataWrapper;

/**
 * Adds nothing to InputDataWrapper. All three arguments go straight to super.
 */
public class InputData extends InputDataWrapper
{
	
	/**
	 * 입력데이터 컨테이너 생성자
	 * @param filename 파일 이름
	 * @param mimeType MIME 타입
	 * @param buffer 입력 데이터
	 */
	public InputData(String filename, String mimeType, byte[] buffer) {
		super(filename, mimeType, buffer);	
	}
}
