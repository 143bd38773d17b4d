/*
 * Reports true when the string is null or has length zero, through TextUtils.isEmpty.
 */
package com.talretix.aftermarket.utils;

import android.text.TextUtils;

public class JudgeString {

	public static boolean judge(String content){
		
		return TextUtils.isEmpty(content);
	}
}
