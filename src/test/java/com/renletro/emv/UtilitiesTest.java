/*
 * Checks HexUtils formatting and ResourceIdLoader name lookup. The context wrapper overrides
 * getPackageName so that names resolve against that package's R class, and an unknown name yields
 * 0.
 */
package com.renletro.emv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.zenvitra.realname.web.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void hexIsPrintedWithAndWithoutSpaces() {
        byte[] b = {0x0A, (byte) 0xFF, 0x10};
        assertEquals("0A FF 10", HexUtils.toHexString(b));
        // With offset 1 and length 2, only bytes 0xFF and 0x10 are printed, with no spaces.
        assertEquals("FF10", HexUtils.toHexString(b, 1, 2));
        assertEquals("1234", HexUtils.stripTrailingF("1234FF"));
    }

    @Test
    public void resourceIdsAreFoundInThePackagesR() {
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.zenvitra.realname.web";
            }
        };
        assertEquals(R.string.confirm, ResourceIdLoader.getResourceId(ctx, "string", "confirm"));
        assertEquals(0, ResourceIdLoader.getResourceId(ctx, "string", "no_such_name"));
    }
}
