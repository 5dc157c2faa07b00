/* Stand-in for the QQ open SDK: the key of the image URL list of a share to Qzone. */
package com.tencent.connect.share

object QzoneShare {
    const val SHARE_TO_QQ_IMAGE_URL = "imageUrl"
}
