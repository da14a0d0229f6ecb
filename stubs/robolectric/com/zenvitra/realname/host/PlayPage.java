// Start command of the program (see README "Start"): plays the page calls given in -Dpage, separated by ';'.
package com.zenvitra.realname.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingWebView.class, FrameCamera.class, ReaderSocket.class, com.renletro.sim.ShadowUsbReaderConnection.class,
        sunrise.sim.ShadowSimNfcB.class, com.renletro.sim.ShadowSerialPortReader.class, com.renletro.sim.ShadowSrSerialPort.class},
        instrumentedPackages = {"com.garsavan.uartlib", "com.renletro.reader.serialport"})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayPage {
    @Test
    public void play() throws Exception {
        Page page = Page.start(System.out, Boolean.getBoolean("offline"));
        for (String call : System.getProperty("page", "").split(";")) {
            if (call.trim().startsWith("user:")) page.user(call.trim().substring(5));
            else if (!call.isBlank()) page.call(call.trim());
        }
    }
}
