package com.renletro.emv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.zenvitra.realname.web.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void serializedListsAndMapsParseBack() {
        assertEquals("La#b#", DataSerializer.serializeList(Arrays.asList("a", null, "b")));
        assertEquals(Arrays.asList("a", "b"), DataSerializer.parseList("La#b#"));
        Map<String, Object> map = new HashMap<>();
        map.put("bank", "0102");
        map.put("owner", "shop");
        assertEquals(map, DataSerializer.parseMap(DataSerializer.serializeMap(map)));
    }

    @Test
    public void hexIsPrintedWithAndWithoutSpaces() {
        byte[] b = {0x0A, (byte) 0xFF, 0x10};
        assertEquals("0A FF 10", HexUtils.toHexString(b));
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
