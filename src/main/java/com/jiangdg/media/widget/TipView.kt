package com.jiangdg.media.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A short hint shown over the camera preview. */
class TipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
