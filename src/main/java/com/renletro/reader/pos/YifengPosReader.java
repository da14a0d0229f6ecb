/*
 * Implements the card reader interface on a bound remote IService: init() binds to it, and Myconn
 * stores the proxy in iService on connect and clears it on disconnect. findIDCard opens the RF
 * field on an AsyncTask worker thread and calls the NFC callback on the main thread when a card is
 * reported; transceive then passes APDUs through the same service. The contact IC-card methods
 * return false or an empty array or do nothing. Binding is asynchronous, so iService is null until
 * onServiceConnected runs; the search and transceive catch the resulting exception and give false
 * or null.
 */
package com.renletro.reader.pos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.renletro.reader.DeviceHelper;
import com.renletro.reader.Logger2;
import com.yifengcom.yfpos.service.IService;

public class YifengPosReader implements IPOSCardReader {
    private String TAG = getClass().getName();
    /**
     * Remote service proxy; written by Myconn and read by the search task's worker thread and by
     * transceive.
     */
    public IService iService;
    /**
     * Only tells whether bindService accepted the request; the service may not be connected yet.
     */
    public boolean isBind = false;
    private Context context;
    public Myconn myconn;

    public YifengPosReader(Context context) {
        this.context = context;
    }

    public void bind() {
        Intent bindIntent = new Intent();
        bindIntent.setAction("com.yifeng.aidl");
        bindIntent.setPackage("com.yifengcom.yfpos");
        myconn = new Myconn();
        // BIND_AUTO_CREATE starts the service if it is not already running.
        isBind = context.bindService(bindIntent, myconn, Context.BIND_AUTO_CREATE);
        if (isBind == true) {
            Logger2.i("绑定成功");
        } else {
            Logger2.i("绑定失败");
        }
    }

    @Override
    public void init() {
        bind();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean findICCard() {
        return false;
    }

    @Override
    public boolean findIDCard(final NfcAdapter.ReaderCallback nfcCallBackArg) {
        findCardInAsyncTask(nfcCallBackArg);
        return true;
    }

    public void findCardInAsyncTask(final NfcAdapter.ReaderCallback nfcCallBackArg) {
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {

                //睡眠 等会再开启
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try {
                    // The second byte of the open reply decides success: 1 to 127 counts as a card
                    // found, while 0 or a byte from 0x80 to 0xFF reads as zero or negative and
                    // gives false.
                    byte[] result = iService.rfidOpenEx(60);
                    // This fixed command is sent once after opening, and its reply is ignored.
                    byte[] apdu = new byte[]{0x1d, 0, 0, 0, 0, 0, 8, 1, 0x8};
                    iService.rfidApduEx(apdu, 2);
                    if (result[1] > 0) {
                        return true;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    // Errors such as a null iService land in the Exception branch and fall through
                    // to false; other throwables return false at once.
                    return false;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // success is never null because every path of doInBackground returns true or
                // false.
                if (success) {
                    if (nfcCallBackArg != null) {
                        // The callback receives a null Tag; it only signals that a card was found,
                        // and data then goes through transceive.
                        nfcCallBackArg.onTagDiscovered(null);
                    }
                }
                super.onPostExecute(success);
            }
        }.execute();
    }

    @Override
    public void stopFindIDCard() {
        try {
            if (iService != null) {
                // Closes the RF field opened by rfidOpenEx; skipped when no service is connected,
                // and a remote failure is only printed.
                iService.rfidCloseEx();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopFindICCard() {

    }

    @Override
    public byte[] transceive(byte[] bytes) {
        byte[] result = null;
        try {
            byte[] apduResult = iService.rfidApduEx(bytes, 2);
            // first two bytes hold the little-endian response length
            int transmitLenth = (apduResult[0] & 0xff) + (apduResult[1] & 0xff) * 256;
            // One byte more than the payload is allocated and set to 0; e.g. a reply starting 02
            // 00 90 00 gives length 2 and result 90 00 00.
            result = new byte[transmitLenth + 1];
            System.arraycopy(apduResult, 2, result, 0, transmitLenth);
            result[result.length - 1] = 0;
            return result;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally yields null after any exception, such as a length larger than
            // the reply that makes arraycopy throw.
            return result;
        }
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId(context);
    }

    @Override
    public void icCardPowerOff() {

    }

    @Override
    public boolean icCardPowerOn() {
        return false;
    }

    @Override
    public byte[] icCardTransmitApdu(byte[] bytes) {
        return new byte[0];
    }

    private class Myconn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on the main thread after the bind connects; until then iService is null.
            iService = IService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so later searches and transceive calls fail into
            // their catch blocks and give false or null.
            iService = null;
        }
    }

    public void unBind() {
        if (myconn != null) {
            try {
                //关闭绑定服务
                context.unbindService(myconn);
                Logger2.i("解除绑定");
                isBind = false;
                myconn = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
