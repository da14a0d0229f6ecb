/*
 * Reads a Chinese ID card through one of four reader types (USB OTG, Bluetooth, NFC or a POS
 * terminal's reader) and passes the result to the web page through CallJSFunction. Each public
 * entry point first calls closeReadMode, then registers a reader on a worker thread and posts a
 * REGISTER_* or NFC_START message to UiHandler. UiHandler then starts the read on the main thread.
 * Results come back on the same handler: what 0 carries the card JSON, 10001 is progress, and any
 * other code is an error. The register flags, hasTag, justConnectWithNotRead and blueAddress are
 * shared across these steps, and every success, error and activity destroy closes the open readers
 * again.
 */
package com.zenvitra.realname.reader

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.zenvitra.realname.DeviceListActivity
import com.zenvitra.realname.RealNameActivity
import com.zenvitra.realname.util.GuidUtils
import com.zenvitra.realname.util.RequestPermissionUtil
import com.zenvitra.realname.web.R
import com.zenvitra.realname.webview.CallJSFunction
import java.lang.ref.WeakReference
import kotlin.text.Regex
import org.json.JSONException
import org.json.JSONObject
import sunrise.api.CommonUtil
import sunrise.api.ReaderType
import sunrise.bluetooth.SRBluetoothCardReader
import sunrise.nfc.SRnfcCardReader
import sunrise.otg.SRotgCardReader
import sunrise.pos.POSCardReader

class IDCardReaderManager(val realNameActivity: RealNameActivity) : IReaderManager {
    /**
     * Fetched from BluetoothAdapter.getDefaultAdapter only when first needed. It stays null on
     * devices without Bluetooth, and then every Bluetooth path asks the user to enable Bluetooth
     * instead.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * The three flags record which reader is registered. closeReadMode releases each flagged
     * reader and clears all three, and getAndroidDeviceStatus reports "true" while any of them is
     * set.
     */
    private var isRegisterOTG = false
    private var isNFC = false
    private var isRegisterBT = false
    /**
     * Only the NFC callback sets this, to 1. While it is still 0, handleWithNFC treats the read as
     * having no tag and shows the tag error.
     */
    private var hasTag = 0
    private var uiHandler: Handler? = null
    /**
     * Set by choiceBluetoothDevice so that the next REGISTER_BLUETOOTH only reports the device
     * status and does not read the card. It is cleared on that message or when the connect dialogs
     * are cancelled.
     */
    private var justConnectWithNotRead = false

    /**
     * Holds the manager only weakly, so a message still queued after the activity is gone does not
     * keep the manager alive; such a message is logged and dropped. The no-argument Handler
     * constructor binds to the Looper of the thread that builds it, which is the thread running
     * init.
     */
    private class UiHandler(idCardReaderManager: IDCardReaderManager) : Handler() {
        private val weakReference: WeakReference<IDCardReaderManager>? = WeakReference(idCardReaderManager)

        override fun handleMessage(msg: Message) {
            if (weakReference == null) {
                Log.e(TAG, "weakReference is null")
                return
            }
            val idCardReaderManager = weakReference.get()
            if (idCardReaderManager == null) {
                Log.e(TAG, "idCardReaderManager is null")
                return
            }
            // The REGISTER_* and NFC_START codes come from this class. Everything else comes from
            // the reader library: 0 means success with a JSON String in obj, 10001 is logged only,
            // and any other code goes to handleReturnErrorMsg.
            when (msg.what) {
                REGISTER_BLUETOOTH -> {
                    idCardReaderManager.handleBindBluetooth()
                }
                REGISTER_OTG -> {
                    idCardReaderManager.handleBindOtg()
                }
                NFC_START -> idCardReaderManager.handleWithNFC(msg)
                0 -> {
                    idCardReaderManager.handleReturnSuccessMsg(msg)
                }
                10001 -> {
                    Log.i(TAG, "read progress " + msg.obj)
                }
                else -> //异常消息
                    idCardReaderManager.handleReturnErrorMsg(msg)
            }
        }
    }

    /**
     * Stays null when initReaderCallback hits NoClassDefFoundError. In that case readIDCardNFC
     * hands null to the readers.
     */
    private var nfcCallBack: NfcAdapter.ReaderCallback? = null

    /**
     * Each reader is created lazily on first use. By then init has assigned uiHandler, so every
     * reader is built with the same non-null handler.
     */
    private val mOTGReaderHelper: SRotgCardReader by lazy {
        SRotgCardReader(uiHandler, realNameActivity)
    }

    private val mBlueReaderHelper: SRBluetoothCardReader by lazy {
        SRBluetoothCardReader(uiHandler, realNameActivity)
    }

    private val mNFCReaderHelper: SRnfcCardReader by lazy {
        SRnfcCardReader(uiHandler, realNameActivity)
    }

    /**
     * Whether isEnable is true decides, in readIDCardNFC and in handleWithNFC, if NFC requests go
     * to the POS reader instead of the phone's NFC.
     */
    private val posCardReader: POSCardReader by lazy {
        POSCardReader(uiHandler, realNameActivity)
    }

    /**
     * The handler is created before the callback because the callback posts to uiHandler. On
     * ON_DESTROY the observer removes itself and releases any reader still registered.
     */
    init {
        uiHandler = UiHandler(this)
        initReaderCallback()
        realNameActivity.lifecycle.addObserver(object  : LifecycleObserver{
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy(owner: LifecycleOwner) {
                realNameActivity.lifecycle.removeObserver(this)
                closeReadMode()
            }
        })
    }

    // NFC 读卡逻辑
    private fun handleWithNFC(msg: Message) {
        Log.d(TAG, "handleWithNFC NFC start")
        realNameActivity.showProgressDialog()
        // Each read gets a new random id, which is set as the business serial before reading. The
        // !! throws if GuidUtils has no instance or returns a null id.
        GuidUtils.getInstance()?.newRandom()
        val id = GuidUtils.getInstance()?.getCurrentId()
        CommonUtil.getInstance().setBusiSerial(id!!)
        // A POS reader takes priority over the NFC tag. When hasTag is 1, the tag is checked with
        // isNFC before reading, and a value above 1 reads without that check. With no tag, or a tag
        // that is not an ID card, the dialog is closed so the UI is not left hanging.
        if (posCardReader.isEnable){
            posCardReader.readIDCardByJson()  //是否房POS机上
        }else if (hasTag > 0) {
            if (hasTag == 1) {
                if (mNFCReaderHelper.isNFC(msg.obj as Tag)) {
                    mNFCReaderHelper.readIDCardByJson();
                } else {
                    Toast.makeText(realNameActivity, R.string.nfc_tag_error, Toast.LENGTH_SHORT).show()
                    realNameActivity.dismissDialog()
                }
            } else {
                mNFCReaderHelper.readIDCardByJson()
            }
        } else {
            Toast.makeText(realNameActivity, R.string.nfc_tag_error, Toast.LENGTH_SHORT).show()
            realNameActivity.dismissDialog()
        }
    }

    /**
     * Runs on the handler thread after registerOTGCard has finished. The read itself is started on
     * a new thread. A failed registration only shows a toast and closes the progress dialog.
     */
    private fun handleBindOtg() {
        Log.d(TAG,"handleBindOtg NFC start")
        if (isRegisterOTG){
            Thread(Runnable {
                GuidUtils.getInstance()?.newRandom()
                val id = GuidUtils.getInstance()?.getCurrentId()
                CommonUtil.getInstance().setBusiSerial(id!!)
                mOTGReaderHelper.readIDCardByJson()
            }).start()
        }else{
            Toast.makeText(realNameActivity,R.string.otg_connect_tip,Toast.LENGTH_SHORT).show()
            realNameActivity.dismissDialog()
        }
    }

    private fun handleBindBluetooth() {
        Log.i(TAG,"handleBindBluetooth 连接设备状态：$isRegisterBT  $justConnectWithNotRead")
        // Connect-only flow: the device was registered just to connect, so this reports the status
        // to the page and stops. isRegisterBT is left as it is, so the connection stays open.
        if (justConnectWithNotRead){
            getAndroidDeviceStatus()
            justConnectWithNotRead = false
            realNameActivity.dismissDialog()
            return
        }
        if (isRegisterBT){
            Thread(Runnable {
                GuidUtils.getInstance()?.newRandom()
                val id = GuidUtils.getInstance()?.getCurrentId()
                CommonUtil.getInstance().setBusiSerial(id!!)
                mBlueReaderHelper.readIDCardByJson()
            }).start()
        }else{
            Toast.makeText(realNameActivity,R.string.bt_connect_tip,Toast.LENGTH_SHORT).show()
            realNameActivity.dismissDialog()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A connect-only choice that was cancelled leaves the next read a full read.
        if ((requestCode == RequestPermissionUtil.REQUEST_CONNECT_DEVICE || requestCode == RequestPermissionUtil.REQUEST_ENABLE_BLUETOOTH_TO_CONNECT) && resultCode != Activity.RESULT_OK) justConnectWithNotRead = false
        // Both device pickers check the address and call readIDCardBlueTooth. After
        // REQUEST_CONNECT_DEVICE, justConnectWithNotRead is still true, so the REGISTER_BLUETOOTH
        // that follows only reports status. After READ_IDCARD_CONNECT_DEVICE it reads the card.
        when (requestCode) {
            // 读卡前选择蓝牙设备
            RequestPermissionUtil.READ_IDCARD_CONNECT_DEVICE -> {
                Log.i(TAG,"蓝牙读身份证前,选择蓝牙设备结果：11111111111")
                if (resultCode == Activity.RESULT_OK) {
                    // The !! throws if the picker returns RESULT_OK without an intent or extras.
                    blueAddress = data!!.extras!!.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
                    btName = data!!.extras!!.getString(DeviceListActivity.EXTRA_DEVICE_NAME)
                    // Six colon-separated hex pairs: "00:1A:2B:3C:4D:5E" matches, while
                    // "001A2B3C4D5E" is only logged and no connection is made.
                    if (!blueAddress!!.matches(regex)){
                        Log.i(TAG, btName+",蓝牙地址:"+blueAddress)
                        return
                    }
                    readIDCardBlueTooth()
                }
            }

            // 读卡前请求开启蓝牙
            RequestPermissionUtil.REQUEST_ENABLE_BLUETOOTH -> {
                // Once Bluetooth is on, the read flow continues: it opens the picker if no address
                // is stored, otherwise it reads straight away.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG,"蓝牙状态："+mBluetoothAdapter?.isEnabled+"")
                    if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {
                        initBluetoothAdapter()
                    }
                }
            }
            // 仅连接设备时选择蓝牙设备
            RequestPermissionUtil.REQUEST_CONNECT_DEVICE -> {
                if (resultCode == Activity.RESULT_OK) {
                    blueAddress = data!!.extras!!.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
                    btName = data!!.extras!!.getString(DeviceListActivity.EXTRA_DEVICE_NAME)
                    if (!blueAddress!!.matches(regex)){
                        Log.i(TAG, btName+",蓝牙地址:"+blueAddress)
                        return
                    }
                    readIDCardBlueTooth()
                }
            }
            // 仅连接设备时请求开启蓝牙
            RequestPermissionUtil.REQUEST_ENABLE_BLUETOOTH_TO_CONNECT -> {
                // Once Bluetooth is on, the connect-only flow continues to the device picker.
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG,"蓝牙状态："+mBluetoothAdapter?.isEnabled+"")
                    if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {
                        choiceBluetoothDevice()
                    }
                }
            }
        }
    }


    /**
     * Entry point for a Bluetooth read. If Bluetooth is missing or off, the flow resumes in
     * onActivityResult with REQUEST_ENABLE_BLUETOOTH.
     */
    override fun getAndroidBluetooth() {
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH)
        if (mBluetoothAdapter  == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        //确保安卓设备支持蓝牙功能的话
        if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {
            Log.i("蓝牙状态是否开启：", "" + mBluetoothAdapter!!.isEnabled)
            initBluetoothAdapter()
        } else {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            realNameActivity.startActivityForResult(enableBtIntent, RequestPermissionUtil.REQUEST_ENABLE_BLUETOOTH)
        }
    }

    /**
     * Entry point for connecting without reading. The flag is set before any dialog so that the
     * later REGISTER_BLUETOOTH knows to skip the read.
     */
    override fun choiceBluetoothDevice() {
        CommonUtil.getInstance().initReaderType(ReaderType.BLUETOOTH)
        justConnectWithNotRead = true
        if (mBluetoothAdapter  == null){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        //确保安卓设备支持蓝牙功能的话
        if (mBluetoothAdapter != null && mBluetoothAdapter!!.isEnabled) {
            val serverIntent = Intent(realNameActivity, DeviceListActivity::class.java)
            realNameActivity.startActivityForResult(serverIntent, RequestPermissionUtil.REQUEST_CONNECT_DEVICE)
        } else {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            realNameActivity.startActivityForResult(enableBtIntent, RequestPermissionUtil.REQUEST_ENABLE_BLUETOOTH_TO_CONNECT)
        }
    }

    override fun getAndroidDeviceStatus() {
        if (isRegisterBT || isRegisterOTG || isNFC){
            // The page receives the string "true" or "false", not a boolean.
            CallJSFunction.setEventDeviceStatusToUI("true");
        }else {
            CallJSFunction.setEventDeviceStatusToUI("false");
        }
    }

    /**
     * blueAddress is kept between reads, so only the first Bluetooth read, or one made with an
     * empty address, opens the device picker.
     */
    private fun initBluetoothAdapter() {
        if (TextUtils.isEmpty(blueAddress)) {
            val serverIntent = Intent(realNameActivity, DeviceListActivity::class.java)
            realNameActivity.startActivityForResult(serverIntent, RequestPermissionUtil.READ_IDCARD_CONNECT_DEVICE)
        } else {
            readIDCardBlueTooth()
        }
    }
    //处理成功消息
    private fun handleReturnSuccessMsg(message: Message) {
        realNameActivity.dismissDialog()
        val identityCardStr = message.obj as String
        readCardSuccess(identityCardStr)
        Log.i(TAG, "handleReturnSuccessMsg 读取成功")
        closeReadMode()
    }

     /**
      * Releases only the readers whose flag is set and then clears the flags. A second call in a
      * row therefore calls no reader at all.
      */
     fun closeReadMode() {
        if (isRegisterOTG) {
            mOTGReaderHelper.closedReader()
        }
        if (isNFC) {
            mNFCReaderHelper.DisableSystemNFCMessage()
        }
        if (isRegisterBT){
            mBlueReaderHelper.unRegisterBlueCard()
        }
        isRegisterBT = false
        isRegisterOTG = false
        isNFC = false
    }
    //处理错误消息
    private fun handleReturnErrorMsg(message: Message) {
        realNameActivity.dismissDialog()
        // Code 2 gets a hint appended to the library's text, for example "x" becomes
        // "x,请检查传入的接入信息", before it is logged and sent to the page with the code.
        if (message.what == 2){
            message.obj = "${message.obj},请检查传入的接入信息"
        }
        Log.e(TAG, "错误编码: "+message.what + " "+ message.obj)
        closeReadMode()
        CallJSFunction.setErrorInfo(message.what,message.obj.toString())
    }
    /*============================================OTG========================================================*/
    override fun readIDCardOTG() {
        // isRegisterOTG is written on the worker thread. It is read on the handler thread only
        // after REGISTER_OTG has been posted, which happens after the write.
        Log.i(TAG,"readIDCardOTG")
        CommonUtil.getInstance().initReaderType(ReaderType.OTG)
        realNameActivity.showProgressDialog()
        resetConnectMark()
        Thread(Runnable {
            isRegisterOTG = mOTGReaderHelper.registerOTGCard()
            uiHandler?.sendEmptyMessage(REGISTER_OTG)
        }).start()

    }

    private fun resetConnectMark() {
        closeReadMode()
    }

    /*============================================NFC========================================================*/
    override fun readIDCardNFC() {
        // Only enables reader mode here (on a POS terminal, starts its card search). isNFC and
        // hasTag are set later by nfcCallBack once a card is actually seen.
        resetConnectMark()
        CommonUtil.getInstance().initReaderType(ReaderType.NFC)
        // A POS terminal opens its own reader with the same callback. Otherwise the system NFC
        // reader mode is enabled, and its tags reach nfcCallBack.
        if (posCardReader.isEnable) posCardReader.openReader(nfcCallBack)
        else mNFCReaderHelper.EnableSystemNFCMessage(nfcCallBack)
    }

    /*============================================blue========================================================*/
    private fun readIDCardBlueTooth() {
        Log.i(TAG, btName+",蓝牙地址:"+blueAddress)
        // With no address, only a toast is shown. No progress dialog is opened and no reader is
        // closed.
        if (TextUtils.isEmpty(blueAddress)){
            Toast.makeText(realNameActivity,R.string.bt_connect_tip,Toast.LENGTH_LONG).show()
            return
        }
        resetConnectMark()
        realNameActivity.showProgressDialog()
        Thread(Runnable {
            isRegisterBT = mBlueReaderHelper.registerBlueCard(blueAddress)
            uiHandler?.sendEmptyMessage(REGISTER_BLUETOOTH)
        }).start()
    }

    /**
     * Both start out empty, so the first Bluetooth read goes through the device picker. An address
     * chosen there is reused until a later picker replaces it.
     */
    private var blueAddress : String? = ""
    private var btName : String? = ""
    /**
     * If the library's string is not valid JSON, or a required field is missing, the JSONException
     * is printed and the page gets no card event. idType is optional, but an idType of "I" also
     * requires englishName.
     */
    private fun readCardSuccess(identityCardStr: String) {
        Log.i(TAG, "readCardSuccess")
        val identityCard: JSONObject
        try {
            identityCard = JSONObject(identityCardStr)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        var idType : String? = null
        var englishName = "";
        try {
            idType = identityCard.getString("idType")
        } catch (e: JSONException) { }
        try {
            if (idType != null && idType == "I"){
                englishName = identityCard.getString("englishName")
            }
            val birthday = identityCard.getString("birthday")
            val effectDate = identityCard.getString("effectDate")
            val expireDate = identityCard.getString("expireDate")
            val name = identityCard.getString("name")
            val gender = identityCard.getString("gender")
            val idNum = identityCard.getString("idNum")
            // birthday is split as yyyyMMdd, so "19900102" becomes "1990-01-02", and the same
            // format is sent to the page.
            val strIdCard = ("生效和结束日期:" + effectDate + " - " + expireDate
                    + " 姓名:" + name + " 性别:" + gender + " 证件号:" + idNum
                    + " 生日:" + birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-"
                    + birthday.substring(6) + "  " + "民族:" + identityCard.getString("nation") + " 签发机关:" + identityCard.getString(
                "issueOrg") + " 地址:" + identityCard.getString("address") + "__")
            Log.i(TAG, "readCardSuccess:$strIdCard")
            val mJSON = JSONObject()
            mJSON.put("name", identityCard.getString("name"))
            mJSON.put("englishName", englishName)
            mJSON.put("effectDate", identityCard.getString("effectDate"))
            mJSON.put("expireDate", identityCard.getString("expireDate"))
            mJSON.put("gender", identityCard.getString("gender"))
            mJSON.put("idNum", identityCard.getString("idNum"))
            mJSON.put("birthday", birthday.substring(0, 4)+"-" + birthday.substring(4, 6)+"-" + birthday.substring(6))
            mJSON.put("nation", identityCard.getString("nation"))
            mJSON.put("issueOrg", identityCard.getString("issueOrg"))
            mJSON.put("address", identityCard.getString("address"))
            // optString gives an empty string when idType is absent, so the key is always present
            // in the event.
            mJSON.put("idType", identityCard.optString("idType"))
            Log.i(TAG, "readCardSuccess $mJSON")
            val event = mJSON.toString()
            CallJSFunction.setEventIDCardToUI(event)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * Internal message codes handled by UiHandler, separate from the result codes 0 and 10001.
         */
        private const val REGISTER_BLUETOOTH = 50
        private const val REGISTER_OTG = 51
        private const val NFC_START = 52
        private const val TAG = "IDCardReaderManager"
        private var regex = Regex("([0-9a-fA-F][0-9a-fA-F]:){5}([0-9a-fA-F][0-9a-fA-F])")
    }

    /**
     * NfcAdapter.ReaderCallback only exists from API 19, so older systems throw
     * NoClassDefFoundError here and NFC is left unset. The callback marks NFC as active and
     * forwards the Tag through the handler, so the read and the UI work run on the handler's
     * thread.
     */
    private fun initReaderCallback(){
        try {
            nfcCallBack = NfcAdapter.ReaderCallback {
                isNFC = true
                val message = Message()
                message.what = NFC_START
                message.obj = it
                hasTag = 1
                uiHandler?.sendMessage(message)
            }
        }catch (e: NoClassDefFoundError){
            Log.e(TAG,"android version too low, can not use nfc")
        }
    }
}
