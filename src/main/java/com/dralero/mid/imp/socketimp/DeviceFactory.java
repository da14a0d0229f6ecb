/*
 * Builds terminal hardware objects by loading implementation classes by name through reflection,
 * choosing the class from the version VersionHelper reports. Version 1 maps a getter to a class in
 * this package made with its no-argument constructor. Version 2 maps to a class of the same simple
 * name in the v8 subpackage, made with the stored Context. Any other version yields null. The
 * application context from setCtx is the only shared state, so setCtx must run before any
 * version-2 getter; failures surface as a message-less exception, a plain Exception with a
 * message, or a printed trace plus null.
 */
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.AutoCheckInf;
import com.dralero.mid.inf.CashierSysInf;
import com.dralero.mid.inf.EnMagCardDevInf;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.inf.FelicaDevInf;
import com.dralero.mid.inf.HsM1CardInf;
import com.dralero.mid.inf.HsmDevInf;
import com.dralero.mid.inf.ICCard2DevInf;
import com.dralero.mid.inf.ICCardDevInf;
import com.dralero.mid.inf.ICCardFinancialAppCmdInf;
import com.dralero.mid.inf.ICCardFinancialKernelCmdInf;
import com.dralero.mid.inf.ICCardLoadToKernelRequstCmdInf;
import com.dralero.mid.inf.IdCardReader;
import com.dralero.mid.inf.KeyEventInf;
import com.dralero.mid.inf.LcdManager;
import com.dralero.mid.inf.MEM1608CardDevInf;
import com.dralero.mid.inf.MEMAT24C02CardDevInf;
import com.dralero.mid.inf.MEMCard2DevInf;
import com.dralero.mid.inf.MEMCardDevInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.MifareDevInf;
import com.dralero.mid.inf.ModemInf;
import com.dralero.mid.inf.OledDevInf;
import com.dralero.mid.inf.OneCardSolutionInf;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.inf.PINPadGlobalNorKeyUtilInf;
import com.dralero.mid.inf.PINPadNorKeyDevInf;
import com.dralero.mid.inf.PSAMDevinf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.ScreenTouchListener;
import com.dralero.mid.inf.SerialPort7Inf;
import com.dralero.mid.inf.SerialPortInf;
import com.dralero.mid.inf.ShellMoniter;
import com.dralero.mid.inf.SystemDevInf;
import com.dralero.mid.inf.SystemUtilInf;
import com.dralero.mid.inf.TextToSpeechInf;
import com.dralero.mid.inf.UpdateM3Inf;
import com.dralero.mid.inf.UpdateUtil;
import com.dralero.mid.inf.UsbSerialPortInf;
import com.dralero.mid.inf.VFDCustomDisplayDevInf;
import com.dralero.mid.inf.XZF10PINPadInf;
import com.dralero.mid.util.VersionHelper;

/**
 * All members are static, so each getter reads the version again on every call. Getters that use
 * newInstance or a constructor hand back a new object each time, while getLcdManager and
 * getTextToSppechDev return whatever getInstance supplies.
 */
public class DeviceFactory {
	
	/**
	 * Holds the application context rather than the caller's Context. It stays null until setCtx
	 * runs, and version-2 constructors receive it as is.
	 */
	private static Context ctx;

	/**
	 * Evaluated on every getter call, so each switch follows what VersionHelper reports at that
	 * moment. 1 and 2 are the only values the getters branch on; anything else reaches default.
	 */
	private static int choseVersion(){
		return VersionHelper.getInstance().getVersion();
	}
	
	public static void setCtx(Context ctx){
		// getApplicationContext keeps the process-wide context instead of an Activity the caller
		// may pass in. Passing null throws NullPointerException before ctx is changed.
		DeviceFactory.ctx=ctx.getApplicationContext();
	}
	
	/**
	 * 
	 * <p>取得打印机引擎实例</p>
	 * @return PrinterDevInf	打印机引擎实例
	 * @throws Exception	不支持该设备时
	 */
	public static PrinterDevInf getPrinterDev() throws Exception{
		// The try covers both branches, so a missing class, a missing constructor or a constructor
		// that throws, under either version, is rethrown as the message-less
		// UnsupportInterfaceException. The original cause is discarded.
		try {
			switch (choseVersion()) {
			case 1:
				// Class.forName initializes SystemDevSocketImp, running its static initializers,
				// before the printer object is created. If SystemDevSocketImp cannot be loaded,
				// the printer is reported unsupported even when PrinterDevSocketImp exists.
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");//先加载SystemDevSocketImp系统设备引擎
				return (PrinterDevInf) Class.forName("com.dralero.mid.imp.socketimp.PrinterDevSocketImp").newInstance();
			case 2:
				// getConstructor(Context.class) finds the public constructor taking exactly one
				// Context and passes ctx. With version 2 and setCtx never called, the printer is
				// built with a null Context.
				return (PrinterDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.PrinterDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			// Reached for versions other than 1 or 2, for example 0 or 3, and returns null without
			// throwing, so callers must check the result for null.
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
		
	}
	
	/**
	 * <p>取得系统设备实例</p>
	 * @return SystemDevInf	系统设备实例
	 * @throws Exception	不支持该设备时
	 */
	public static SystemDevInf getSystemDev()  throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				// Nothing is preloaded here; the version-1 class is simply instantiated with its
				// no-argument constructor.
				return (SystemDevInf) Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp").newInstance();
			case 2:
				return (SystemDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.SystemDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * 
	 * <p>取得串口实例</p>
	 * @return	SerialPortInf 串口实例
	 * @throws Exception	不支持该设备时
	 */
	public static SerialPortInf getSerialPortDev() throws Exception{
		// Only the version-1 branch is guarded by try. Version 2 throws a plain Exception carrying
		// a message, whereas UnsupportInterfaceException has none, so getMessage is how a caller
		// tells the two apart.
		switch (choseVersion()) {
		case 1:
			try{
				return (SerialPortInf) Class.forName("com.dralero.mid.imp.socketimp.SerialPortSocketImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现串口接口");
		default: return null;
		}
	}
	/**
	 * 
	 * <p>取得升级实例接口</p>
	 * @return UpdateM3Inf 升级实例
	 * @throws Exception	不支持该设备时
	 */
	public static UpdateM3Inf getUpdateM3Inf() throws Exception{
		switch (choseVersion()) {
		case 1:
			try{
				return (UpdateM3Inf) Class.forName("com.dralero.mid.imp.socketimp.UpdateM3Imp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现UpdateM3");
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>取得一卡通解决方案接口</p>
	 * @return OneCardSolutionInf 一卡通实例 
	 * @throws Exception	不支持该设备时
	 */
	public static OneCardSolutionInf getOneCardSolutionDev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try{
				// Initializes the native serial-port class from another package first. If that
				// class is absent, the one-card solution is reported unsupported before
				// OneCardSolutionImp is looked up.
				Class.forName("com.dralero.dev_manager.SerialPort2Native");
				return (OneCardSolutionInf) Class.forName("com.dralero.mid.imp.socketimp.OneCardSolutionImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现一卡通接口");
		default: return null;
		}
		
	}
	
	/**
	 * 
	 * <p>取得客显接口</p>
	 * @return VFDCustomDisplayDevInf  客显实例
	 * @throws Exception 不支持该设备时
	 */
	public static VFDCustomDisplayDevInf getCustomDisplayDev() throws Exception{
		switch (choseVersion()) {
		case 1:
			try{
				// Same preload as getOneCardSolutionDev, so both getters fail together when the
				// native serial-port class cannot be loaded.
				Class.forName("com.dralero.dev_manager.SerialPort2Native");
				return (VFDCustomDisplayDevInf) Class.forName("com.dralero.mid.imp.socketimp.VFDCustomDisplayImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现客显接口");		
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>取得SystemUtil系统工具实例</p>
	 * @return SystemUtilInf SystemUtil系统工具实例
	 */
	public static SystemUtilInf getSystemUtil(){
		// This getter never throws. A failed load prints the trace of a newly created
		// UnsupportInterfaceException, which shows only this call site and not the real cause,
		// then returns null; version 2 falls to default and also returns null.
		switch (choseVersion()) {
		case 1:
			try{
				return (SystemUtilInf) Class.forName("com.dralero.mid.imp.socketimp.SystemUtilImp").newInstance();
			}catch(Exception e){
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}	
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>升级实现</p>
	 * @return	UpdateUtil
	 */
	public static UpdateUtil getUpdateMid2Util(){
		// As in getSystemUtil, there is no version-2 branch, so version 2 returns null with
		// nothing printed.
		switch (choseVersion()) {
		case 1:
			try{
				return (UpdateUtil) Class.forName("com.dralero.mid.imp.socketimp.UpdateUtilImp").newInstance();
			}catch(Exception e){
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}	
		default: 
			return null;
		}
	}
	
	public static UsbSerialPortInf getUsbSerialPort(int type) throws Exception{
		// Version 1 always throws. Version 2 has no try, so reflection failures reach the caller
		// with their own types, such as ClassNotFoundException, NoSuchMethodException, or
		// InvocationTargetException wrapping a constructor failure.
		switch (choseVersion()) {
		case 1:
			throw new Exception("未实现usb设备");
		case 2:
			// newInstance boxes type into an Integer, which matches the int parameter of the
			// constructor found by getConstructor(Context.class, int.class); ctx is passed as the
			// first argument.
			return (UsbSerialPortInf) Class.forName("com.dralero.mid.imp.socketimp.v8.UsbSerialPortSocketImp").getConstructor(Context.class,int.class).newInstance(ctx,type);
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>取得Shellmoniter实例</p>
	 * @return ShellMoniter Shell实例
	 * @throws Exception
	 */
	public static ShellMoniter getShellMoniter() throws Exception{
		switch (choseVersion()) {
		case 1:
			try{
				return (ShellMoniter) Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}

		// Reached only when the version is 2; the version-1 try above returns or throws, so
		// control never falls through into this case.
		case 2:
			throw new Exception("未实现shell模拟器");
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>获取键盘事件，接管键盘</p>
	 * @return KeyEventInf
	 * @throws Exception
	 */
	public static KeyEventInf getKeyEventInf() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:
				return (KeyEventInf) Class.forName("com.dralero.mid.imp.socketimp.KeyEventSocketImp").newInstance();
			case 2:
				return (KeyEventInf) Class.forName("com.dralero.mid.imp.socketimp.v8.KeyEventSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * 
	 * <p>获取LCD管理类</p>
	 * @param context Context
	 * @return LCDManager	返回lcd管理类
	 * 
	 */
	public static LcdManager getLcdManager(Context context){
		// Uses the context argument rather than ctx, so this works even before setCtx is called.
		switch (choseVersion()) {
		case 1:
			try{
				// Both classes are initialized in this order before the static call. A failure in
				// either is caught, so the direct call below runs only after both load.
				Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp");
				Class.forName("com.dralero.mid.imp.socketimp.LcdManagerImp");
				// This is a direct static call rather than reflection, so the method refers to
				// LcdManagerImp at compile time; the returned object is whatever getInstance
				// gives.
				return LcdManagerImp.getInstance(context);
			}catch(Exception e){
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}		
		default: return null;
		}
	}
	
	
	/**
	 * <p>获取语音管理类</p>
	 * @param context	Context
	 * @return	TextToSpeechInf
	 */
	public static TextToSpeechInf getTextToSppechDev(Context context){
		switch (choseVersion()) {
		case 1:
			try{
				// getMethod finds the public getInstance(Context), and invoke with a null receiver
				// calls it as a static method with the given context. An exception thrown inside
				// getInstance arrives wrapped in InvocationTargetException.
				return (TextToSpeechInf) Class.forName("com.dralero.mid.imp.socketimp.TextToSpeachImp").getMethod("getInstance", Context.class).invoke(null, context);
			}catch(Exception e){
				// Prints the actual exception first, then the generic trace, before returning
				// null.
				e.printStackTrace();
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}		
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>获取调制调解器实例</p>
	 * 
	 * @return ModemInf 调制调解器实例
	 */
	public static ModemInf getModemDev(){
		switch (choseVersion()) {
		case 1:
			try {
				return (ModemInf) Class.forName("com.dralero.mid.imp.socketimp.ModemImp").newInstance();
			} catch (Exception e) {
				new UnsupportInterfaceException().printStackTrace();
				return null;
			} 
		default: return null;
		}
	}
	/**
	 * 
	 * <p>获取IC卡管理类</p>
	 * <p>具体指令的发送参照各方案的指令清单及说明</p>
	 * @return ICCardDevInf
	 */
	public static ICCardDevInf getICCardDev() throws Exception{
		// Shares the whole-switch try of getPrinterDev but prints the original exception before
		// replacing it, so the cause stays visible in the log.
		try {
			switch (choseVersion()) {
			case 1:	
				return (ICCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardDevSocketImp").newInstance();
			case 2:
				return (ICCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new UnsupportInterfaceException();
		} 
	}
	/**
	 * 
	 * <p>获取IC卡2设备实例</p>
	 * @return ICCard2DevInf
	 */
	public static  ICCard2DevInf getICCard2Dev() throws Exception{
		switch (choseVersion()) {
		case 1:	
			try{
				return (ICCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.ICCard2DevSocketImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			// Version 2 throws a plain Exception with a message instead of trying a v8 class.
			throw new Exception("无立式IC卡设备");
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>获取ld下的圈存工具类接口实例</p>
	 * @return ICCardLoadToKernelRequstCmdInf
	 * @throws Exception
	 */
	public static ICCardLoadToKernelRequstCmdInf getICCardLoadToKernelRequstCmdInf() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:		
				return (ICCardLoadToKernelRequstCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardLoadToKernelRequstCmdImp").newInstance();
			case 2:
				return (ICCardLoadToKernelRequstCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardLoadToKernelRequstCmdImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	/**
	 * 
	 * <p>获取ld下的qpboc下的接口实例</p>
	 * @return ICCardFinancialAppCmdInf
	 * @throws Exception
	 */
	public static ICCardFinancialAppCmdInf getICCardFinancialAppDev() throws Exception{
		// The version-1 and version-2 classes share a simple name and differ only by package, so
		// the version value alone decides which one loads.
		try {
			switch (choseVersion()) {
			case 1:		
				return (ICCardFinancialAppCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialAppCmdImp").newInstance();
			case 2:
				return (ICCardFinancialAppCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardFinancialAppCmdImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}

	/**
	 * 
	 * <p>获取ld下的qpboc下的内核接口实例</p>
	 * @return ICCardFinancialKernelCmdInf
	 * @throws Exception
	 */
	public static ICCardFinancialKernelCmdInf getICCardFinancialKernelDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:		
				return (ICCardFinancialKernelCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialKernelCmdImp").newInstance();
			case 2:
				return (ICCardFinancialKernelCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardFinancialKernelCmdImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}	
	}
	
	/**
	 * 
	 * <p>取得外设密码键盘管理类</p>
	 * @return PINPadDevInf
	 * @throws Exception
	 */
	public static PINPadDevInf getPINPadDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				// The SystemDevSocketImp preload happens only for version 1; the v8 PIN pad class
				// is created with no preload.
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");//先加载SystemDevSocketImp系统设备引擎
				return (PINPadDevInf) Class.forName("com.dralero.mid.imp.socketimp.PinPadDevSocketImp").newInstance();
			case 2:
				return (PINPadDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.PinPadDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * 
	 * <p>取得密码键盘全局普通密钥工具类</p>
	 * @return PINPadGlobalNorKeyUtilInf
	 */
	public static PINPadGlobalNorKeyUtilInf getPINPadGlobalNkeyUtil(){
		// Prints the real exception and returns null on failure. Version 2 and other values return
		// null with nothing printed.
		switch (choseVersion()) {
		case 1:
			try{
				return (PINPadGlobalNorKeyUtilInf) Class.forName("com.dralero.mid.imp.socketimp.PINPadGlobalNorKeyUtil").newInstance();
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		default: return null;
		}
	}
	
	
	/**
	 * 
	 * <p>取得扩展密码键盘管理类</p>
	 * @return ExternalPINPadInf
	 * @throws Exception
	 */
	public static ExternalPINPadInf getExternalPINPadDev() throws Exception{
		switch (choseVersion()) {
		case 1:	
			try{
				// Initializes two classes in order, the native serial-port class and then
				// SystemDevSocketImp. A failure in either stops here and is reported as
				// unsupported.
				Class.forName("com.dralero.dev_manager.SerialPort7Native");
				Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");//先加载SystemDevSocketImp系统设备引擎
				return (ExternalPINPadInf) Class.forName("com.dralero.mid.imp.socketimp.ExternalPINPadDevSocketImp").newInstance();	
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现外置密码键盘");
		default: return null;
		}
	}
	
	/**
	 * 
	 * <p>获取串口7实例接口</p>
	 * @return SerialPort7Inf
	 * @throws Exception
	 */
	public static SerialPort7Inf getSerialPort7Inf() throws Exception{
		switch (choseVersion()) {
		case 1:	
			try{
				// The string must match the implementation class name exactly. A mismatch only
				// shows at run time as ClassNotFoundException, which is then reported as
				// UnsupportInterfaceException.
				return (SerialPort7Inf) Class.forName("com.dralero.mid.imp.socketimp.SerialPoart7Imp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现串口7测试");
		default: return null;
		}
	}
	

	/**
	 * <p>取得PSAM接口类</p>
	 * @return PSAMDevinf
	 * @throws Exception
	 */
	public static PSAMDevinf getPSAMCardDev(byte number) throws Exception{
		try {
			switch (choseVersion()) {
			case 1:		
				// newInstance boxes number into a Byte, which matches the constructor declared
				// with a primitive byte. Version 1 passes only the number; version 2 passes ctx
				// first, then the number.
				return (PSAMDevinf) Class.forName("com.dralero.mid.imp.socketimp.PSAMDevSocketImp").getConstructor(byte.class).newInstance(number);
			case 2:
				return (PSAMDevinf) Class.forName("com.dralero.mid.imp.socketimp.v8.PSAMDevSocketImp")
				.getConstructor(Context.class,byte.class).newInstance(ctx,number);
			default: return null;
			}
		} catch (Exception e) {
			// Prints the cause before rethrowing, as in getICCardDev, because the rethrown
			// exception carries no cause.
			e.printStackTrace();
			throw new UnsupportInterfaceException();
		} 

	}
	
	/**
	 * <p>取得OledDev接口类</p>
	 * @return OledDevInf
	 */
	public static OledDevInf getOledDev() {
		switch (choseVersion()) {
		case 1:	
			try{
				return (OledDevInf) Class.forName("com.dralero.mid.imp.socketimp.OledDevImp").newInstance();
			}catch(Exception e){
				new UnsupportInterfaceException().printStackTrace();
				return null;
			}		
		default: return null;
		}
	}
	
	/**
	 * <p>取得HsmDevInf接口类，不区分版本</p>
	 * @return HsmDevInf
	 */
	public static HsmDevInf getHsmDev() {
		// Has no version switch, so the same class is tried whatever choseVersion returns. The
		// cast targets the concrete HsmDevImp, so a ClassCastException is caught below and turned
		// into null like any load failure.
		try{
			return (HsmDevImp) Class.forName("com.dralero.mid.imp.socketimp.HsmDevImp").newInstance();
		}catch(Exception e){
			e.printStackTrace();
			new UnsupportInterfaceException().printStackTrace();
			return null;
		}
	}

	/**
	 * <p>取得IdCardReader接口类</p>
	 * @return IdCardReader
	 */
	public static IdCardReader getIdCardDev() {
		switch (choseVersion()) {
		case 1:
			try {
				return (IdCardReader) Class.forName("com.dralero.mid.imp.socketimp.IdCardReaderImp").newInstance();
			} catch (Exception e) {
				// Only version 1 is handled; version 2 returns null through default without any
				// trace, unlike getICCardDev, which returns an object for version 2.
				new UnsupportInterfaceException().printStackTrace();
				 return null;
			}
		default: return null;
		}
	}
	
	/**
	 * <p>取得硬加密卡片接口类</p>
	 * @return HsM1CardInf
	 */
	public static HsM1CardInf getHsM1Card() {
		switch (choseVersion()) {
		case 1:
			try {
				return (HsM1CardInf) Class.forName("com.dralero.mid.imp.socketimp.HsM1CardImp").newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				new UnsupportInterfaceException().printStackTrace();
				 return null;
			}
		default: return null;
		}
	}
	
	
	/**
	 * <p>取得XZF10密码键盘接口类</p>
	 * @return XZF10PINPadInf
	 * @throws Exception
	 */
	
	public static XZF10PINPadInf getXZF10PINPadDev() throws Exception {
		switch (choseVersion()) {
		case 1:	
			try{
				return (XZF10PINPadInf)Class.forName("com.dralero.mid.imp.socketimp.XZF10PINPadDevSocketImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现XZF10密码键盘");
		default: return null;
		}
	}
	
	
	/**
	 * @return PINPadNorKeyDevInf
	 * @throws Exception
	 */
	public static PINPadNorKeyDevInf getPINPadNorKeyDev() throws Exception{
		// Same shape as getXZF10PINPadDev: version 1 loads reflectively, version 2 throws an
		// Exception with a message, and other values return null.
		switch (choseVersion()) {
			case 1:
					try{
					return (PINPadNorKeyDevInf) Class.forName("com.dralero.mid.imp.socketimp.PINPadNorKeyDevSocketImp").newInstance();
				}catch(Exception e){
					throw new UnsupportInterfaceException();
				}
			case 2:
				throw new Exception("未实现PINPadNorKeyDev设备");
			default: return null;
		}
	}
	
	
	/**
	 * @return CashierSysInf
	 * @throws Exception
	 */
	public static CashierSysInf getCashierSystem() throws Exception{
		switch (choseVersion()) {
			case 1:
					try{
					return (CashierSysInf) Class.forName("com.dralero.mid.imp.socketimp.CashierSysImp").newInstance();
				}catch(Exception e){
					throw new UnsupportInterfaceException();
				}
			case 2:
				throw new Exception("未实现收银接口");
			default: return null;
		}
	}
	
	/**
	 * @return AutoCheckInf
	 * @throws Exception
	 */
	public static AutoCheckInf getAutoCheck() throws Exception{
		switch (choseVersion()) {
			case 1:
					try{
					return (AutoCheckInf) Class.forName("com.dralero.mid.imp.socketimp.AutoCheckImp").newInstance();
				}catch(Exception e){
					throw new UnsupportInterfaceException();
				}
			case 2:
				throw new Exception("未实现自动检测");
			default: return null;
		}
	}
	
	/**
	 * @return 加密磁卡
	 * @throws Exception
	 */
	
	public static EnMagCardDevInf getEnMagCardDev() throws Exception{
		switch (choseVersion()) {
		case 1:	
			try{
				return (EnMagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.EnMagCardDevSocketImp").newInstance();
			}catch(Exception e){
				throw new UnsupportInterfaceException();
			}
		case 2:
			throw new Exception("未实现EnMagCardDev设备");
		default: return null;
		}
	}
	
	/**
	 * @return 加密存储卡
	 * @throws Exception
	 */
	public static MEMCardDevInf getMEMCardDev() throws Exception{
		// In this and the following card getters, null means the version was neither 1 nor 2,
		// while an exception means the class or constructor could not be used under 1 or 2.
		try {
			switch (choseVersion()) {
			case 1:	
				return (MEMCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMCardDevSocketImp").newInstance();
			case 2:
				return (MEMCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMCardDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		} 
	}
	
	/**
	 * @return 加密存储卡2
	 * @throws Exception
	 */
	public static MEMCard2DevInf getMEM2CardDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				return (MEMCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMCard2DevSocketImp").newInstance();
			case 2:
				return (MEMCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMCard2DevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * @return AT24C02卡
	 * @throws Exception
	 */
	public static MEMAT24C02CardDevInf getMEMAT24C02CardDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				return (MEMAT24C02CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMAT24C02CardDevSocketImp").newInstance();
			case 2:
				return (MEMAT24C02CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMAT24C02CardDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		} 
	}
	
	/**
	 * @return 加密存储1608卡片
	 * @throws Exception
	 */
	public static MEM1608CardDevInf getMEM1608CardDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				return (MEM1608CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEM1608CardDevSocketImp").newInstance();
			case 2:
				return (MEM1608CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEM1608CardDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		} 
	}
	
	/**
	 * @return 磁卡
	 * @throws Exception
	 */
	public static MagCardDevInf getMagCardDev() throws Exception{
		
		try {
			switch (choseVersion()) {
			case 1:	
				return (MagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MagCardDevSocketImp").newInstance();
			case 2:
				return (MagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MagCardDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		} 
	}
	
	/**
	 * @return mifrare卡
	 * @throws Exception
	 */
	public static MifareDevInf getMifrareDev() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				// For version 1 only, Class.forName initializes RFIDDevSocketImp before the Mifare
				// class is loaded. It does not create an RFIDDevSocketImp object, so this is
				// unrelated to what getRFIDDev returns.
				Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp");//先加载RFIDDevSocketImp
				return (MifareDevInf) Class.forName("com.dralero.mid.imp.socketimp.MifareDevSocketImp").newInstance();
			case 2:
				return (MifareDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MifareDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
		
	}
	
	/**
	 * @return RFIDDevInf
	 * @throws Exception
	 */
	public static RFIDDevInf getRFIDDev() throws Exception{
		try {
			
			switch (choseVersion()) {
			case 1:	
				return (RFIDDevInf) Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp").newInstance();
			case 2:
				return (RFIDDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.RFIDDevSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * @return ScreenTouchListener
	 * @throws Exception
	 */
	public static ScreenTouchListener getScreenTouchListener() throws Exception{
		try {
			switch (choseVersion()) {
			case 1:	
				return (ScreenTouchListener) Class.forName("com.dralero.mid.imp.socketimp.ScreenOnTouchListsnerSocketImp").newInstance();
			case 2:
				return (ScreenTouchListener) Class.forName("com.dralero.mid.imp.socketimp.v8.ScreenOnTouchListsnerSocketImp")
				.getConstructor(Context.class).newInstance(ctx);
			default: return null;
			}
		} catch (Exception e) {
			throw new UnsupportInterfaceException();
		}
	}
	
	/**
	 * felica接口
	 * @return FelicaDevInf
	 */
	public static FelicaDevInf getFelicaDev(){
		switch (choseVersion()) {
			case 1:
					try{
					// The cast targets the concrete FelicaDevSocketImp, as in getHsmDev. Any
					// failure prints both the cause and the generic trace and returns null;
					// version 2 gets null through default.
					return (FelicaDevSocketImp) Class.forName("com.dralero.mid.imp.socketimp.FelicaDevSocketImp").newInstance();
				}catch(Exception e){
					e.printStackTrace();
					new UnsupportInterfaceException().printStackTrace();
					return null;
				}
			default: return null;
		}
	}
	
	/**
	 * Private, with no message and no cause, so outside callers see only the Exception in the
	 * throws clauses. Its getMessage returns null, which separates it from the version-2
	 * exceptions that carry text.
	 */
	private static class UnsupportInterfaceException extends Exception {}
}
