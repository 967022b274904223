/*
 * Wraps one shared JDK HttpClient for GET, form POST, raw POST and file download. Each public call
 * builds its request through request, which applies the headers from an OptionInfo, and then
 * passes it to send. send turns any status of 400 or above into an IOException. Redirects are
 * followed by the client before the status is checked.
 */
package astral.dice.network

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Small HTTP client on the JDK. Network and HTTP errors (status 400 and above) throw.
 */
object HttpHelper {
    /**
     * Shared by every call. The 10-second limit covers only connecting, while request sets a
     * 30-second limit on the whole exchange.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    class OptionInfo {
        var userAgent: String = "Mozilla/5.0"
        var cookies: String = ""
        var referer: String = ""

        /**
         * Extra request headers.
         */
        val others: MutableMap<String, String> = HashMap()
    }

    private fun request(url: String, option: OptionInfo?): HttpRequest.Builder {
        val builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
        // A null option still sends the default User-Agent because a fresh OptionInfo is used.
        // Setting a field to an empty string leaves that header out.
        val info = option ?: OptionInfo()
        if (info.userAgent.isNotEmpty()) builder.header("User-Agent", info.userAgent)
        if (info.cookies.isNotEmpty()) builder.header("Cookie", info.cookies)
        if (info.referer.isNotEmpty()) builder.header("Referer", info.referer)
        info.others.forEach { (k, v) -> builder.header(k, v) }
        return builder
    }

    private fun <T> send(request: HttpRequest, handler: HttpResponse.BodyHandler<T>): T {
        val response = client.send(request, handler)
        // The status is checked only after the handler has consumed the body, so a rejected
        // download has already been written to its file.
        if (response.statusCode() >= 400) throw IOException("HTTP ${response.statusCode()} ${request.uri()}")
        return response.body()
    }

    fun getData(url: String, option: OptionInfo?): String =
        send(request(url, option).GET().build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Form-encoded POST; null values are sent as empty strings.
     */
    fun postData(url: String, data: Map<String, Any?>, option: OptionInfo?): String {
        // Example: a to "x y" and b to null give a=x+y&b=, and an empty map gives an empty body.
        val body = data.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v?.toString() ?: "", Charsets.UTF_8)
        }
        val builder = request(url, option).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        return send(builder.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * POST of a raw body; a Content-Type header may come through option.others.
     */
    fun postData(url: String, body: String, option: OptionInfo?): String =
        send(request(url, option).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * Downloads url into filePath, creating the parent folders; false on any failure.
     */
    fun saveUrlAs(url: String, filePath: String): Boolean = try {
        val file = File(filePath)
        file.absoluteFile.parentFile?.mkdirs()
        send(request(url, null).GET().build(), HttpResponse.BodyHandlers.ofFile(file.toPath()))
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        // Removes the partial or rejected file. When nothing was written, delete just returns
        // false.
        File(filePath).delete()
        false
    }
}
