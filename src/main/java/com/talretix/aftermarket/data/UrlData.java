/*
 * Holds the service endpoint addresses, each built by appending a path to one shared base address.
 */
package com.talretix.aftermarket.data;

public class UrlData {
	/**
	 * The final addresses below are computed from this value when the class initializes, so
	 * assigning a new base later changes none of them.
	 */
	public static String IP="https://service.example:8090/";
	public static final String sign_url=IP+"userreg";
	
	public static final String login_url=IP+"userlogin";
	
	public static final String userinfo_url=IP+"userupdate";
	
	public static final String dev_list_url=IP+"neworder";
	
	public static final String orderquery_url=IP+"orderquery";
	
	public static final String dev_state_url=IP+"devicequery";

	public static final String password_url=IP+"modifypasswd";
	
	public static final String order_express_url=IP+"deliverquery";
	
	public static final String order_delet_url=IP+"deleteorder";
	
	public static final String devid_query_url=IP+"devicequeryex";
	
	public static final String get_usertoken_url=IP+"getvalidatetoken";
	
	/**
	 * Unlike the others, it does not use the base address, and it ends with a query marker so
	 * callers can append parameters directly.
	 */
	public static final String express_url="http://m.kuaidi100.com/index_all.html?";
}
