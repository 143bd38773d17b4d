/*
 * Stateless static helpers that turn text into an encoded string and back, map status strings to
 * numbers, test input strings and cut fixed-position fields out of timestamp-shaped text.
 */
package com.talretix.aftermarket.utils;

import java.io.UnsupportedEncodingException;

public class CodeCUtils {

	public static String encode(String content) throws UnsupportedEncodingException{
		
		// Re-decoding the UTF-8 bytes as UTF-8 gives back an equal string for ordinary text;
		// naming the charset is what forces the throws clause.
		byte[] rcdata = RC4.encry_RC4_byte(new String(content.getBytes("utf-8"),"utf-8"),
				"RC4_KEY_PLACEHOLDER");
		String encodeContent = Base64.encode(rcdata);	

		return encodeContent;	
	}
	
	public static String decode(String content) throws UnsupportedEncodingException{
		
		// Reverses encode: Base64 decoding first, then the same fixed key.
		String decodeContent = RC4.decry_RC4(Base64.decode(content),
				"RC4_KEY_PLACEHOLDER");
		return decodeContent;
	}
	
	public static int stringToint(String content){
		
		// Only "-1" and "1" to "7" keep their value; "0", "8" or any other text gives 0, and null
		// throws NullPointerException.
		return content.equals("-1")? -1 : content.equals("1") ? 1 : content.equals("2") ? 2 : 
			   content.equals("3") ? 3 : content.equals("4") ? 4 : content.equals("5") ? 5 : 
			   content.equals("6") ? 6 : content.equals("7") ? 7 : 0;
	}
	
	public static boolean checkNull(String content){
		
		// True only when content contains a space character; null throws NullPointerException.
		return content.contains(" ");
	}
	
	public static boolean passwordLength(String content){
		
		// True when the length falls outside 5 to 20: 4 or 21 characters give true, 5 or 20 give
		// false.
		return content.length() < 5 || content.length() > 20 ? true : false;
	}
	
	
	public static String getDevName(String content){
		
		// Needs at least 30 characters, otherwise substring throws
		// StringIndexOutOfBoundsException.
		return content.substring(20, 30);
	}
	
	public static String getDevMonth(String content){
		
		// These offsets fit a yyyy-MM-dd HH:mm layout: month at 5-6, day at 8-9, hour at 11-12,
		// minute at 14-15.
		return content.substring(5, 7);
	}
	
	public static String getDevDay(String content){
		
		return content.substring(8, 10);
	}
	
	public static String getDevHour(String content){
		
		return content.substring(11, 13);
	}
	
	public static String getDevMinute(String content){
		
		return content.substring(14, 16);
	}

	public static String getVideoOrPic(String content){

		return content.contains(".png") ? "p" : "v";
	}
	
	public static int getVideoState(String content){

		// Starts at 4, so unmatched text such as "5" returns the same as "4".
		int state = 4;
		
		if(content.equals("-5"))
			state = -5;
		else if(content.equals("-4"))
			state = -4;
		else if(content.equals("-3"))
			state = -3;
		else if(content.equals("-2"))
			state = -2;
		else if(content.equals("-1"))
			state = -1;
		else if(content.equals("0"))
			state = 0;
		else if(content.equals("1"))
			state = 1;
		else if(content.equals("2"))
			state = 2;
		else if(content.equals("3"))
			state = 3;
		else if(content.equals("4"))
			state = 4;
				
		return state;
	}
}
