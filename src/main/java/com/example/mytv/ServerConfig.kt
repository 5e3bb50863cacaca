package com.example.mytv

/**
 * Where the app's servers are. The JVM system properties mytv.api and mytv.streams point them
 * elsewhere, for example at a server on this machine.
 */
object ServerConfig {
    val apiBase: String get() = System.getProperty("mytv.api", "http://203.0.113.10/mytv")
    val streamsBase: String get() = System.getProperty("mytv.streams", "http://streams.example/mytv")
}
