/*
 * Collects shared constants: short message codes named with NMS_, KMS_ and P2P_ prefixes,
 * screen-share mode numbers, nfp option codes, and two server URL fields filled at run time. Being
 * short, every code must fit in the range -32768 to 32767.
 */
package net.jallanor.PCAny.jallanor;

public class Jallanor_Protocol {

	public static final String	MARKET_ADDRESS	= "market://details?id=net.jallanor.PCAny";
	/**
	 * In the 300 series a name ending in _OK is one above its partner, for example 300 and 301, or
	 * 310 and 311.
	 */
	public static final short	NMS_C_START					= 300;
	public static final short	NMS_C_START_OK				= 301;
	public static final short	NMS_C_LOGIN_START			= 310;
	public static final short	NMS_C_LOGIN_START_OK		= 311;
	public static final short	NMS_C_LOGIN_AUTH			= 312;
	public static final short	NMS_C_LOGIN_AUTH_OK			= 313;
	public static final short	NMS_C_LOGIN_AUTH_ERROR		= 314;
	public static final short	NMS_C_LOGIN_HOST_LIST		= 315;
	public static final short	NMS_C_LOGIN_HOST_LIST_OK	= 316;
	public static final short	NMS_C_LOGIN_HOST_CONTENT	= 317;
	public static final short	NMS_C_LOGIN_COMPLETE		= 318;
	public static final short	NMS_C_LOGIN_COMPLETE_OK		= 319;

	public static final short	NMS_C_AUTHENTICATE			= 321;
	public static final short	NMS_C_AUTHENTICATE_ERROR	= 322;

	public static final short	NMS_C_CLIENT_INFO			= 324;
	public static final short	NMS_C_INCOMING_TEST			= 325;
	public static final short	NMS_C_INCOMING_TEST_SKIP	= 326;
	public static final short	NMS_C_LISTEN_READY			= 327;
	public static final short	NMS_C_N2N_SERVER			= 330;
	public static final short	NMS_C_MOBILE_SERVERNUM		= 331;
	public static final short	NMS_C_MOBILE_SERVERNUM_OK	= 332;
	public static final short	NMS_C_MOBILE_START			= 333;
	public static final short	NMS_C_MOBILE_START_OK		= 334;
	public static final short	NMS_C_MOBILE_LIST_REFRESH	= 335;
	public static final short	NMS_C_MOBILE_LIST_REFRESH_OK	= 336;
	public static final short	NMS_C_LOGIN_AUTH_BUSINESS_OK	= 353;

	/**
	 * This value, 335, equals NMS_C_MOBILE_LIST_REFRESH, so a 335 alone cannot tell the two apart,
	 * and both cannot be case labels in one switch.
	 */
	public static final short	NMS_C_LOGIN_HOST_LIST_COMPLETE	= 335;
	public static final short	NMS_C_LOGIN_AUTH_EXPIRED		= 337;
	public static final short	NMS_C_N2N_CONNECTION			= 351;

	public static final short	NMS_C_CSTONMS					= 343;
	public static final short	NMS_CS_TCP_KEEP_CONNECTION		= 421;
	public static final short	NMS_C_CTOS						= 341;
	public static final short	KMS_C_CLIENT_INFO_FORCE_CONN	= 350;
	public static final short	NMS_C_STOC						= 342;

	public static final short	NMS_C_OK						= 345;
	// url of the server-info web service; ServerInfo.load sets each from its string resource (server_url, server_biz_url) while unset
	public static String		SERVER_URL;

	/**
	 * Like SERVER_URL, this static field stays null until something assigns it.
	 */
	public static String		SERVER_BIZ_URL;

	public static final short	P2P_C_SERVERNUM					= 620;
	public static final short	P2P_C_SERVERNUM2				= 621;

	/**
	 * Share-mode values run 0 to 3 with no gaps.
	 */
	public static final short	nfpClientShareFullScreen	= 0;
	public static final short	nfpClientShareWindow		= 1;
	public static final short	nfpClientShareRectangle		= 2;
	public static final short	nfpClientShareSingleMonitor	= 3;

	/**
	 * The nfp values are not declared in order: 46 to 49 are here, 9, 12 and 40 to 44 follow
	 * below, and no constant here takes 45.
	 */
	public static final short	nfpChangeDiplayResolution		= 42;
	public static final short	nfpChangeDiplayResolutionManually = 43;
	public static final short	nfpChangeHangeulKey				= 46;
	public static final short	nfpExitClient					= 47;
	public static final short	nfpHangeulKeyInfoRequest		= 48;
	public static final short	nfpHangeulKeyInfo				= 49;

	public static final short	nfpClientOptionChange	= 9;
	public static final short	nfpClientShareChange	= 12;
	public static final short	nfpMonitorInfoRequest	= 40;
	public static final short	nfpMonitorChangeMsg		= 41;
	public static final short	nfpResolutionInfo		= 44;

}
