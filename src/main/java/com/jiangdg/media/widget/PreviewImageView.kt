package com.jiangdg.media.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** Thumbnail of the last picture taken. */
class PreviewImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
