package com.norsania.mi;

public final class BuildConfig {
	public static final String VERSION = "1.3.0";

	public static final String NAME = "MachineEye"; 

	public static final String RELEASE_DATE = "2022.09.28";

	
	public static final boolean BUILD_FOR_DEBUG_TO_ERROR = false;
	
	public static final String LOGGER_NAME = "com.norsania.mi.engine";
	
	public static final String LIB_FACE_DETECTION_TYPE = "opencv";
	
	public static final boolean AUTHENTICATION_BY_LICENSE_SERVER = false;

    public static final boolean MERGE_QJPEG_SO_LIBS = true;
    
	public static final int REQUIRED_MAJOR_VERSION  = 1;

	public static final int REQUIRED_MINOR_VERSION  = 0;
	
	public static final int REQUIRED_PATCH_VERSION  = 0;
	
    public static final boolean USE_FEATURE_BASED_TASK = false;

    public static final boolean USE_WHOLE_IMAGE_FOR_CROP = true;

    public static final boolean DISABLE_IMAGE_FOR_LOW_RESOLUTION = false;

    public static final int LOW_RESOLUTION_THRESH = 0;
    
	private BuildConfig() {
	}	
}
