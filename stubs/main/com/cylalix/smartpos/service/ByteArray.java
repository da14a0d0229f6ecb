// Stand-in for the P20L terminal service's parcelable list of byte arrays.
package com.cylalix.smartpos.service;

import java.util.ArrayList;
import java.util.List;

public class ByteArray {
    private final List<byte[]> byteArray = new ArrayList<>();

    public List<byte[]> getByteArray() {
        return byteArray;
    }
}
