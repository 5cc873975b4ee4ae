package com.norsania.license.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public class Util {
    
    //returns Date when parse succeeded, otherwise returns null
	public static Date getDateFromString( String dateStr, String paramDate ) {
		if ( dateStr == null || paramDate == null ) return null;
		// A new formatter is built on every call because SimpleDateFormat instances are not
		// thread-safe. It parses leniently by default, so out-of-range fields roll over instead of
		// failing.
		SimpleDateFormat sdf = new SimpleDateFormat( paramDate );
		Date date = null;
		try{
			date = sdf.parse( dateStr ); 
		} catch( ParseException pe ) {
			return null;
		}
		return date;	
	}

    public static String combinePath( String org, String concatString ) {
        String DELIM = "/";
    	if ( org == null ) return concatString;
        
        // A slash is inserted only when org lacks one: ("a", "b") and ("a/", "b") both give "a/b".
        // A null org returns concatString unchanged.
        return org + ( !org.endsWith( DELIM ) ? DELIM:"" ) + concatString;
    }
    
    
    /**
     * resize jpeg buffer
     * @param buffer jpeg file buffer
     * @param width original image width
     * @param height original image height
     * @param outWidth resized image width
     * @param outHeight resized image height
     * @return resized image binary data, or null if the buffer is empty
     */
    public static byte[] resizeJpegBuffer( byte[] buffer, int width, int height, int outWidth, int outHeight ) throws IOException {
        if ( buffer == null || buffer.length == 0 ) return null;
        // width and height come from the caller, not the decoded image. Equal sizes return the
        // same array rather than a copy.
        if ( width == outWidth && height == outHeight ) return buffer;
        ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
        BufferedImage bi = ImageIO.read(bais);
        Image im=bi.getScaledInstance(outWidth, outHeight, Image.SCALE_SMOOTH);
        // TYPE_INT_RGB has no alpha, so transparent areas are painted with the black background.
        BufferedImage rbi=new BufferedImage(outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
        rbi.getGraphics().drawImage(im, 0, 0, new Color(0,0,0), null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(rbi, "jpg", baos);
        byte[] retBuffer = baos.toByteArray();
        baos.close();
        bais.close();
        
        return retBuffer;
    }
	
}
