package com.renletro.emv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据序列化 map,list 相互转换
 */
public class DataSerializer {
    /**
     * Each non-empty element is followed by "#", so [a,b] gives "La#b#"; null or empty lists give
     * just "L". Nested lists and maps are written in place, so their own separators mix with the
     * outer ones.
     */
    static public String serializeList(List<?> srcList) {
        StringBuffer keyValus = new StringBuffer();
        if (srcList != null && srcList.size() > 0) {
            for (int i = 0; i < srcList.size(); i++) {
                // The == "" test compares references, so only the interned empty string is
                // skipped; other empty strings are appended.
                if (srcList.get(i) == null || srcList.get(i) == "") {
                    continue;
                } else if (srcList.get(i) instanceof List) {
                    String listStr = serializeList((List) srcList.get(i));
                    keyValus.append(listStr);
                } else if (srcList.get(i) instanceof Map) {
                    String mapStr = serializeMap((Map) srcList.get(i));
                    keyValus.append(mapStr);
                } else {
                    keyValus.append(srcList.get(i));
                }
                keyValus.append("#");
            }
        }
        return "L" + keyValus.toString();
    }

    /**
     * Every entry ends with "|": {k=v} gives "Mk=v|". A null value throws NullPointerException,
     * and a null map argument throws as well.
     */
    static public String serializeMap(Map<?, ?> srcMap) {
        StringBuffer keyValus = new StringBuffer();
        for (Object key : srcMap.keySet()) {
            if (key == null) {
                continue;
            }
            Object value = srcMap.get(key);
            if (value instanceof List) {
                // A nested list or map follows the key with "#", a plain value with "=", so
                // parseMap can tell them apart.
                keyValus.append(key.toString() + "#" + serializeList((List<?>) value));
            } else if (value instanceof Map) {
                keyValus.append(key.toString() + "#" + serializeMap((Map<?, ?>) value));
            } else {
                keyValus.append(key.toString() + "=" + value.toString());
            }
            keyValus.append("|");
        }
        return "M" + keyValus.toString();
    }

    static public Map<String, Object> parseMap(String serializedMap) {
        if (serializedMap == null || serializedMap.equals("")) {
            return null;
        }
        // The first character is dropped on the assumption that it is the "M" or "L" tag, with no
        // check that it is.
        String tmpStr = serializedMap.substring(1);
        Map<String, Object> newMap = new HashMap<String, Object>();
        String[] keyValues = tmpStr.split("\\|");
        for (String keyValue : keyValues) {
            // The key ends at the first "=" or "#"; parts with neither are skipped.
            String[] kv = keyValue.split("[=#]", 2);
            if (kv.length >= 2) {
                String key = kv[0];
                Object value = kv[1];
                // Only a value that follows its key with "#" is nested; a plain string stays as it is.
                boolean nested = keyValue.charAt(key.length()) == '#';
                if (nested && kv[1].charAt(0) == 'M') {
                    value = parseMap(kv[1]);
                } else if (nested && kv[1].charAt(0) == 'L') {
                    value = parseList(kv[1]);
                }
                newMap.put(key, value);
            }
        }
        return newMap;
    }

    static public List<Object> parseList(String serializedList) {
        if (serializedList == null || serializedList.equals("")) {
            return null;
        }
        String tmpStr = serializedList.substring(1);
        List<Object> newList = new ArrayList<Object>();
        // String.split drops trailing empty strings, so the final "#" yields no empty element. For
        // "L" alone the result is one empty string, which is skipped: the list is empty.
        String[] keyValues = tmpStr.split("#");
        for (String keyValue : keyValues) {
            if (keyValue.isEmpty()) {
                continue;
            }
            Object obj = keyValue;
            if (keyValue.charAt(0) == 'M') {
                obj = parseMap(keyValue);
            } else if (keyValue.charAt(0) == 'L') {
                obj = parseList(keyValue);
            }
            newList.add(obj);
        }
        return newList;
    }
}
