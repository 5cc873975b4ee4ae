/*
 * Collects static helpers used around a scanner: JSON conversion through one shared Jackson
 * mapper, PNG and JPEG encoding of raw four-byte-per-pixel image buffers, AES encryption keyed
 * from small key files, file output, reflection-based field maps, and MAC address listing. The
 * mapper is configured once in the static block before any JSON method runs, so every JSON read
 * and write shares those settings. writeBufferToFile and encryptBufferToBuffer read a key file
 * when it exists and pass it to encrypt, which pads the key the same way decrypt does so the two
 * stay compatible.
 */
package com.norsania.mi.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.norsania.mi.engine.ScannerWrapper;
import com.norsania.mi.exception.ScannerEngineVersionExceptionWrapper;
import com.norsania.mi.exception.ScannerInitExceptionWrapper;
import com.norsania.mi.exception.ScannerRuntimeExceptionWrapper;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class
 */
public class Util {
	private static Logger serverLogger = LoggerFactory.getLogger("com.norsania.mi.log");
	private static final int MAX_DECIMAL_PLACES = 10;
	/**
	 * Shared by every JSON method, so changing its configuration changes the output of all of
	 * them.
	 */
	private static ObjectMapper om = new ObjectMapper();
	
    static {
        // NON_ABSENT drops null and absent Optional properties, SNAKE_CASE writes a field such as
        // scanResult as scan_result, and the last setting drops map entries whose value is null.
        om.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
        om.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        om.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
         
    }
	
	/**
	 * Writes a float as a plain decimal with exactly MAX_DECIMAL_PLACES fractional digits,
	 * starting from the float's exact binary value; for example 0.1f, stored as
	 * 0.10000000149011611938..., is written as 0.1000000015 after half-even rounding.
	 */
	public static class FloatSerializer extends JsonSerializer<Float> {
	  	    @Override
	  	    public void serialize(Float value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
	  	        BigDecimal d = new BigDecimal(value.floatValue()).setScale(MAX_DECIMAL_PLACES, BigDecimal.ROUND_HALF_EVEN);
	  	        gen.writeNumber(d.toPlainString());
	  	    }
	}

    /**
     * serialize ScanResult to JSON string
     * @param obj
     * @return
     */
    public static String getJSONString(Object obj) {
        // Stays null when serialization fails, so callers get null instead of an exception and
        // must check for it.
        String ret = null;
        try {
            ret = om.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            serverLogger.error("failed to convert scan result to json string. message: ", e);
        }
        return ret;
    }

    /**
     * serialize ScanResult to JSON string
     * @param obj
     * @return
     */
    public static String getJSONPrettyString(Object obj) {
        String ret = null;
        try {
            ret = om.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            serverLogger.error("failed to convert scan result to json string. message: ", e);
        }

        return ret;
    }

    /**
     * Parses into plain Jackson collections, so nested objects come back as maps and arrays as
     * lists; the cast to the caller's key and value types is unchecked, and any parse failure
     * yields null.
     */
    public static <K, V> Map<K, V> getMapFromJson(String json) {
        try {
            return om.readValue(json, Map.class);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Unlike getMapFromJson, a parse failure is thrown to the caller rather than turned into null.
     */
    public static <T> T readObjectFromJson(String json, Class<T> valueType)
            throws IOException{
        return om.readValue(json, valueType);
    }
        
    
    /**
     * get encoded RGBA8888 buffer
     * @param width
     * @param height
     * @param channel
     * @param buffer
     * @return Buffered encoded PNG
     * @throws IOException 
     */
    
    public static byte[] getBufferedPngFromRGBA8888Buffer(int width, int height,int channel, byte[] buffer) throws IOException
    {

    	byte[] pngBuffer=null;

		// A null or empty buffer yields null rather than an empty image.
		if(buffer==null||buffer.length==0)
			return null;
			
    	// Within each pixel, red is read from byte 0, green from 1, blue from 2 and alpha from 3.
    	int[]bandOffsets = new int[]{0,1,2,3};
    	// sRGB with a non-premultiplied alpha band and one byte per band, matching the raster
    	// built below.
    	ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
    			true,false, Transparency.TRANSLUCENT,DataBuffer.TYPE_BYTE);
    	DataBuffer dataBuffer = new DataBufferByte(buffer,buffer.length);
    	// Row stride is channel*width and pixel stride is channel; with width 640 and channel 4
    	// each row spans 2560 bytes, so the buffer must hold height times that many bytes.
    	WritableRaster photoRaster = Raster.createInterleavedRaster(dataBuffer, width, height, channel*width,(channel),bandOffsets,null);
    	BufferedImage bi= new BufferedImage(colorModel,photoRaster,colorModel.isAlphaPremultiplied(),null);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	// Encodes to PNG in memory; the bytes are taken from the stream afterwards.
    	ImageIO.write(bi, "png", baos);
    	pngBuffer = baos.toByteArray();
    	baos.close();    		
    	
	 	return pngBuffer;
   }

   /**
     * get encoded BGRA8888 buffer
     * @param width
     * @param height
     * @param channel
     * @param buffer
     * @return Buffered encoded PNG
     * @throws IOException 
     */
    
    public static byte[] getBufferedPngFromBGRA8888Buffer(int width, int height,int channel, byte[] buffer) throws IOException
    {

    	byte[] pngBuffer=null;

		if(buffer==null||buffer.length==0)
			return null;
			
    	// Reading red from byte 2, green from 1, blue from 0 and alpha from 3 turns BGRA memory
    	// into an RGBA image without copying or swapping bytes.
    	int[] bandOffsets =  new int[]{2,1,0,3};
    	ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
    			true,false, Transparency.TRANSLUCENT,DataBuffer.TYPE_BYTE);
    	DataBuffer dataBuffer = new DataBufferByte(buffer,buffer.length);
    	WritableRaster photoRaster = Raster.createInterleavedRaster(dataBuffer, width, height, channel*width,(channel),bandOffsets,null);
    	BufferedImage bi= new BufferedImage(colorModel,photoRaster,colorModel.isAlphaPremultiplied(),null);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ImageIO.write(bi, "png", baos);
    	pngBuffer = baos.toByteArray();
    	baos.close();    		
    	
	 	return pngBuffer;
   }


    
    /**
     * get encoded RGBA8888 buffer
     * @param width
     * @param height
     * @param channel
     * @param buffer
     * @return Buffered encoded JPEG
     * @throws ScannerInitExceptionWrapper 
     * @throws ScannerEngineVersionExceptionWrapper 
     */
    
    public static byte[] getBufferedJpgFromRGBA8888Buffer(int width, int height,int channel, byte[] buffer) 
    		throws ScannerInitExceptionWrapper, ScannerEngineVersionExceptionWrapper
    {
    	byte[] jpgBuffer = null;
		if(buffer==null||buffer.length==0)
			return null;
		
		// JPEG encoding is delegated to the scanner engine singleton, which can throw its init or
		// version exceptions here.
		jpgBuffer = ScannerWrapper.getInstance().getEncodedJpegBufferFromRGBA8888Buffer(buffer, width, height);
		return jpgBuffer;
    }
    
    private static byte[] pad(byte[] data){

        // Zero bytes fill the key past its length to a multiple of 16, so a 16-byte key becomes 32
        // bytes, as the data it already encrypted needs. A 32-byte key is used as it is.
        int padding = data.length == 32 ? 0 : 16-(data.length % 16);

        // The new array starts as zeros, so only the original key bytes are copied in; a 20-byte
        // key gets 12 zero bytes and becomes 32.
        byte[] paddedData = new byte[data.length+padding];
        System.arraycopy(data, 0, paddedData, 0, data.length);

        return paddedData;
    }
 
    public static byte[] encrypt(byte[] raw, byte[] clear, boolean encodeBase64) throws Exception 
    {
    	// decrypt pads the key the same way, so the same key file bytes give the same AES key in
    	// both directions.
    	raw = pad(raw);
    	
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // Both methods request the same plain "AES" transformation, so mode and padding come from
        // the same provider defaults and their ciphertexts match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        
        if(encodeBase64) 
        {
        	byte[] base64 = Base64.getEncoder().encode(encrypted);
            // The raw ciphertext is zeroed once its Base64 form exists, and the Base64 ASCII bytes
            // are returned instead.
            Arrays.fill(encrypted, (byte) 0);
            encrypted = base64;
        }

        return encrypted;
    }
 
    /**
     * encodeBase64 must match the flag used when encrypting: when true the input is treated as
     * Base64 text and decoded before decryption.
     */
    public static byte[] decrypt(byte[] raw, byte[] encrypted, boolean encodeBase64) throws Exception 
    {
    	raw = pad(raw);
    	
    	byte[] encryptedBuffer = null;
    	if(encodeBase64)
    	{
    		encryptedBuffer = Base64.getDecoder().decode(encrypted);
    	}
    	else {
    		encryptedBuffer = encrypted;
    	}
    	
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encryptedBuffer);
        return decrypted;
    }
	
	public static byte[] convertFileToByteArray(File file) {
		FileInputStream fis = null;
		byte[] byteArray = null;
		// create FileInputStream which obtains input bytes from a file in a file
		// system
		// FileInputStream is meant for reading streams of raw bytes such as image
		// data. For reading streams of characters, consider using FileReader.
		try {
			// The array is sized from the file length before the file is opened, so it matches the
			// file as it was at that moment.
			byteArray = new byte[(int) file.length()];
			fis = new FileInputStream(file);
			//convert file into array of bytes
			fis.read(byteArray);
		} catch (IOException e) {
			e.printStackTrace();
			// Returning null on a read error makes callers behave as if no key file existed.
			byteArray = null;
		}
		finally {
			// close FileInputStream
			try {
				if(fis != null)
				  fis.close();
				} 
			catch (IOException e) {
					e.printStackTrace();
				}
		}
			return byteArray;
	}
    
	/**
	 * Write buffer to file
	 * @param buffer
	 * @param savePath
	 * @throws IOException
	 * @throws ScannerRuntimeExceptionWrapper 
	 */
	public static void writeBufferToFile(byte[] buffer, Path savePath) throws IOException, ScannerRuntimeExceptionWrapper
	{
		// Only null is rejected; an empty array still produces an empty output file.
		if(buffer==null)
			throw new ScannerRuntimeExceptionWrapper("Failed to write buffer to file: the buffer is empty.");
		
		// The key path is relative to the working directory; when the key exists, an encrypted
		// copy is written first to the save path plus ".encrypt", so /out/a.png also produces
		// /out/a.png.encrypt.
		File file = new File("./key/image_key.key");
		boolean isExists = file.exists();
		byte[] key=null;
		if(isExists)
		  key=convertFileToByteArray(file);
 
		if(key!=null) {
			byte[] ret = null;
			
			try
			{
				// Raw ciphertext with no Base64, since it goes straight into a binary file.
				ret = Util.encrypt(key, buffer, false);
			}
			catch(Exception e)
			{
				serverLogger.error("encrypt e: " + e.toString());
				throw new ScannerRuntimeExceptionWrapper("Failed to write buffer to file: encryption failed, " + e.toString());
			}

			// Creates or overwrites the .encrypt file beside the target path.
			FileOutputStream fosEnc = new FileOutputStream(savePath.toString()+".encrypt");
			FileChannel outChannelEnc = fosEnc.getChannel();
			
			try {
				if(ret!=null) {
					ByteBuffer bb = ByteBuffer.wrap(ret);
	    			if(bb!=null && outChannelEnc!=null) {
	    				outChannelEnc.write(bb);
	    			}
				}
			} finally {
				// Closes the channel before the stream that owns it, even when the write fails.
				if(outChannelEnc!=null) {
					outChannelEnc.close();
				}
				
				if(fosEnc!=null) {
				   fosEnc.close();
				}
			}
		}
		
		// The unencrypted file is written whether or not a key was found or an encrypted copy was
		// made.
		FileOutputStream fos = new FileOutputStream(savePath.toString());
		FileChannel outChannel= fos.getChannel();

		try {
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			if(bb!=null && outChannel!=null) {
		         outChannel.write(bb);
		    }
		} finally {
			if(outChannel!=null)
			      outChannel.close();
			
			if(fos!=null)
			      fos.close();	
		}
	}
	
	/**
	 * Uses a different key file from writeBufferToFile and Base64-encodes the result; with no
	 * readable key, the same array is returned unchanged.
	 */
	public static byte[]encryptBufferToBuffer(byte[] buffer) throws ScannerRuntimeExceptionWrapper {
		byte[]ret=null;
		
		if(buffer==null)
			throw new ScannerRuntimeExceptionWrapper("Failed to ecrypt buffer to buffer: the buffer is empty.");
		
		File file = new File("./key/result_key.key");
		boolean isExists = file.exists();
		byte[] key=null;
		if(isExists)
		  key=convertFileToByteArray(file);
 
		if(key!=null) {
			try
			{
				ret = Util.encrypt(key, buffer, true);
			}
			catch(Exception e)
			{
				serverLogger.error("encrypt e: " + e.toString());
				throw new ScannerRuntimeExceptionWrapper("Failed to encrypt buffer to buffer: " + e.toString());
			}			
		}
		else {
			ret=buffer;
		}
		
		return ret;
	}
	
	public static Map<String, Object> getMapFromResult(Object obj) throws NullPointerException, IllegalAccessException{
	
		Map<String, Object> map = new HashMap<String, Object>();
		// A null obj throws NullPointerException here, as the signature declares.
		Class<?> curClass = obj.getClass();
		boolean hasSuperClass = true;
		do{
			
		// Static and private fields are included too, since getDeclaredFields returns every field
		// declared on the class.
		Field[] fields = curClass.getDeclaredFields();
		
		for(Field field : fields){
		
		field.setAccessible(true);
		if(field.get(obj) == null){
		// Null fields are stored as empty strings, so the map holds no null values.
		map.put(field.getName(), "");	
		}
		else{
		// Subclass fields are stored first, so a superclass field with the same name overwrites
		// the subclass value.
		map.put(field.getName(),field.get(obj));
		}
		}
		// getSuperclass returns null after Object, which ends the walk up the hierarchy.
		curClass = curClass.getSuperclass();		
		if(curClass == null )
		{
			hasSuperClass = false;
		}
		
		}while(hasSuperClass);

		return map;	
	
	}

	/*
	 * 문자열의 null, blank 체크
	 * 
	 * @param s
	 * @return null 또는 blank의 경우 true, 값이 있는경우 false
	 */
	public static boolean isEmpty(String s){
		// Only null and the empty string count as empty; a string of spaces returns false.
		if(s == null || "".equals(s)){
			return true;
		}
		return false;
	}
	
	/**
	 * StringBuffer를 String으로 변환.
	 * 
	 * @param StringBuffer to convert
	 * @return String
	 */
	public static String getString(StringBuffer sb) {
			
		// Null in gives null out instead of an exception.
		if (sb == null) {
			return null;
		}
		
		return sb.toString();
	}


	// get mac addresses
	public static ArrayList<String> getMacAddresses()
	{
	    ArrayList<String> macList = new ArrayList<String>();

	    try {
	        // Iterate all NICs (network interface cards)...
	        for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
	            // Get the receiver for the interface.
	            NetworkInterface iface = ifaces.nextElement();
	            // Interfaces with no hardware address return null and are left out of the list.
	            byte[] mac = iface.getHardwareAddress();
	            if (mac != null) {
	                // Read the hardware address and format it.
	                StringBuilder sb = new StringBuilder();
	                for (int i = 0; i < mac.length; i++) {

	                    // Each byte is printed as two uppercase hex digits even when negative, so
	                    // bytes 0x00 and 0xAF give "00:AF".
	                    sb.append(String.format("%02X", mac[i]));
	                    if (i < mac.length - 1) {
	                        sb.append(":");
	                    }
	                }
	                macList.add(sb.toString().toUpperCase());
	            } // if
	        } // for
	    } // try
	    catch (SocketException e) {
	    }

	    // A SocketException is swallowed, so the list may hold only the interfaces read before it
	    // or be empty.
	    return macList;
	}
}
