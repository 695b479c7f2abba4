/*
 * Holds one shared set of remote-session display options (color mode, quality, monitor selection,
 * background sharing, remote lock, driver and optimize flags), reached through getInstance. Fields
 * are public and setters do no checking, so any caller can change them, and changed reflects only
 * what callers set. Defaults are color mode "256", quality "1", monitor 0 and the other flags
 * false.
 */
package net.jallanor.PCAny.jallanor;

import android.util.Log;

import unnamed.RfbClient;

public class configurationBean {
	/**
	 * volatile lets the double-checked creation in getInstance hand a fully built object to other
	 * threads.
	 */
	public static volatile configurationBean instance;
	public short				osVersion;
	public int					selectMonitor	= 0;
	public int					totalMonitor;
	public boolean				changed			= false;
	public String				colorMode		= "256";
	public String				qualityMode		= "1";
	public boolean				driverMode;

	public boolean				optimize;
	public boolean				shareBackground	= false;
	public boolean				lockRemotePC	= false;

	public static configurationBean getInstance() {
		if (configurationBean.instance == null) {
			// The lock is on RfbClient.class, so creation contends with any code synchronized on
			// that class; the second null check stops a thread that waited from creating another
			// instance.
			synchronized (RfbClient.class) {
				if (configurationBean.instance == null)
					configurationBean.instance = new configurationBean();
			}
		}

		return configurationBean.instance;
	}

	/**
	 * Logs the value on every call before returning it.
	 */
	public int getSelectMonotor() {
		Log.i("configurationBean", "getSelectMonotor " + selectMonitor);
		return selectMonitor;
	}

	public void setValues(String colorModeTemp, String qualityModeTemp, boolean bShareBackgroundTemp, boolean bLockRemotePCTemp) {
		colorMode 			= colorModeTemp;
		qualityMode 		= qualityModeTemp;
		shareBackground 	= bShareBackgroundTemp;
		lockRemotePC 		= bLockRemotePCTemp;
	}

	/**
	 * This overload leaves qualityMode unchanged.
	 */
	public void setValues(String colorModeTemp, boolean bShareBackgroundTemp, boolean bLockRemotePCTemp) {
		colorMode 			= colorModeTemp;
		shareBackground 	= bShareBackgroundTemp;
		lockRemotePC 		= bLockRemotePCTemp;
	}

	public boolean IsChanged() {
		return changed;
	}

	public boolean IsDriverMode() {
		return driverMode;
	}

	public boolean IsLockRemotePC() {
		return lockRemotePC;
	}

	public boolean IsOptimize() {
		return optimize;
	}

	public boolean IsShareBackground() {
		return shareBackground;
	}

	public String getColorMode() {
		return colorMode;
	}

	public short getOsVersion() {
		return osVersion;
	}

	public String getQualityMode() {
		return qualityMode;
	}

	public int getTotalMonotor() {
		return totalMonitor;
	}

	public void setChanged(boolean flag) {
		this.changed = flag;
	}

	public void setColorMode(String colorModeTemp) {
		colorMode = colorModeTemp;
	}

	public void setDriverMode(boolean flag) {
		driverMode = flag;
	}

	public void setLockRemotePC(boolean flag) {
		lockRemotePC = flag;
	}

	public void setOptimize(boolean flag) {
		optimize = flag;
	}

	public void setOsVersion(short osVersionTemp) {
		osVersion = osVersionTemp;
	}

	public void setQualityMode(String qualityModetemp) {
		qualityMode = qualityModetemp;
	}

	public void setSelectMonotor(int selectMonotor) {
		this.selectMonitor = selectMonotor;
	}

	public void setShareBackground(boolean flag) {
		shareBackground = flag;
	}

	public void setTotalMonotor(int totalMonotor) {
		this.totalMonitor = totalMonotor;
	}

}
