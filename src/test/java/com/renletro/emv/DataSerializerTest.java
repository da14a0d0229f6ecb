/*
 * Round-trips values through DataSerializer's serialize and parse pairs and checks that each
 * parsed result equals its input: a string list, a one-entry map, an empty list, and a map nesting
 * a list and another map.
 */
package com.renletro.emv;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class DataSerializerTest {
    @Test
    public void listAndMapRoundTrip() {
        List<Object> owners = DataSerializer.parseList(DataSerializer.serializeList(Arrays.asList("0001", "0002")));
        assertEquals(Arrays.asList("0001", "0002"), owners);

        Map<String, Object> map = DataSerializer.parseMap(DataSerializer.serializeMap(Collections.singletonMap("key", "1234")));
        assertEquals(Collections.singletonMap("key", "1234"), map);

        // An empty list must come back as an empty list, not as null or as a parse failure.
        assertEquals(Collections.emptyList(), DataSerializer.parseList(DataSerializer.serializeList(Collections.emptyList())));
        Map<String, Object> nested = new HashMap<String, Object>();
        nested.put("name", "Mary");
        nested.put("owners", Arrays.asList("0001", "0002"));
        nested.put("key", Collections.singletonMap("index", "1"));
        // HashMap equality ignores entry order, so the nested map passes whatever order
        // serialization writes its keys in.
        assertEquals(nested, DataSerializer.parseMap(DataSerializer.serializeMap(nested)));
    }
}
