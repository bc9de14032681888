package com.ixdadex.app

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Test helper: the stand-in server of stubs/java/standin (every host the app calls), started once
 * per test JVM in its own process (a server inside the Robolectric JVM fails the TLS handshake under
 * Conscrypt) and stopped when the JVM exits. surefire's argLine maps the hosts to this machine and
 * trusts its certificate (made by stubs/certs.sh into target/standin).
 */
object StandInServer {
    private var process: Process? = null

    @Synchronized
    fun ensureStarted() {
        if (process?.isAlive == true || reachable()) return
        val log = File("target/standin/server.log")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", "target/classes", "standin.StandInServer", "stubs/catalogue.json", "target/standin")
            .redirectErrorStream(true).redirectOutput(log).start()
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        while (!reachable()) {
            check(p.isAlive && System.currentTimeMillis() < deadline) { "stand-in server did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
    }

    /** Through the hosts file, as the app reaches it. */
    private fun reachable() =
        runCatching { Socket().use { it.connect(InetSocketAddress("www.youtube.com", 443), 500) } }.isSuccess
}
