package com.jiangdg.media.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The shutter button of the camera screen. */
class CaptureMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
