/*
 * Single entry point that exposes card-reader and terminal methods through one interface. get()
 * initializes BasePos, then builds a dynamic proxy that routes each call to a module singleton
 * according to the method's declaring interface.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.impl.CardReaderDeviceImpl;
import com.cylalix.smartpos.tysmartposapi.impl.PosTerminalImpl;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * POS终端SDK入口：读卡器与终端管理接口，由CardReaderDeviceImpl和PosTerminalImpl实现
 */
public interface ITYSmartPosApi extends CardReaderDevice, PosTerminal {

	/**
	 * 连接终端服务（首次调用时完成启动流程），返回把每个调用交给对应模块单例的接口对象
	 */
	static ITYSmartPosApi get(Context context) {
		BasePos.init(context);
		return (ITYSmartPosApi) Proxy.newProxyInstance(ITYSmartPosApi.class.getClassLoader(),
				new Class<?>[]{ITYSmartPosApi.class}, (proxy, method, args) -> {
					// Only methods declared directly in CardReaderDevice go to the card reader.
					// All others, including Object's equals, hashCode and toString, go to
					// PosTerminalImpl.
					Object module = method.getDeclaringClass() == CardReaderDevice.class
							? CardReaderDeviceImpl.getInstance() : PosTerminalImpl.getInstance();
					try {
						return method.invoke(module, args);
					} catch (InvocationTargetException e) {
						// The reflective wrapper is removed so callers see the module's own
						// exception.
						throw e.getCause();
					}
				});
	}
}
