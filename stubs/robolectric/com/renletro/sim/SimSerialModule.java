// Stand-in for an ID-card reader module on a serial line: a pseudo-terminal (made by a small python3 relay)
// whose far end is answered by SimReader; SerialPort opens the pty's device path.
package com.renletro.sim;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class SimSerialModule implements AutoCloseable {
    private static final String RELAY = "import os,pty,tty,select\n"
            + "m,s=os.openpty();tty.setraw(s);print(os.ttyname(s),flush=True)\n"
            + "while True:\n"
            + " r=select.select([m,0],[],[])[0]\n"
            + " if m in r: os.write(1,os.read(m,4096))\n"
            + " if 0 in r:\n"
            + "  d=os.read(0,4096)\n"
            + "  if not d: break\n"
            + "  os.write(m,d)\n";

    public final SimReader reader = new SimReader();
    private final Process relay;
    private final String path;

    public SimSerialModule() throws IOException {
        relay = new ProcessBuilder("python3", "-c", RELAY).start();
        InputStream in = relay.getInputStream();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("pty relay failed: " + new BufferedReader(new InputStreamReader(relay.getErrorStream())).readLine());
            }
            line.append((char) c);
        }
        path = line.toString();
        Thread pump = new Thread(this::answer, "sim-serial-module");
        pump.setDaemon(true);
        pump.start();
    }

    /** Device path of the module's serial line. */
    public String getPath() {
        return path;
    }

    private void answer() {
        InputStream in = relay.getInputStream();
        OutputStream out = relay.getOutputStream();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            for (int c; (c = in.read()) >= 0; ) {
                frame.write(c);
                byte[] b = frame.toByteArray();
                if (b.length >= 4 && b.length == (b[2] & 0xff) + ((b[3] & 0xff) << 8) + 5) {
                    frame.reset();
                    byte[] reply = reader.process(b);
                    if (reply != null) {
                        out.write(reply);
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // relay ended
        }
    }

    @Override
    public void close() {
        relay.destroy();
    }
}
