package com.obvetro.aioproxy

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

/**
 * Real upstream proxies on loopback (Debian's microsocks, tinyproxy and stunnel4) and the
 * IP-information stand-in, started once per test run; ProxyTester is pointed at the stand-in.
 */
object Loopback {
    private val dir = File("target/loopback").apply { mkdirs() }
    private val started = mutableListOf<Process>()
    private val ipInfoPort by lazy {
        start("java", "stubs/ipinfo/IpInfo.java", "PORT")
    }

    init {
        Runtime.getRuntime().addShutdownHook(Thread { started.forEach { it.destroyForcibly() } })
    }

    fun useIpInfo() { ProxyTester.host = "127.0.0.1"; ProxyTester.port = ipInfoPort }

    /** [exit] is the address the proxy connects from, and so the address the service sees. */
    fun socks5(login: Boolean, exit: String = "127.0.0.1"): ProxyProfile {
        val args = mutableListOf("microsocks", "-i", "127.0.0.1", "-p", "PORT", "-b", exit)
        if (login) args += listOf("-u", "user", "-P", "secret")
        return profile(ProxyType.SOCKS5, start(*args.toTypedArray()), login)
    }

    /** A tinyproxy; [allowPort] limits CONNECT to that port, as a proxy's rules may. */
    fun http(login: Boolean, allowPort: Int? = null): ProxyProfile {
        val port = start("tinyproxy", "-d", "-c", "CONF") { p ->
            "Port $p\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 30\nLogLevel Error\n" +
                (if (login) "BasicAuth user secret\n" else "") + (allowPort?.let { "ConnectPort $it\n" } ?: "")
        }
        return profile(ProxyType.HTTP, port, login)
    }

    /** stunnel4 with a self-signed certificate, which this JVM is made to trust, before a tinyproxy. */
    fun https(login: Boolean): ProxyProfile {
        val inner = http(login).port
        val tls = File(dir, "tls").apply { mkdirs() }
        if (!File(tls, "trust.p12").exists()) {
            exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1",
                "-keyout", "$tls/key.pem", "-out", "$tls/cert.pem")
            exec("keytool", "-importcert", "-noprompt", "-alias", "stunnel", "-file", "$tls/cert.pem",
                "-keystore", "$tls/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit")
        }
        System.setProperty("javax.net.ssl.trustStore", "$tls/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val port = start("stunnel4", "CONF") { p ->
            "foreground = yes\npid =\n[proxy]\naccept = 127.0.0.1:$p\nconnect = 127.0.0.1:$inner\n" +
                "cert = $tls/cert.pem\nkey = $tls/key.pem\n"
        }
        return profile(ProxyType.HTTPS, port, login)
    }

    /** A port that nothing listens on. */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun profile(type: ProxyType, port: Int, login: Boolean) = ProxyProfile(
        UUID.randomUUID().toString(), "${type.label} $port", type, "127.0.0.1", port,
        if (login) "user" else "", if (login) "secret" else "",
    )

    private fun exec(vararg cmd: String) {
        check(ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(File(dir, "tools.log")).start().waitFor() == 0) { cmd.first() }
    }

    /** Starts [cmd] with PORT (and CONF, the file [conf] writes) filled in, and waits until the port answers. */
    private fun start(vararg cmd: String, conf: ((Int) -> String)? = null): Int {
        val port = freePort()
        val file = File(dir, "${cmd.first()}-$port.conf")
        conf?.let { file.writeText(it(port)) }
        val args = cmd.map { if (it == "PORT") "$port" else if (it == "CONF") file.path else it }
        started += ProcessBuilder(args).redirectErrorStream(true).redirectOutput(File(dir, "${cmd.first()}-$port.log")).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(100)
        }
        error("${cmd.first()} did not start")
    }
}
