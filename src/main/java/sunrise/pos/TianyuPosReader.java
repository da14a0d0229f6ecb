package sunrise.pos;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.renletro.cv.ByteUtil;
import com.renletro.reader.DeviceHelper;
import com.renletro.reader.Logger2;
import com.renletro.reader.pos.IPOSCardReader;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.OperationResult;

/**
 * POS 机读卡器
 */
public class TianyuPosReader implements IPOSCardReader {
    
    private ITYSmartPosApi posApi;

    /**
     * Volatile so the search thread sees the writes from findIDCard and stopFindIDCard; the loop
     * checks it on each turn to know whether it is still the current search.
     */
    private volatile Thread searchThread;
    private NfcAdapter.ReaderCallback callback;
    
    public TianyuPosReader(Context context) {
        // Hands the application context to the API rather than the given one, so no shorter-lived
        // context reaches it.
        posApi = ITYSmartPosApi.get(context.getApplicationContext());
        // Sets the log level of the POS API once, when the reader is built.
        posApi.setLogLevel(5);
    }

    @Override
    public boolean isConnected() {
        // Always reports a connection for the POS device; no link state is checked.
        return true;
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId(context);
    }

    @Override
    public boolean findIDCard(final NfcAdapter.ReaderCallback callback) {
        this.callback = callback;

        // Each call starts a new thread and replaces the stored callback and thread fields. An
        // earlier thread is never joined and starts no further search, but a search it is in reports
        // through whichever callback is stored when it finds a card.
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A search may still be running from an earlier call, so it is stopped first and
                // the device gets 50 ms to settle before a new search starts.
                posApi.stopSearchCard();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) {
                }

                // Tries at most two searches. After the first finished search that does not return
                // 32, the search is stopped and run once more, unless stopFindIDCard or a new
                // findIDCard came meanwhile, then the thread ends without calling back.
                for(int i = 0; i < 2 && searchThread == Thread.currentThread(); i++) {

                    // Blocks until a card is found, the timeout ends or stopSearchCard is called
                    // from another thread, which is how stopFindIDCard ends a search early.
                    int res = posApi.startSearchCard(true, true, true, 60);
                    Logger2.info("TYPosCardReader", "startSearchCard res:" + res);
                    //搜卡结果码为 32 时通知回调并结束搜卡
                    if (res == 32) {
                        // The callback always gets null as the tag, so the receiver must read the
                        // card through transceive and never from the tag argument.
                        TianyuPosReader.this.callback.onTagDiscovered(null);
                        break;
                    }

                    posApi.stopSearchCard();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                    }
                }

            }
        });
        searchThread.start();
        // Returns true at once; the search result reaches the caller only through the callback.
        return true;
    }

    @Override
    public void stopFindIDCard() {
        // Stops the device search; the search thread then starts no other.
        searchThread = null;
        // The field is cleared before the stop, so when the stop ends a running search the loop
        // sees the change and does not retry.
        posApi.stopSearchCard();
    }

    @Override
    public boolean findICCard() {
        // Only ID card search is offered here; IC card search always reports false.
        return false;
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public void init() {
        //pos 机可空实现
    }

    @Override
    public boolean icCardPowerOn() {
        //POS 设备暂不支持
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] bytes) {
        //POS 设备暂不支持
        return new byte[0];
    }

    @Override
    public byte[] transceive(byte[] bytes) {
        OperationResult result = posApi.transmitRF(bytes);
        if (result.getStatusCode() == 0) {
            // Appends "00" to the hex data before decoding. For example, the data "9000" becomes
            // the bytes 90 00 00.
            String resp = result.getData() + "00";
            return ByteUtil.hexToBytes(resp);
        }
        // Returns null for any nonzero status code, so callers must check for null before using
        // the response.
        return null;
    }

    @Override
    public void icCardPowerOff() {
        //POS 设备暂不支持
    }
}
