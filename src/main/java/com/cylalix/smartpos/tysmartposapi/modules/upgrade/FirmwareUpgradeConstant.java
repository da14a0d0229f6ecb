/*
 * Two-digit string error codes passed as errcode to FirmwareUpgradeListener.onError. AppCtl uses
 * DATA_ERROR for a PN mismatch and UPDATE_DEVICE_FAIL for each download step.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade;

/**
 * 固件升级错误码
 */
public class FirmwareUpgradeConstant {
	public static final String NO_UPGRADE_FILE = "01";
	public static final String DATA_ERROR = "02";
	public static final String UPDATE_DEVICE_FAIL = "03";
	public static final String GET_CHILD_ID_FAIL = "04";
	public static final String EXCEPTION = "05";
	public static final String GET_MAIN_APP_VERSION_FAIL = "06";
	public static final String GET_DEVICE_VERSION_FAIL = "07";
	public static final String COMMUNICATION_FAIL = "08";
}
