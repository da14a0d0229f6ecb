/*
 * Shares one process-wide posservice connection among the device modules through static fields
 * that init sets up. The getters return null until init has run. ITYSmartPosApi.get calls init on
 * every request, but only the first call connects.
 */
package com.cylalix.smartpos.tysmartposapi.base;

import android.content.Context;
import android.os.Build;

import com.cylalix.smartpos.support.posservice.PosServiceSupport;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.impl.PosTerminalImpl;

/**
 * 各设备模块的基类：持有共用的上下文、posservice连接、DeviceApi和TerminalApi
 */
public class BasePos {
	private static Context sContext;
	private static DeviceApi sDeviceApi;
	private static TerminalApi sTerminalApi;

	/**
	 * 记下最近传入的上下文；首次调用时连接posservice并完成启动流程：注册事件监听、选择默认子应用、读取子应用命令配置参数。
	 */
	public static synchronized void init(Context context) {
		// Replaced on every call, even after the connection already exists.
		sContext = context;
		if (sDeviceApi != null) {
			return;
		}
		PosServiceSupport posServiceSupport = new PosServiceSupport();
		posServiceSupport.initPosService(context, Build.MODEL);
		DeviceApi deviceApi = new DeviceApi(posServiceSupport);
		sTerminalApi = new TerminalApi(posServiceSupport);
		posServiceSupport.setPosServiceListener(deviceApi);
		deviceApi.startSubApplication(DeviceApi.DEFAULT_SUBAPP_ID);
		deviceApi.getCommonSubAppConfigParam();
		// Assigned last, so a failure earlier in setup leaves it null and the next init retries
		// from the start.
		sDeviceApi = deviceApi;
	}

	public Context getContext() {
		return sContext;
	}

	public DeviceApi getDeviceApi() {
		return sDeviceApi;
	}

	public TerminalApi getTerminalApi() {
		return sTerminalApi;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public PosTerminal getPosTerminal() {
		return PosTerminalImpl.getInstance();
	}

	/**
	 * EMV内核数据（读卡后取TLV）
	 */
	public EmvHelper getEMVDevice() {
		// EmvHelper is a singleton, so only the arguments from its first call are kept.
		return EmvHelper.getInstance(sDeviceApi, sTerminalApi, sContext);
	}
}
