/*
 * Checks that DeviceFactory chooses implementation classes by the platform version in the system
 * property VersionHelper.VERSION_PROPERTY, which each step sets before asking for devices. Version
 * 1 gives this package's classes and version 2 gives the v8 package's. The unknown version 9 gives
 * null for the devices tied to a version. clearVersion removes the property after each test, so no
 * version carries over.
 */
package com.dralero.mid.imp.socketimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dralero.mid.util.VersionHelper;

import org.junit.After;
import org.junit.Test;

public class DeviceFactoryTest {

	@After
	public void clearVersion() {
		System.clearProperty(VersionHelper.VERSION_PROPERTY);
	}

	@Test
	public void buildsTheDevicesOfTheReportedPlatform() throws Exception {
		System.setProperty(VersionHelper.VERSION_PROPERTY, "1");
		assertEquals(PrinterDevSocketImp.class, DeviceFactory.getPrinterDev().getClass());
		assertEquals(PSAMDevSocketImp.class, DeviceFactory.getPSAMCardDev((byte) 1).getClass());
		assertEquals(OneCardSolutionImp.class, DeviceFactory.getOneCardSolutionDev().getClass());
		// getLcdManager accepts a null argument.
		assertEquals(LcdManagerImp.class, DeviceFactory.getLcdManager(null).getClass());
		assertEquals(FelicaDevSocketImp.class, DeviceFactory.getFelicaDev().getClass());

		System.setProperty(VersionHelper.VERSION_PROPERTY, "2");
		assertEquals(com.dralero.mid.imp.socketimp.v8.PrinterDevSocketImp.class, DeviceFactory.getPrinterDev().getClass());
		assertEquals(com.dralero.mid.imp.socketimp.v8.PSAMDevSocketImp.class, DeviceFactory.getPSAMCardDev((byte) 1).getClass());
		assertEquals(com.dralero.mid.imp.socketimp.v8.UsbSerialPortSocketImp.class, DeviceFactory.getUsbSerialPort(0).getClass());
		// Version 2 shows two ways a missing device is reported: a null LCD manager, and an
		// exception from getSerialPortDev. Version 9 below returns null for the serial port
		// instead.
		assertNull(DeviceFactory.getLcdManager(null));
		try {
			DeviceFactory.getSerialPortDev();
			fail("version 2 has no serial port");
		} catch (Exception expected) {
		}

		System.setProperty(VersionHelper.VERSION_PROPERTY, "9");
		assertNull(DeviceFactory.getPrinterDev());
		assertNull(DeviceFactory.getSerialPortDev());
		assertNull(DeviceFactory.getFelicaDev());
		// the HSM device is looked up whatever the version
		assertEquals(HsmDevImp.class, DeviceFactory.getHsmDev().getClass());
	}
}
