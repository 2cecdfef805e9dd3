/*
 * Static settings read elsewhere: the ad on/off switch, ad placement ids and a privacy policy
 * address.
 */
package com.milero.audiobadle.Activity;

public class VidMeGanaBdle_Const
{
	public static boolean isActive_adMob = true;

	public static String FB_BANNER_AD_PUB_ID = "YOUR_FB_BANNER_PLACEMENT_ID";
	public static String FB_NATIVE_AD_PUB_ID = "YOUR_FB_NATIVE_PLACEMENT_ID";

	public static String PRIVACY_POLICY = "http://policy.example/privacy.htm";
}
