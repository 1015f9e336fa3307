package com.cmic.sso.util;

/**
 * 常量类
 */
public class Constant {

	/**
	 * 请求地址
	 */
	public static final String HTTP_BASE_URL = "https://www.cmpassport.com/unisdk/rsapi/tokenValidate";
	
	/**
	 * 多应用模式 应用标识
	 */
	public static String APP_ID = "YOUR_APP_ID";
	
	/**
	 * 多应用模式 令牌
	 */
	public static String APP_KEY = "YOUR_APP_KEY";
	
	/**
	 * token
	 */
	public static final String KEY_TOKEN = "token";
	
}
