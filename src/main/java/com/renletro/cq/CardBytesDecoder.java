package com.renletro.cq;

import com.renletro.icardreader.tools.IdCardDataUtil;

/**
 * 身份证原始码流转文本 (same encoding as {@link IdCardDataUtil#encodeOriginal}).
 */
public class CardBytesDecoder {
    public static String decode(byte[] data) {
        return IdCardDataUtil.encodeOriginal(data);
    }
}
