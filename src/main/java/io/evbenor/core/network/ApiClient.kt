/*
 * Fetches ICE servers over HTTP with a GET to baseUrl plus /iceservers, trailing slashes trimmed,
 * on the IO dispatcher. It decodes the body with the shared Json, which is lenient, ignores
 * unknown keys and is also used by the room socket's response parser.
 */
package io.evbenor.core.network

import io.evbenor.core.network.models.ICEServersResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

open class BaseApiService {
    companion object {
        val json = Json {
            isLenient = true
            ignoreUnknownKeys = true
        }
    }
}

class ApiClient(private val baseUrl: String) : BaseApiService() {
    private val client = HttpClient.newHttpClient()

    suspend fun getICEServers(): ICEServersResponse = withContext(Dispatchers.IO) {
        val request = HttpRequest.newBuilder(URI.create("${baseUrl.trimEnd('/')}/iceservers")).GET().build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 throws IllegalStateException carrying the code.
        check(response.statusCode() == 200) { "ice servers request failed with ${response.statusCode()}" }
        json.decodeFromString(ICEServersResponse.serializer(), response.body())
    }
}
