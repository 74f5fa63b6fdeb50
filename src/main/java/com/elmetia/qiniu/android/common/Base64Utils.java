package com.elmetia.qiniu.android.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
* URL安全的Base64编解码
*
*/
public final class Base64Utils 
{
	/**
	 * 将string计算相应的base64值
	 * @param input	要计算的string
	 * @return	计算好的值
	 */
	public static String encodeBase64(String input)
    {
        try
        {
            return encodeBase64(input.getBytes("utf-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return null;
    }
	
	/**
	 * 将byte数组计算成base64值
	 * @param input	计算的byte数组
	 * @return	base64计算后的值
	 */
	public static String encodeBase64(final byte[] input)
    {
		    return Base64.encodeToString(input, Base64.URL_SAFE | Base64.NO_WRAP);
    }
    
	/**
	 * base64解码
	 * @param input	输入的base64的string形式
	 * @return	base64解码后的byte数组
	 */
	public static byte[] decodeBase64(String input) 
	{
    		return Base64.decode(input, Base64.URL_SAFE);
	}
}
