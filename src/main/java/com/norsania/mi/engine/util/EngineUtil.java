/*
 * Static helpers for card scanning: place a centered guideline box on an OcrConfig, dash-format
 * 15- or 16-character card numbers, size NV21 buffers and trim strings while letting null pass.
 */
package com.norsania.mi.engine.util;

import com.norsania.mi.engine.CardScanner;
import com.norsania.mi.engine.OcrConfig;

public class EngineUtil {

	public static OcrConfig setGuideLine(OcrConfig oc, int prev_w, int prev_h, int angle){
		final float CARD_BOX_ROI_GUIDELINE_W_RATIO = 1.125f;
		
		int _prev_w = prev_w;
		int _prev_h = prev_h;
		boolean horizontal = false;
		// Only positive odd angles take this branch, because a negative odd angle gives -1. It
		// swaps width and height so the box is built in landscape space and swapped back when
		// stored.
		if(angle%2 == 1) {
			// 세로 배열
			horizontal = false;
			_prev_w = prev_h;
			_prev_h = prev_w;
		}
		else {
			// 가로배열
			horizontal = true;
			
		}
		
		// 가이드 라인 (카드 비율 960 x 604)
		final int g_w = Math.round(_prev_w / CARD_BOX_ROI_GUIDELINE_W_RATIO);
		final int g_h = Math.round(g_w * CardScanner.GUIDE_FHD_HEIGHT/CardScanner.GUIDE_FHD_WIDTH);
		// Example for a 1920x1080 preview: g_w = round(1920/1.125) = 1707, and g_x = (1920-1707)/2
		// = 106 by integer division.
		final int g_x = Math.round(_prev_w - g_w)/2;
		final int g_y = Math.round(_prev_h - g_h)/2;
		
		if(horizontal)
			oc.setGuideLine(g_x, g_y, g_w, g_h);
		else
			oc.setGuideLine(g_y, g_x, g_h, g_w);

		return oc;
	}
	
	public static String formattingCreditCardNumber(String cardNum) {
		String ret = cardNum;
		final int []_normal_forms ={4,4,4,4};
		final int []_s_forms ={4,6,5};

		int []_forms = null;
		
		if(cardNum != null) {
			int _len = cardNum.length();
			// 16 characters give 4-4-4-4 groups and 15 give 4-6-5 ("1234-567890-12345"); null or
			// any other length is returned unchanged.
			if(_len == 16)
				_forms = _normal_forms;
			else if(_len == 15)
				_forms = _s_forms;
				
			if(_forms != null) {
				ret = "";
				int _p = 0;
				for(int i=0; i<_forms.length; i++) {
					int _f = _forms[i];
					int _e = _p+_f;
					if(_e > _len)
						_e = _len;
					ret += cardNum.substring(_p, _e);
					if(i < _forms.length-1)
						ret += "-";
					_p += _f;
				}
			}
		}
		return ret;
	}

	public static int getNV21BufferSize(int width, int height) {
        if ((width<0) || (height<0)) {
            return 0;
        }
        // The Y plane is followed by interleaved chroma at half size rounded up, so 1920x1080
        // gives 2073600 + 960*540*2 = 3110400 bytes.
        return width*height + ((width+1)>>1)*((height+1)>>1)*2;
    }
	
	public static String getTrimString(String org) {
	    String ret = org;
	    if(org != null)
	        ret = org.trim();
	    return ret;
	}
}
