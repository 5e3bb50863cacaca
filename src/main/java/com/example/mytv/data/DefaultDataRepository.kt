/*
 * Each collection of data runs one blocking GET of the whole catalogue on Dispatchers.IO, parses
 * the body with Gson as ApiResponse and emits one list of channel names. A status other than 200
 * or any I/O or parse failure ends the flow with that exception.
 */
package com.example.mytv.data

import com.example.mytv.ApiResponse
import com.example.mytv.ServerConfig
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The channel names of the catalogue that MainActivity.fetchChannels reads.
 */
class DefaultDataRepository {

    val data: Flow<List<String>> = flow {
        val conn = URL("${ServerConfig.apiBase}/api.php?action=get_all").openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
        val response = conn.inputStream.bufferedReader().use { it.readText() }
        // mapNotNull drops channels whose name is null, so the list can be shorter than the
        // catalogue.
        emit(Gson().fromJson(response, ApiResponse::class.java).channels.mapNotNull { it.name })
    }.flowOn(Dispatchers.IO)
}
