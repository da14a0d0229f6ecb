package com.renletro.icardreader.tools;

/**
 * 身份证原始码流转文本 (same encoding as {@link IdCardDataUtil#encodeOriginal}).
 */
public class IdTextDecoder {
    public static String decode(byte[] data) {
        return IdCardDataUtil.encodeOriginal(data);
    }
}
