/*
 * Shrinks and encodes Bitmaps. The source is written out as full-quality JPEG bytes and decoded
 * once for its bounds only. Those bytes are then decoded again with a whole-number sample size,
 * set by how far the longer side exceeds its target. zipPic passes that result to compressImage,
 * which lowers JPEG quality until the bytes fit about 100 KB, while zipPicWithoutCompress returns
 * the downsampled decode as it is. bitmapToBase64 turns a Bitmap into Base64 text of its JPEG
 * bytes, and dealIDImage decodes raw bytes to a Bitmap or null.
 */
package com.zenvitra.realname.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * 图片压缩类
 */
object ImaZipUtil {

    /***
     * 压缩图片
     *
     * @param sourceBm     要压缩的图片
     * @param targetWidth  压缩图片的大概宽
     * @param targetHeight 压缩图片的大概高
     * @return 返回压缩后的图片
     */
    fun zipPic(sourceBm: Bitmap, targetWidth: Float, targetHeight: Float): Bitmap? {
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        newOpts.inPurgeable = true
        newOpts.inInputShareable = true
        val baos = ByteArrayOutputStream()
        // Re-encoding to JPEG gives a byte array that BitmapFactory can decode twice, and the
        // scale is measured on this copy.
        sourceBm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val temp = baos.toByteArray()
        // With inJustDecodeBounds true, this decode only fills outWidth and outHeight, so bitmap
        // holds no pixels until the second decode.
        var bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.size, newOpts)
        //设为false才是真正意义上的获得一张图片的信息，此时加载器不显示图片的信息
        // 如果为true，我们看到的就不是图片的Bitmap，而是图片的边缘等等几条线
        newOpts.inJustDecodeBounds = false

        val w = newOpts.outWidth
        val h = newOpts.outHeight
        //或许缩放比。即：图片高实际值是要压缩的值的几倍
        var be = 1
        // Example: a 4000x3000 image with target width 1000 gives be = 4. A square image (w == h)
        // matches neither branch and keeps be = 1 whatever its size.
        if (w > h && w > targetWidth) {//如果宽度大的话根据宽度固定大小缩放
            be = (newOpts.outWidth / targetWidth).toInt()
        } else if (w < h && h > targetHeight) {//如果高度高的话根据高度固定大小缩放
            be = (newOpts.outHeight / targetHeight).toInt()
        }
        // A negative target makes the ratio negative, and this clamp keeps inSampleSize at least
        // 1.
        if (be <= 0) {
            be = 1
        }
        //设置压缩比例，即：宽高为原来的1/be，如果是1/2那么最后值就是1/4
        newOpts.inSampleSize = be

        // Decodes the same bytes again, now with pixels, at about 1/be of each side. The decoder
        // rounds be down to a power of two, so be = 3 acts as 2.
        bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.size, newOpts)
        //压缩好比例后再压质量
        return compressImage(bitmap)
    }


    /***
     * 压缩图片质量（最大约100kb）
     *
     * @param image 要压缩的图片
     */
    fun compressImage(image: Bitmap): Bitmap? {
        // Size is compared in whole KB after integer division, so up to 103,423 bytes (100 after
        // dividing by 1024) still passes.
        val maxSize = 100 // 100KB
        val baos = ByteArrayOutputStream()
        //质量压缩方法
        //把压缩后的数据存放到baos中（100表示不压缩）
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        var options = 100
        //判断如果图片大于最大值，则循环继续压缩（最大上限：100k）
        while (baos.toByteArray().size / 1024 > maxSize && options >= 0) {
            //清空baos
            baos.reset()
            //每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos)
            // Quality drops by 10 per pass; after quality 0 the image is kept as it is.
            options -= 10
        }
        // The final JPEG bytes are decoded back, so the result carries the quality loss but keeps
        // the pixel size of image.
        val isBm = ByteArrayInputStream(baos.toByteArray())
        return BitmapFactory.decodeStream(isBm, null, null)
    }

    /***
     * 压缩图片(质量不变)
     *
     * @param sourceBm     要压缩的图片
     * @param targetWidth  压缩图片的大概宽
     * @param targetHeight 压缩图片的大概高
     * @return 返回压缩后的图片
     */
    fun zipPicWithoutCompress(sourceBm: Bitmap, targetWidth: Float, targetHeight: Float): Bitmap {
        //获取位图的宽高
        val newOpts = BitmapFactory.Options()
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true
        newOpts.inPurgeable = true
        newOpts.inInputShareable = true
        val compressFormat = Bitmap.CompressFormat.JPEG
        val quality = 100
        val baos = ByteArrayOutputStream()
        sourceBm.compress(compressFormat, quality, baos)
        val temp = baos.toByteArray()
        var bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.size, newOpts)
        //设为false才是真正意义上的获得一张图片的信息，此时加载器不显示图片的信息
        // 如果为true，我们看到的就不是图片的Bitmap，而是图片的边缘等等几条线
        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight
        //或许缩放比。即：图片高实际值是要压缩的值的几倍
        var be = 1
        // Uses the same sample-size rule as zipPic, but without a quality loop, so the returned
        // bitmap's encoded size is not bounded.
        if (w > h && w > targetWidth) {
            be = (newOpts.outWidth / targetWidth).toInt()
        } else if (w < h && h > targetHeight) {
            be = (newOpts.outHeight / targetHeight).toInt()
        }
        if (be <= 0) {
            be = 1
        }
        //设置压缩比例，即：宽高为原来的1/be，如果是1/2那么最后值就是1/4
        newOpts.inSampleSize = be

        bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.size, newOpts)
        return bitmap
    }

    /**
     * bitmap转base64
     *
     * @param bitmap
     * @return
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // Stays null when bitmap is null or an IOException is thrown.
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                baos.flush()
                // Closing a ByteArrayOutputStream keeps its buffer, so toByteArray still returns
                // the data afterwards.
                baos.close()

                val bitmapBytes = baos.toByteArray()
                // Base64.DEFAULT wraps lines every 76 characters, so the text of most images spans
                // many lines.
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * 处理二代证人像照
     *
     * @param bs byte数据
     */
    fun dealIDImage(bs: ByteArray): Bitmap? {
        var bitmapTemp: Bitmap? = null
        try {
            // Bytes that cannot be decoded give null, and a thrown exception is caught, so the
            // caller gets null in both cases.
            bitmapTemp = BitmapFactory.decodeByteArray(bs, 0, bs.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmapTemp
    }
}
