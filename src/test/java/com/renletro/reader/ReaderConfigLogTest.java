package com.renletro.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.renletro.cv.IdInfoParser;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.sim.SimData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Reader settings, the debug log file and the card text the reads decode. */
@RunWith(RobolectricTestRunner.class)
public class ReaderConfigLogTest {

    @Test
    public void settingsRegisteredByTheReaderAreShared() {
        ServerAddress a = new ServerAddress().setHost("127.0.0.1").setPort(6100);
        ServerAddress b = new ServerAddress().setHost("127.0.0.1").setPort(6101);
        ReaderConfig config = new ReaderConfig().addCard(a).addCard(b).addCard(new ServerAddress().setHost("127.0.0.1").setPort(6100));
        assertEquals(Arrays.asList(b, a), config.getCards());
        new OtgReader(RuntimeEnvironment.getApplication(), null, state -> { }, null, config);
        assertSame(config, ReaderManager.getInstance().getConfig());
    }

    @Test
    public void debugLogWritesOnlyWhenEnabled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "renletro/log/btreader_log.txt");
        DebugLog.setEnabled(true);
        DebugLog.log("open card");
        DebugLog.setEnabled(false);
        DebugLog.log("not logged");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("null \\| " + Build.MODEL + " \\| \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\| open card\n"));
    }

    @Test
    public void residentCardTextBlockIsDecoded() {
        byte[] text = SimData.get().idText();
        Map<String, String> fields = IdInfoParser.parse(text, null);
        assertEquals("张测试", fields.get("ID_NAME"));
        assertEquals("男", fields.get("ID_GENDER_NAME"));
        assertEquals("汉", fields.get("ID_NATION_NAME"));
        assertEquals("110101199001011237", fields.get("ID_NUMBER"));
        assertEquals("20350101", fields.get("ID_VALID_TO"));
        assertEquals("", IdentityCardZ.extract(text, 0xF8, 2));
        assertEquals("2015.01.01-2035.01.01", new IdentityCardZ().formatPeriod("20150101", "20350101"));
    }
}
