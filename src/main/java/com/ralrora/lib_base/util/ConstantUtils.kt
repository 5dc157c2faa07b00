/*
 * Holds server base addresses as singleton state. Each public selector picks its online or test
 * value once, when the object initializes, according to DEBUG, and the var selectors can be
 * reassigned afterwards.
 */
package com.ralrora.lib_base.util

/**
 * 说明: 常量
 */
object ConstantUtils {
    val DEBUG = false

    /**
     * These private values must stay declared above the selectors, because object properties
     * initialize in declaration order and the selectors read them during that step.
     */
    private val BASE_ONLINE_URL = "http://api.sample-host.example"
    private val SERVER_BASE_ONLINE_URL = "http://api.sample-host.example/"
    private val OKHTTP_BASE_ONLINE_URL = "http://api.sample-host.example/"
    private val SHARE_BASE_ONLINE_URL = "http://api.sample-host.example/"
    private val SOCKET_BASE_ONLINE_URL = "sample-host.example"
    private val MAKEFRIENDS_ONLINE_URL = "http://h5.sample-host.example/squash"

    private val BASE_TEST_URL = "http://api.sample-host.example"
    private val SERVER_BASE_TEST_URL = "http://api.sample-host.example/"
    private val OKHTTP_BASE_TEST_URL = "http://api.sample-host.example"
    private val SHARE_BASE_TEST_URL = "http://api.sample-host.example/"
    private val SOCKET_BASE_TEST_URL = "sample-host.example"
    private val MAKEFRIENDS_TEST_URL = "http://h5.sample-host.example"

    val BASE_URL = "sample-host.example"
    /**
     * Always the online base, whatever DEBUG holds; the share code copies it as its image host.
     */
    val IMAGE_PATH = BASE_ONLINE_URL
    var SERVER_BASE_URL = if (!DEBUG) SERVER_BASE_ONLINE_URL else SERVER_BASE_TEST_URL
    val FILE_BASE_URL = "http://api.sample-host.example/"
    var SHARE_BASE_URL = if (!DEBUG) SHARE_BASE_ONLINE_URL else SHARE_BASE_TEST_URL
    var OKHTTP_BASE_URL = if (!DEBUG) OKHTTP_BASE_ONLINE_URL else OKHTTP_BASE_TEST_URL
    var SOCKET_BASE_URL = if (!DEBUG) SOCKET_BASE_ONLINE_URL else SOCKET_BASE_TEST_URL
    var MAKEFRIENDS_BASE_URL = if (!DEBUG) MAKEFRIENDS_ONLINE_URL else MAKEFRIENDS_TEST_URL

}
