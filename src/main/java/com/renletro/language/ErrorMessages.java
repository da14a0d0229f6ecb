package com.renletro.language;

import java.util.Locale;

/**
 * Picks the Chinese or the English text of a message by the device language.
 */
public class ErrorMessages {

    private static final ErrorMessages instance = new ErrorMessages();

    public static ErrorMessages getInstance() {
        return instance;
    }

    /** zh when the default locale's language is Chinese, else en. */
    public String getMessage(String zh, String en) {
        // Only the language is compared, so zh_CN, zh_TW and zh_HK all get the Chinese text.
        return "zh".equals(Locale.getDefault().getLanguage()) ? zh : en;
    }
}
