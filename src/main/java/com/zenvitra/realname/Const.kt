package com.zenvitra.realname

object Const {
    /** The page the WebView shows, and reloads from loadError.html. */
    val webUrl: String = BuildConfig.apkWebUrl
}
