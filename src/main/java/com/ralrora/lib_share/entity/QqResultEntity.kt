package com.ralrora.lib_share.entity

/**
 * The QQ login answer, under the JSON names QQ uses, as QQlogin hands it to its callback.
 */
data class QqResultEntity(
    val openid: String? = null,
    val access_token: String? = null,
    val expires_in: Long = 0
)
