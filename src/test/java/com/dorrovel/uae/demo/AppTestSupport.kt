package com.dorrovel.uae.demo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** Starts the stand-in account API of stubs/ once per test run, unless one already answers. */
object StubServer {
    @Volatile private var process: Process? = null

    @Synchronized
    fun ensure() {
        AndroidHttp.install()
        if (answers()) return
        process = ProcessBuilder("python3", "stubs/account_api.py").redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("stubs/account_api.py did not start")
    }

    private fun answers() = runCatching { Socket("127.0.0.1", 3129).close() }.isSuccess
}

/**
 * Android's HttpURLConnection speaks PATCH, the JVM's that Robolectric hands out does not: for http
 * URLs the tests put in its place one over java.net.http, which does.
 */
object AndroidHttp {
    private var installed = false

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        // Already set by an earlier sandbox of the same run: that one serves.
        runCatching {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection = Connection(url)
                }
            }
        }
    }

    private class Connection(url: URL) : HttpURLConnection(url) {
        private val body = ByteArrayOutputStream()
        private val response by lazy {
            val request = HttpRequest.newBuilder(url.toURI())
                .method(method, if (doOutput) BodyPublishers.ofByteArray(body.toByteArray()) else BodyPublishers.noBody())
            requestProperties.forEach { (name, values) -> request.header(name, values.first()) }
            HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofByteArray())
        }

        override fun setRequestMethod(method: String) { this.method = method }
        override fun getOutputStream() = body
        override fun getResponseCode() = response.statusCode()
        override fun getInputStream(): InputStream = response.body().inputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }
}

private val counter = AtomicInteger((System.nanoTime() % 90_000).toInt())

/** A fresh +9715 mobile for each account a test makes. */
fun newMobile(): String = "+9715" + (10_000_000 + counter.incrementAndGet() * 7 % 90_000_000)

/** Registers an account on the server through the app's own client, then signs it in there. */
fun registeredAccount(mobile: String = newMobile(), password: String = "secret123", name: String = "Test Customer"): AccountApi {
    StubServer.ensure()
    val api = AccountApi()
    val document = JSONObject().put("slot", "passport").put("mime", "image/png").put("data", "iVBORw0KGgo=")
    api.request(
        "auth/mobile/register", "POST",
        JSONObject().put("name", name).put("mobile", mobile).put("password", password).put("confirmPassword", password)
            .put("acceptUnverified", true).put("documents", JSONArray().put(document)),
    )
    api.token = JSONObject(api.request("auth/mobile/login", "POST", JSONObject().put("mobile", mobile).put("password", password)))
        .getString("token")
    return api
}

/** Waits for [text] shown on the screen; what is typed in a field does not count. */
fun AppRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring) and SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText)).fetchSemanticsNodes().isNotEmpty()
}

/** Clicks the control labelled [text] once it is there and enabled, or the [index]th of several such. */
fun AppRule.click(text: String, index: Int = 0) {
    val control = hasText(text) and hasClickAction() and isEnabled()
    waitUntil(10_000) { onAllNodes(control).fetchSemanticsNodes().size > index }
    onAllNodes(control)[index].performScrollTo().performClick()
}

fun AppRule.type(label: String, value: String) = onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

/** Signs in through the sign-in form and waits for the home page. */
fun AppRule.signIn(mobile: String, password: String = "secret123") {
    type("Mobile number", mobile)
    type("Password", password)
    click("Sign in")
    waitForText("Closer to your family")
    waitUntil(10_000) { onAllNodes(hasText("Sample: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
}

/** Registers a fresh account on the server and signs it in through the form; returns its mobile. */
fun AppRule.signInNewAccount(name: String = "Test Customer"): String = newMobile().also { registeredAccount(it, name = name); signIn(it) }

/** Answers the activity's pending document picker with [uri]. */
fun AppRule.pick(uri: Uri) {
    runOnIdle {
        val shadow = shadowOf(activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    waitForIdle()
}

/** Serves test files by name, with their MIME type, as content://test.docs/<name>. */
class TestDocuments : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File.createTempFile("doc", null).apply { deleteOnExit(); writeBytes(files.getValue(uri.lastPathSegment!!).second) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        private val files = mutableMapOf<String, Pair<String, ByteArray>>()
        private var registeredIn: Any? = null

        fun add(name: String, mime: String, bytes: ByteArray): Uri {
            if (registeredIn !== RuntimeEnvironment.getApplication()) {
                Robolectric.setupContentProvider(TestDocuments::class.java, "test.docs")
                registeredIn = RuntimeEnvironment.getApplication()
            }
            files[name] = mime to bytes
            return Uri.parse("content://test.docs/$name")
        }
    }
}

val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
