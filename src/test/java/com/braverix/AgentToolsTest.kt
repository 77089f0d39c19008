/*
 * Runs AgentTools commands against an HTTP server started on a free loopback port for each test
 * instance. The server answers /page with a small HTML page and /missing with status 404. Any
 * other path gets the decoded query of the request wrapped in a paragraph, so a test can read back
 * the URL it produced.
 */
package com.braverix

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AgentToolsTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = if (ex.requestURI.path == "/page") "<html><script>var x=1;</script><p>BPM &amp; 节拍</p><b>ok</b></html>"
                else "<p>${ex.requestURI.query}</p>"
            val b = body.toByteArray()
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    @Test
    fun fetchReturnsTextWithoutMarkupAndNullOnHttpError() {
        // The script body is dropped, &amp; becomes &, and the text of the two elements is joined
        // by one space.
        assertEquals("【工具结果】网页 $base/page：\nBPM & 节拍 ok", AgentTools.run(JSONObject().put("cmd", "fetch").put("url", "$base/page")))
        assertNull(AgentTools.run(JSONObject().put("cmd", "fetch").put("url", "$base/missing")))
    }

    @Test
    fun searchFillsTheEncodedQueryIntoTheSearchUrl() {
        AgentTools.searchUrl = "$base/s?q=%s"
        // The reply keeps + for the space because the URI query decodes only percent escapes,
        // while the Chinese characters come back decoded.
        assertEquals("【工具结果】搜索「长条 hold」：\nq=长条+hold", AgentTools.run(JSONObject().put("cmd", "search").put("q", "长条 hold")))
    }
}
