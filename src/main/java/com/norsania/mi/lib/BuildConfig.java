package com.norsania.mi.lib;

@SuppressWarnings("all")
public final class BuildConfig {
    public static final String NAME = "MachineEyeSDK";
    public static final String VERSION = "1.2.5";
    /**
     * true 일 경우 MAC_VALIDATION을 사용한다.
     */
    public static final boolean USE_MAC_VALIDATION = false;
    
    public static final float FACE_SCORE_THRESHOLD = 0.0f;
    public static final float SPECULAR_SCORE_THRESHOLD = 0.0f;
    
    /**
     * USE_MAC_VALIDATION=true 일 경우 VALID_MAC_LIST를 사용한다.
     */
    public static final String[] VALID_MAC_LIST = new String[] {};    
    
    private BuildConfig(){}
}
