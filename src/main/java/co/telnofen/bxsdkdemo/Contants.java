/*
 * Shared constants; url is the site root that MainActivity treats as its home page.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

	public static final String ID = "YOUR_APP_ID";
	
	public static final String url = "http://www.sample-site.example/mobile/";
	
}
