/*
 * Opens a Socket that is already tunnelled to a given host and port through an HTTP, TLS-wrapped
 * HTTP or SOCKS5 proxy. open makes the TCP connection and adds TLS for HTTPS proxies. It then runs
 * httpConnect or socksConnect over the same socket, and both read replies with readHead or
 * readFully. Every refusal becomes a ProxyError with a user-facing message. On failure the socket
 * is closed before the error propagates, and on success the caller owns the returned socket.
 */
package com.obvetro.aioproxy

import android.util.Base64
import java.io.InputStream
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Opens a TCP tunnel to a host:port *through* an upstream proxy
 * (HTTP / HTTPS-wrapped-HTTP / SOCKS5).
 */
object Upstream {

    /**
     * Failures to reach the proxy are reported separately from handshake failures, and any other
     * exception raised during the handshake is wrapped in a ProxyError.
     */
    fun open(p: ProxyProfile, host: String, port: Int, timeoutMs: Int = 15_000): Socket {
        var sock = Socket()
        try {
            sock.tcpNoDelay = true
            sock.connect(InetSocketAddress(p.host, p.port), timeoutMs)
        } catch (e: Exception) {
            runCatching { sock.close() }
            throw ProxyError("Cannot reach the proxy ${p.address} (${e.javaClass.simpleName})")
        }

        try {
            if (p.type == ProxyType.HTTPS) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // The TLS socket is layered over the already connected socket with autoClose true,
                // so closing it also closes the TCP connection.
                val ssl = factory.createSocket(sock, p.host, p.port, true) as SSLSocket
                // The certificate must name the proxy's host, as for any HTTPS site.
                ssl.sslParameters = ssl.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                // The TLS handshake gets the same time limit as the TCP connect.
                ssl.soTimeout = timeoutMs
                ssl.startHandshake()
                sock = ssl
            }
            sock.soTimeout = timeoutMs
            when (p.type) {
                ProxyType.HTTP, ProxyType.HTTPS -> httpConnect(sock, p, host, port)
                ProxyType.SOCKS5 -> socksConnect(sock, p, host, port)
            }
            // The read timeout only guards the proxy handshake; zero removes it so an idle tunnel
            // is not cut off after it is returned.
            sock.soTimeout = 0
            return sock
        } catch (e: Exception) {
            runCatching { sock.close() }
            throw if (e is ProxyError) e else ProxyError("Proxy handshake failed: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Brackets bare IPv6 literals for the CONNECT target, e.g. "2001:db8::1" with port 443 becomes
     * "[2001:db8::1]:443"; names and already bracketed hosts pass unchanged.
     */
    private fun hostForUri(h: String) = if (':' in h && !h.startsWith("[")) "[$h]" else h

    // ---------- HTTP / HTTPS CONNECT ----------
    private fun httpConnect(s: Socket, p: ProxyProfile, host: String, port: Int) {
        val target = "${hostForUri(host)}:$port"
        val sb = StringBuilder()
        sb.append("CONNECT $target HTTP/1.1\r\n")
        sb.append("Host: $target\r\n")
        sb.append("Proxy-Connection: Keep-Alive\r\n")
        sb.append("User-Agent: AIO-Proxy\r\n")
        if (p.hasAuth) {
            // Basic credentials are "username:password" Base64-encoded with no line breaks.
            val b64 = Base64.encodeToString("${p.username}:${p.password}".toByteArray(), Base64.NO_WRAP)
            sb.append("Proxy-Authorization: Basic $b64\r\n")
        }
        sb.append("\r\n")
        s.getOutputStream().let { it.write(sb.toString().toByteArray()); it.flush() }

        // Takes the second space-separated token of the status line, so "HTTP/1.1 200 Connection
        // established" gives 200; a missing or non-numeric token becomes 0 and is reported as a
        // non-HTTP reply.
        val status = readHead(s.getInputStream())
            .lineSequence().firstOrNull()
            ?.split(' ')?.getOrNull(1)?.toIntOrNull() ?: 0
        if (status != 200) {
            throw ProxyError(
                when (status) {
                    407 -> "Wrong proxy username or password (407)"
                    403 -> "The proxy refused this website (403)"
                    502, 503, 504 -> "The proxy could not reach the website ($status)"
                    0 -> "The proxy sent an invalid reply — is it really an HTTP proxy?"
                    else -> "The proxy answered with error $status"
                }
            )
        }
    }

    /** Reads an HTTP header block up to and including the blank line and returns it. */
    fun readHead(inp: InputStream, max: Int = 32 * 1024): String {
        // Each byte becomes one char, so the result only suits ASCII header text.
        val out = StringBuilder()
        var last4 = 0
        while (out.length < max) {
            val b = inp.read()
            if (b < 0) break
            out.append(b.toChar())
            // Shifting the Int left by 8 drops its top byte, so last4 holds the last four bytes
            // read and equals 0x0D0A0D0A right after the blank line. Reading also stops at max
            // chars without it.
            last4 = (last4 shl 8) or b
            if (last4 == 0x0D0A0D0A) break // CRLFCRLF
        }
        // Nothing read means the proxy closed first; a partial header is returned as is.
        if (out.isEmpty()) throw ProxyError("The proxy closed the connection")
        return out.toString()
    }

    private fun readFully(inp: InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        var got = 0
        // read may return fewer bytes than asked, so this loops until n arrive; end of stream
        // throws.
        while (got < n) {
            val r = inp.read(buf, got, n - got)
            if (r < 0) throw ProxyError("The proxy closed the connection")
            got += r
        }
        return buf
    }

    // ---------- SOCKS5 ----------
    private fun socksConnect(s: Socket, p: ProxyProfile, host: String, port: Int) {
        val out = s.getOutputStream()
        val inp = s.getInputStream()

        // Greeting + method negotiation.
        out.write(
            if (p.hasAuth) byteArrayOf(0x05, 0x02, 0x00, 0x02) else byteArrayOf(0x05, 0x01, 0x00)
        )
        out.flush()
        // The greeting offers no-auth (0x00), plus username/password (0x02) when the profile has
        // credentials; the reply is the version, then the chosen method.
        val sel = readFully(inp, 2)
        if (sel[0].toInt() != 5) throw ProxyError("The proxy is not a SOCKS5 proxy")
        when (sel[1].toInt() and 0xFF) {
            0x00 -> Unit
            0x02 -> {
                val u = p.username.toByteArray(); val w = p.password.toByteArray()
                // Username/password sub-negotiation sends version 1, then each field prefixed by
                // its byte length; a second reply byte of 0 means success.
                out.write(byteArrayOf(0x01, u.size.toByte()) + u + byteArrayOf(w.size.toByte()) + w)
                out.flush()
                if (readFully(inp, 2)[1].toInt() != 0) throw ProxyError("Wrong proxy username or password")
            }
            // 0xFF means the proxy accepted none of the offered methods.
            0xFF -> throw ProxyError(if (p.hasAuth) "The proxy rejected the login method" else "This proxy needs a username and password")
            else -> throw ProxyError("Unsupported SOCKS5 login method")
        }

        // CONNECT request.
        val dst = numericAddress(host)?.let { a ->
            if (a is Inet4Address) byteArrayOf(0x01) + a.address else byteArrayOf(0x04) + a.address
        } ?: run {
            // A host that is not a numeric literal goes as domain type 0x03, so the proxy resolves
            // it.
            val hb = host.toByteArray()
            byteArrayOf(0x03, hb.size.toByte()) + hb
        }
        // The request is version 5, CONNECT, reserved 0, the address, then the port big-endian,
        // e.g. 443 gives bytes 0x01 0xBB.
        out.write(byteArrayOf(0x05, 0x01, 0x00) + dst + byteArrayOf((port shr 8).toByte(), port.toByte()))
        out.flush()

        // The reply begins with version, status, reserved and address type; status 0 means
        // success.
        val head = readFully(inp, 4)
        val rep = head[1].toInt() and 0xFF
        if (rep != 0) {
            throw ProxyError(
                when (rep) {
                    2 -> "The proxy's rules block this connection"
                    3, 4 -> "The proxy could not reach the website (network/host unreachable)"
                    5 -> "The website refused the connection"
                    else -> "SOCKS5 error $rep"
                }
            )
        }
        // The trailer is the address plus two port bytes: 4+2 for IPv4, 16+2 for IPv6, or a length
        // byte then that many plus two. Left unread, it would precede the tunnelled data.
        when (head[3].toInt() and 0xFF) {            // drain the bound-address trailer
            0x01 -> readFully(inp, 6)
            0x04 -> readFully(inp, 18)
            0x03 -> { val len = inp.read() and 0xFF; readFully(inp, len + 2) }
        }
    }

    private fun numericAddress(h: String): InetAddress? {
        if (!h.matches(Regex("")) && !(h.contains(':') && h.all { it.isLetterOrDigit() || it == ':' || it == '.' })) return null
        // Lookup failures give null, and only IPv4 or IPv6 results are kept, so the caller
        // otherwise sends the host as a domain name.
        return runCatching { InetAddress.getByName(h) }.getOrNull()
            ?.takeIf { it is Inet4Address || it is Inet6Address }
    }

}
