package com.obvetro.aioproxy

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * The app's own SOCKS5 server on [port]: the tunnel engine (and, when shared, hotspot devices)
 * connects here, and each CONNECT is carried through [Upstream] to the profile's proxy. UDP
 * ASSOCIATE and BIND are answered "command not supported".
 */
class LocalProxy(private val profile: ProxyProfile, val port: Int) {
    @Volatile var shared = false
        private set
    @Volatile private var server: ServerSocket? = null
    private var acceptor: Thread? = null
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    fun start(share: Boolean) {
        VpnState.up.set(0); VpnState.down.set(0)
        bind(share)
    }

    /** Listens on loopback, or on every interface when [share] is on; open connections stay. */
    @Synchronized fun bind(share: Boolean) {
        close()
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(if (share) InetAddress.getByName("0.0.0.0") else InetAddress.getLoopbackAddress(), port))
        server = s
        shared = share
        acceptor = thread(name = "aio-local-accept", isDaemon = true) {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                open += c
                thread(name = "aio-local-conn", isDaemon = true) { serve(c) }
            }
        }
    }

    @Synchronized fun stop() {
        close()
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    /** Closes the listening socket; the JVM frees the port only once the accept thread has left. */
    private fun close() {
        runCatching { server?.close() }
        server = null
        acceptor?.join(1_000)
        acceptor = null
    }

    private fun serve(c: Socket) {
        var up: Socket? = null
        try {
            val inp = DataInputStream(c.getInputStream())
            val out = c.getOutputStream()
            // Greeting: version 5, then the offered methods; only "no authentication" is used.
            if (inp.readUnsignedByte() != 5) return
            inp.readFully(ByteArray(inp.readUnsignedByte()))
            out.write(byteArrayOf(5, 0))
            // Request: VER CMD RSV ATYP DST.ADDR DST.PORT
            val head = ByteArray(4).also { inp.readFully(it) }
            val host = when (head[3].toInt()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { inp.readFully(it) }).hostAddress
                4 -> InetAddress.getByAddress(ByteArray(16).also { inp.readFully(it) }).hostAddress
                3 -> String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) })
                else -> return reply(out, 8)
            }
            val dstPort = inp.readUnsignedShort()
            if (head[1].toInt() != 1) return reply(out, 7)
            up = try {
                Upstream.open(profile, host, dstPort)
            } catch (e: ProxyError) {
                Store.log("WARN", "${profile.name}: ${e.message}")
                return reply(out, 5)
            }
            open += up
            reply(out, 0)
            val toUp = up.getOutputStream()
            val fromUp = up.getInputStream()
            thread(name = "aio-local-up", isDaemon = true) { pipe(inp, toUp, VpnState.up, up) }
            pipe(fromUp, out, VpnState.down, c)
        } catch (_: Exception) {
        } finally {
            runCatching { c.close() }; open -= c
            up?.let { runCatching { it.close() }; open -= it }
        }
    }

    private fun reply(out: OutputStream, code: Int) =
        out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))

    /** Copies until either side ends, counting the bytes, then shuts the writer's socket output. */
    private fun pipe(from: InputStream, to: OutputStream, counter: AtomicLong, target: Socket) {
        val buf = ByteArray(16 * 1024)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
            }
        } catch (_: Exception) {
        } finally {
            runCatching { target.shutdownOutput() }
        }
    }
}
