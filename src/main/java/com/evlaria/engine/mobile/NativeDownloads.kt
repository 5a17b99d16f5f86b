/*
 * Bridges save requests from a trusted web page to the Android document picker, then fills the
 * chosen document either with base64 chunks sent by the page or with an HTTPS download. A JSON
 * message enters through receive, which dispatches to begin, chunk, end or abort. begin opens the
 * picker and parks one PendingBegin; onPickerResult opens the chosen document off the main thread
 * and turns it into a Transfer keyed by a random token. Blocking writes, network reads and deletes
 * run on a single-thread executor, while results are posted back to the main looper before they
 * touch the maps or reply. An epoch counter, raised by cancelForNavigation and dispose, makes work
 * started before a navigation discard itself and delete its partial document.
 */
package com.evlaria.engine.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.OutputStream
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class NativeDownloads(
    private val activity: Activity,
    private val address: () -> RelayAddress,
    private val isTrustedPage: () -> Boolean,
    private val launchPicker: (Intent) -> Unit,
    private val onSaved: (SavedDocument) -> Unit,
    private val onUserError: (String) -> Unit,
) {
    /**
     * Background results are posted through this handler, so pending, transfers and requestIds are
     * updated from the main looper rather than from the io thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Core size 0 with a maximum of 1 and an unbounded queue runs at most one worker thread, so
     * tasks execute one at a time in submission order. This is why a transfer's chunk writes, its
     * close and its cleanup can never overlap. The idle worker exits after 10 seconds.
     */
    private val io = ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Active transfers keyed by their random token, in insertion order. chooseDestination refuses
     * a new save once this holds two entries.
     */
    private val transfers = LinkedHashMap<String, Transfer>()
    /**
     * Ids whose reply has not yet been delivered. An id is removed only when its reply is actually
     * sent, and all ids are cleared on navigation.
     */
    private val requestIds = LinkedHashSet<String>()
    /**
     * At most one picker request at a time. It stays set after an abort or a navigation, marked
     * cancelled, so the late picker result can still delete the document it created.
     */
    private var pending: PendingBegin? = null
    private var epoch = 0
    private var disposed = false

    /**
     * True while a picker is open or any transfer is registered.
     */
    val busy: Boolean get() = pending != null || transfers.isNotEmpty()

    /**
     * Messages that fail the page, size, JSON or id checks are dropped without any reply, because
     * there is no usable id to echo back.
     */
    fun receive(raw: String, send: (String) -> Unit) {
        // MAX_MESSAGE_CHARS leaves 4096 characters beyond a full MAX_BASE64_CHARS chunk for the
        // surrounding JSON fields.
        if (disposed || !isTrustedPage() || raw.length > SaveInput.MAX_MESSAGE_CHARS) return
        val message = try { JSONObject(raw) } catch (_: Exception) { return }
        val requestId = message.opt("id") as? String ?: return
        // Ids must be 1 to 128 characters with no control characters.
        if (requestId.isEmpty() || requestId.length > 128 || requestId.any { Character.isISOControl(it) }) return
        if (!requestIds.add(requestId)) {
            // The duplicate is answered directly through send rather than through reply, so the
            // earlier request keeps its id registered until its own reply arrives.
            send(failure("\u8bf7\u6c42\u7f16\u53f7\u6b63\u5728\u4f7f\u7528", "BUSY").put("id", requestId).toString()); return
        }
        // The reply closure captures the current epoch. A response produced after a navigation is
        // silently discarded and its id is not released, because requestIds was already cleared.
        val scopedEpoch = epoch
        val reply: (JSONObject) -> Unit = { response ->
            main.post {
                if (!disposed && epoch == scopedEpoch && isTrustedPage()) {
                    requestIds.remove(requestId)
                    send(response.put("id", requestId).toString())
                }
            }
        }
        try {
            when (message.optString("op")) {
                "save.begin" -> begin(requestId, message, reply)
                "save.chunk" -> chunk(message, reply)
                "save.end" -> end(message, reply)
                "save.abort" -> abort(message, reply)
                else -> reply(failure("\u4e0d\u652f\u6301\u7684\u672c\u5730\u64cd\u4f5c", "UNSUPPORTED"))
            }
        } catch (error: Exception) {
            // Exceptions thrown synchronously by a handler, such as the require and
            // IllegalArgumentException checks, become INVALID_REQUEST carrying the exception's
            // message. Failures on the io thread are instead reported through failTransfer.
            reply(failure(error.message ?: "\u8bf7\u6c42\u683c\u5f0f\u4e0d\u6b63\u786e", "INVALID_REQUEST"))
        }
    }

    private fun begin(id: String, message: JSONObject, reply: (JSONObject) -> Unit) {
        // Size is optional. When it is absent or null, chunk skips its overflow check and end
        // skips its exact-length check.
        val size = if (message.has("size") && !message.isNull("size")) {
            val value = (message.opt("size") as? Number)?.toDouble()
                ?: throw IllegalArgumentException("\u6587\u4ef6\u5927\u5c0f\u65e0\u6548")
            // 9.007199254740991E15 is the largest integer a JavaScript number holds exactly
            require(value.isFinite() && value >= 0.0 && value <= 9.007199254740991E15 && value % 1.0 == 0.0) { "\u6587\u4ef6\u5927\u5c0f\u65e0\u6548" }
            // For example, 1024.0 becomes 1024, while 1.5 is rejected by the remainder test and
            // -1.0 by the range test.
            value.toLong()
        } else null
        val name = SaveInput.fileName(message.opt("name") as? String ?: "\u4e0b\u8f7d\u6587\u4ef6")
        chooseDestination(PendingBegin(
            id,
            name,
            inferredMime(name, message.opt("mimeType") as? String ?: "application/octet-stream"),
            size,
            epoch,
            reply,
        ))
    }

    private fun chooseDestination(next: PendingBegin) {
        // Rejects a new save while a picker is already open or two transfers are already running.
        if (pending != null || transfers.size >= 2) {
            next.reply(failure("\u8bf7\u5148\u5b8c\u6210\u5f53\u524d\u6587\u4ef6\u9009\u62e9\u6216\u4e0b\u8f7d", "BUSY")); return
        }
        // pending is set before launching, so a picker result delivered at any point afterwards
        // finds its request.
        pending = next
        try {
            launchPicker(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = next.mime
                putExtra(Intent.EXTRA_TITLE, next.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            })
        } catch (_: Exception) {
            // The failed launch leaves no picker open, so pending is cleared immediately.
            pending = null
            next.reply(failure("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6587\u4ef6\u4fdd\u5b58\u5668", "PICKER_UNAVAILABLE"))
        }
    }

    /**
     * Receives the picker's result: null when the user dismissed the picker, otherwise the newly
     * created document.
     */
    fun onPickerResult(uri: Uri?) {
        val request = pending
        // With no request waiting, nothing will ever write the created document, so it is deleted.
        if (request == null) { uri?.let { io.execute { deleteDocument(it) } }; return }
        // An aborted request already had its cancelled reply, so a dismissed picker adds none.
        if (uri == null) { pending = null; if (!request.cancelled) request.reply(failure("\u5df2\u53d6\u6d88\u4fdd\u5b58", "CANCELLED")); return }
        // The request went stale while the picker was open. The empty document is deleted, and no
        // reply is sent, since an abort already replied and a navigation discards replies.
        if (request.cancelled || request.epoch != epoch || disposed || !isTrustedPage()) {
            pending = null
            io.execute { deleteDocument(uri) }
            return
        }
        io.execute {
            // Opening the output stream may block inside the provider, so it runs on the io
            // thread. Any failure is treated as a null stream.
            val output = try { activity.contentResolver.openOutputStream(uri, "w") ?: error("\u6587\u4ef6\u63d0\u4f9b\u65b9\u672a\u8fd4\u56de\u5199\u5165\u901a\u9053") } catch (_: Exception) { null }
            if (output == null) {
                deleteDocument(uri)
                main.post {
                    if (pending === request) pending = null
                    request.reply(failure("\u65e0\u6cd5\u5199\u5165\u6240\u9009\u4f4d\u7f6e\uff0c\u8bf7\u6362\u4e00\u4e2a\u4f4d\u7f6e\u91cd\u8bd5", "IO_ERROR"))
                }
                return@execute
            }
            try {
                // Uses the provider's display name for the saved document, falling back to the
                // requested name when the query fails or returns nothing.
                val document = SavedDocument(uri, documentName(uri, request.name), request.mime)
                val transfer = Transfer(UUID.randomUUID().toString(), document, output, request.expectedSize, request.epoch)
                main.post {
                    if (pending === request) pending = null
                    // State is checked again because an abort or a navigation may have happened
                    // while the stream was being opened. In that case the open stream is closed
                    // and the document deleted.
                    if (request.cancelled || request.epoch != epoch || disposed || !isTrustedPage()) {
                        transfer.cancelled = true
                        cleanup(transfer)
                        return@post
                    }
                    transfers[transfer.token] = transfer
                    // For a native download there is no page waiting for a transfer id. The HTTP
                    // fetch starts at once, and the reply closure is left for errors only.
                    request.http?.let { downloadHttp(transfer, it); return@post }
                    request.reply(success().put("transferId", transfer.token))
                }
            } catch (_: Exception) {
                runCatching { output.close() }
                deleteDocument(uri)
                main.post {
                    if (pending === request) pending = null
                    request.reply(failure("\u65e0\u6cd5\u5199\u5165\u6240\u9009\u4f4d\u7f6e\uff0c\u8bf7\u6362\u4e00\u4e2a\u4f4d\u7f6e\u91cd\u8bd5", "IO_ERROR"))
                }
            }
        }
    }

    /**
     * Resolves transferId to a live transfer from the current epoch. busy allows one chunk or end
     * at a time per transfer, so the page must wait for each reply before sending the next.
     */
    private fun transfer(message: JSONObject): Transfer {
        val token = message.opt("transferId") as? String ?: throw IllegalArgumentException("\u7f3a\u5c11\u4e0b\u8f7d\u7f16\u53f7")
        val transfer = transfers[token] ?: throw IllegalArgumentException("\u4e0b\u8f7d\u5df2\u7ed3\u675f\u6216\u5df2\u53d6\u6d88")
        if (transfer.cancelled || transfer.epoch != epoch) throw IllegalArgumentException("\u4e0b\u8f7d\u5df2\u5931\u6548")
        if (transfer.busy) throw IllegalArgumentException("\u8bf7\u7b49\u5f85\u4e0a\u4e00\u5206\u5757\u4fdd\u5b58\u5b8c\u6210")
        return transfer
    }

    private fun chunk(message: JSONObject, reply: (JSONObject) -> Unit) {
        val transfer = transfer(message)
        val encoded = message.opt("data") as? String ?: throw IllegalArgumentException("\u7f3a\u5c11\u6587\u4ef6\u5206\u5757")
        // MAX_BASE64_CHARS base64 characters decode to at most MAX_CHUNK_BYTES (48 KiB).
        if (encoded.length > SaveInput.MAX_BASE64_CHARS) throw IllegalArgumentException("\u6587\u4ef6\u5206\u5757\u8d85\u8fc7 48 KiB")
        // busy is set on this thread before the job is queued and cleared only after the write, so
        // a second chunk that arrives early is rejected rather than reordered.
        transfer.busy = true
        io.execute {
            try {
                val bytes = SaveInput.decodeChunk(encoded)
                if (transfer.cancelled) error("\u4fdd\u5b58\u5df2\u53d6\u6d88")
                // Guards the running total against Long overflow before it is added.
                if (transfer.written > Long.MAX_VALUE - bytes.size) error("\u6587\u4ef6\u5927\u5c0f\u65e0\u6548")
                // For example, with expectedSize 100 and 90 bytes already written, a 20-byte chunk
                // gives 110 > 100 and fails the transfer before anything is written.
                if (transfer.expectedSize?.let { transfer.written + bytes.size > it } == true) error("\u6587\u4ef6\u5927\u5c0f\u8d85\u51fa\u58f0\u660e\u957f\u5ea6")
                transfer.output.write(bytes)
                transfer.written += bytes.size
                main.post {
                    transfer.busy = false
                    if (transfer.cancelled) reply(failure("\u4fdd\u5b58\u5df2\u53d6\u6d88", "CANCELLED"))
                    else reply(success())
                }
            } catch (_: Exception) {
                // Any decode, size or write failure cancels the transfer and deletes its partial
                // document.
                failTransfer(transfer, reply, "\u6587\u4ef6\u5206\u5757\u4fdd\u5b58\u5931\u8d25\uff0c\u672a\u5b8c\u6210\u6587\u4ef6\u5df2\u6e05\u7406")
            }
        }
    }

    private fun end(message: JSONObject, reply: (JSONObject) -> Unit) {
        val transfer = transfer(message)
        transfer.busy = true
        io.execute {
            try {
                if (transfer.cancelled) error("\u4fdd\u5b58\u5df2\u53d6\u6d88")
                // With a declared size, the bytes written must match it exactly. For example, 90
                // of 100 bytes fails here and the file is removed.
                if (transfer.expectedSize?.let { transfer.written != it } == true) error("\u6587\u4ef6\u672a\u5b8c\u6574\u63a5\u6536")
                transfer.output.close()
                main.post {
                    // A cancellation that lands after the close still deletes the finished
                    // document.
                    if (transfer.cancelled || transfer.epoch != epoch || disposed || !isTrustedPage()) {
                        cleanup(transfer)
                        reply(failure("\u4fdd\u5b58\u5df2\u53d6\u6d88", "CANCELLED"))
                        return@post
                    }
                    transfers.remove(transfer.token)
                    reply(success().put("name", transfer.document.name))
                    // onSaved runs only after the transfer is unregistered and the page has been
                    // answered.
                    onSaved(transfer.document)
                }
            } catch (_: Exception) { failTransfer(transfer, reply, "\u6587\u4ef6\u672a\u5b8c\u6574\u4fdd\u5b58\uff0c\u672a\u5b8c\u6210\u6587\u4ef6\u5df2\u6e05\u7406") }
        }
    }

    /**
     * Can target a still-open picker request by requestId, a running transfer by token, or both.
     * It replies success even when neither is found.
     */
    private fun abort(message: JSONObject, reply: (JSONObject) -> Unit) {
        val token = message.opt("transferId") as? String
        val requestId = message.opt("requestId") as? String
        if (token == null && requestId == null) throw IllegalArgumentException("\u7f3a\u5c11\u5f85\u53d6\u6d88\u7684\u4e0b\u8f7d\u7f16\u53f7")
        // The pending request stays in place, marked cancelled. It gets its CANCELLED reply now,
        // and onPickerResult later deletes whatever document the picker created.
        requestId?.let { id -> pending?.takeIf { it.requestId == id }?.also { request ->
            request.cancelled = true
            request.reply(failure("\u5df2\u53d6\u6d88\u4fdd\u5b58", "CANCELLED"))
        } }
        token?.let { transfers.remove(it)?.let { transfer ->
            transfer.cancelled = true
            // Disconnecting unblocks an HTTP read that is waiting on the network.
            transfer.connection?.disconnect()
            cleanup(transfer)
        } }
        reply(success())
    }

    /**
     * Starts a download the app handles itself, but only for a URL on the relay origin. Its reply
     * closure shows failures through onUserError and stays silent on CANCELLED.
     */
    fun downloadGet(url: String, name: String, mimeType: String, cookie: String?, userAgent: String) {
        if (disposed || !isTrustedPage() || !address().hasOrigin(url)) {
            onUserError("\u8bf7\u4f7f\u7528\u9875\u9762\u4e2d\u7684\u4e0b\u8f7d\u6309\u94ae\u4fdd\u5b58\u6b64\u6587\u4ef6"); return
        }
        chooseDestination(PendingBegin(
            "native-" + UUID.randomUUID(), SaveInput.fileName(name), inferredMime(name, mimeType), null, epoch,
            { response ->
                if (!response.optBoolean("ok") && response.optString("code") != "CANCELLED") onUserError(response.optString("error"))
            },
            HttpSource(url, cookie, userAgent),
        ))
    }

    private fun downloadHttp(transfer: Transfer, source: HttpSource) {
        // Marking the transfer busy makes any page chunk or end for this token fail in transfer().
        transfer.busy = true
        // The address is captured here, before the job is queued, and every redirect hop is
        // checked against this same snapshot.
        val currentAddress = address()
        io.execute {
            try {
                var location = source.url
                // redirects are followed by hand so every hop stays on the relay origin
                repeat(6) { hop ->
                    if (transfer.cancelled) error("\u4fdd\u5b58\u5df2\u53d6\u6d88")
                    if (!currentAddress.hasOrigin(location)) error("\u4e0b\u8f7d\u8df3\u8f6c\u5230\u4e86\u5176\u4ed6\u7ad9\u70b9")
                    val connection = (URL(location).openConnection() as HttpsURLConnection).also { transfer.connection = it }
                    connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 30_000
                    connection.useCaches = false; connection.setRequestProperty("User-Agent", source.userAgent)
                    if (!source.cookie.isNullOrEmpty()) connection.setRequestProperty("Cookie", source.cookie)
                    val code = connection.responseCode
                    if (code in setOf(301, 302, 303, 307, 308)) {
                        // A relative Location is resolved against the current URL. Hops 0 to 4 may
                        // redirect, and a redirect at hop 5 fails, so at most five redirects are
                        // followed.
                        location = URL(URL(location), connection.getHeaderField("Location") ?: error("\u4e0b\u8f7d\u8df3\u8f6c\u7f3a\u5c11\u5730\u5740")).toExternalForm()
                        connection.disconnect()
                        if (hop >= 5) error("\u4e0b\u8f7d\u8df3\u8f6c\u6b21\u6570\u8fc7\u591a")
                        return@repeat
                    }
                    if (code !in 200..299) error("\u4e0b\u8f7d\u670d\u52a1\u8fd4\u56de $code")
                    // Reads in 32 KiB blocks and checks for cancellation before each read, so an
                    // abort stops the copy within one block.
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            if (transfer.cancelled) error("\u4fdd\u5b58\u5df2\u53d6\u6d88")
                            val count = input.read(buffer); if (count < 0) break
                            transfer.output.write(buffer, 0, count)
                        }
                    }
                    transfer.output.close()
                    connection.disconnect(); transfer.connection = null
                    main.post {
                        if (transfer.cancelled || transfer.epoch != epoch || disposed || !isTrustedPage()) { cleanup(transfer); return@post }
                        transfers.remove(transfer.token); onSaved(transfer.document)
                    }
                    return@execute
                }
                error("\u65e0\u6cd5\u8fde\u63a5\u4e0b\u8f7d\u670d\u52a1")
            } catch (_: Exception) {
                transfer.connection?.disconnect()
                transfer.connection = null
                // Records whether the failure came from an earlier cancellation, so that only
                // genuine errors are shown to the user.
                val cancelled = transfer.cancelled
                transfer.cancelled = true
                // This already runs on the io thread, so the cleanup runs inline instead of being
                // queued.
                cleanupNow(transfer)
                main.post {
                    transfers.remove(transfer.token)
                    if (!cancelled && !disposed && transfer.epoch == epoch) onUserError("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5")
                }
            }
        }
    }

    /**
     * Used from io jobs. It deletes the partial document right away, then unregisters the transfer
     * and sends IO_ERROR on the main looper.
     */
    private fun failTransfer(transfer: Transfer, reply: (JSONObject) -> Unit, error: String) {
        transfer.cancelled = true
        cleanupNow(transfer)
        main.post { transfers.remove(transfer.token); reply(failure(error, "IO_ERROR")) }
    }

    /**
     * Raising the epoch makes every queued reply and io result from before the navigation treat
     * itself as stale.
     */
    fun cancelForNavigation() {
        epoch++
        requestIds.clear()
        pending?.cancelled = true
        // The map is copied before iterating because cleanup is called on each entry before the
        // map is cleared.
        transfers.values.toList().forEach {
            it.cancelled = true
            it.connection?.disconnect()
            cleanup(it)
        }
        transfers.clear()
    }

    fun dispose() {
        // Set before cancelling, so deleteDocument no longer reports failed deletions to the user.
        disposed = true
        cancelForNavigation()
    }

    /**
     * The AtomicBoolean lets only the first caller close and delete. cleanup queues that work
     * behind any pending io job, while cleanupNow runs it on the calling thread.
     */
    private fun cleanup(transfer: Transfer) { if (transfer.cleanupStarted.compareAndSet(false, true)) io.execute { runCatching { transfer.output.close() }; deleteDocument(transfer.document.uri) } }
    private fun cleanupNow(transfer: Transfer) { if (transfer.cleanupStarted.compareAndSet(false, true)) { runCatching { transfer.output.close() }; deleteDocument(transfer.document.uri) } }
    /**
     * Document URIs are deleted through DocumentsContract, and any other URI through
     * ContentResolver.delete counting rows. A failed or throwing delete shows a user message
     * unless the object is disposed.
     */
    private fun deleteDocument(uri: Uri) { val deleted = runCatching { if (DocumentsContract.isDocumentUri(activity, uri)) DocumentsContract.deleteDocument(activity.contentResolver, uri) else activity.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false); if (!deleted && !disposed) main.post { onUserError("\u6240\u9009\u6587\u4ef6\u63d0\u4f9b\u65b9\u65e0\u6cd5\u81ea\u52a8\u6e05\u7406\u672a\u5b8c\u6210\u6587\u4ef6\uff0c\u8bf7\u5728\u201c\u6587\u4ef6\u201d\u4e2d\u79fb\u9664") } }
    private fun documentName(uri: Uri, fallback: String): String = runCatching { activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) ?: fallback else fallback } ?: fallback }.getOrDefault(fallback)
    /**
     * When SaveInput.mimeType returns the generic type, the type is guessed from the extension.
     * For example, a file named report.PDF gives the extension pdf.
     */
    private fun inferredMime(name: String, supplied: String): String { val base = SaveInput.mimeType(supplied); if (base != "application/octet-stream") return base; return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: base }
    private fun success() = JSONObject().put("ok", true)
    private fun failure(message: String, code: String) = JSONObject().put("ok", false).put("error", message).put("code", code)

    private class PendingBegin(
        val requestId: String,
        val name: String,
        val mime: String,
        val expectedSize: Long?,
        val epoch: Int,
        val reply: (JSONObject) -> Unit,
        val http: HttpSource? = null,
    ) {
        // Volatile because it is written on the main looper and read in io jobs.
        @Volatile var cancelled = false
    }

    private data class HttpSource(val url: String, val cookie: String?, val userAgent: String)

    private class Transfer(
        val token: String,
        val document: SavedDocument,
        val output: OutputStream,
        val expectedSize: Long?,
        val epoch: Int,
    ) {
        /**
         * Changed only inside io jobs, which the single worker runs in order.
         */
        var written = 0L
        /**
         * Read and written only on the main looper.
         */
        var busy = false
        val cleanupStarted = AtomicBoolean(false)
        @Volatile var cancelled = false
        /**
         * The live HTTP connection, so an abort or a navigation on the main looper can disconnect
         * a blocked read.
         */
        @Volatile var connection: HttpsURLConnection? = null
    }
}
