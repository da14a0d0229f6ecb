/*
 * Robolectric tests for the reader's settings and its debug log: how a ReaderConfig orders and
 * merges cards, that the reader hands the same config object to ReaderManager, that a config
 * holding a Context and JSON survives Java serialization, and what DebugLog writes to external
 * storage. Each test builds its own objects.
 */
package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Reader settings and the debug log file. */
@RunWith(RobolectricTestRunner.class)
public class ReaderConfigLogTest {

    @Test
    public void settingsRegisteredByTheReaderAreShared() {
        ServerAddress a = new ServerAddress().setHost("127.0.0.1").setPort(6100);
        ServerAddress b = new ServerAddress().setHost("127.0.0.1").setPort(6101);
        // The third address repeats a's host and port. The expected list [b, a] puts the later
        // card b first and holds no second 6100 entry.
        ReaderConfig config = new ReaderConfig().addCard(a).addCard(b).addCard(new ServerAddress().setHost("127.0.0.1").setPort(6100));
        assertEquals(Arrays.asList(b, a), config.getCards());
        // Only the side effect of constructing the reader matters here: ReaderManager must then
        // hold this very config, not an equal copy.
        new OtgReader(RuntimeEnvironment.getApplication(), null, state -> { }, null, config);
        assertSame(config, ReaderManager.getInstance().getConfig());
    }

    @Test
    public void configWithContextAndJsonSerializes() throws Exception {
        // A Context and a JSONObject are not java.io.Serializable, yet writing the config and
        // reading it back must succeed and keep the card list.
        ReaderConfig config = new ReaderConfig().setContext(RuntimeEnvironment.getApplication()).setConfigJson(new JSONObject())
                .addCard(new ServerAddress().setHost("127.0.0.1").setPort(6100));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(config);
        ReaderConfig copy = (ReaderConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(config.getCards(), copy.getCards());
    }

    @Test
    public void debugLogWritesOnlyWhenEnabled() throws Exception {
        // Storage is marked mounted before DebugLog is touched, so setTag opens its folder under
        // this test's external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "renletro/log/btreader_log.txt");
        DebugLog.setTag(null); // (re)opens the log folder on this test's storage
        DebugLog.setEnabled(true);
        DebugLog.log("open card");
        DebugLog.setEnabled(false);
        DebugLog.log("not logged");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file must hold exactly one line, "tag | model | hh:mm:ss.mmm | message", for example
        // "null | <model> | 09:05:03.007 | open card". The tag is null as set. The message logged
        // after disabling must be absent.
        assertTrue(text, text.matches("null \\| " + Build.MODEL + " \\| \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| open card\n"));
    }
}
