package com.mivaren.desktop.update

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Runs stubs/update-server for the test JVM, which the pom points at it, serving a feed with builds 10
 * (unsigned) and 11 (signed by [signer]) for Windows and 12 for Linux, whose AppImage leaves [mark] when it runs.
 */
object UpdateHost {
    val www = File("target/www").absoluteFile
    val mark = File("target/relaunched").absoluteFile
    val signer = File("target/signer.pem").absoluteFile

    init {
        www.mkdirs()
        val installer = File("src/test/resources/tiny.exe")
        installer.copyTo(File(www, "App-10.exe"), overwrite = true)
        File(www, "App-11.exe").delete()
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=${Updater.PUBLISHER}",
            "-addext", "extendedKeyUsage=codeSigning", "-keyout", "target/signer.key", "-out", signer.path)
        run("osslsigncode", "sign", "-certs", signer.path, "-key", "target/signer.key",
            "-in", installer.path, "-out", File(www, "App-11.exe").path)
        File(www, "App-12.AppImage").writeText("#!/bin/sh\ntouch '$mark'\n")
        val items = listOf("App-10.exe", "App-11.exe", "App-12.AppImage").map { name ->
            item(name.filter(Char::isDigit).toInt(), url(name), if (name.endsWith(".exe")) "windows" else "linux", sha256(name))
        }
        File(www, "appcast.xml").writeBytes(feed(*items.toTypedArray()))
        val server = ProcessBuilder("stubs/update-server", www.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        check(server.inputStream.bufferedReader().readLine() == "ready") { "the update host stand-in did not start" }
    }

    private fun run(vararg command: String) =
        check(ProcessBuilder(*command).redirectErrorStream(true).start().waitFor() == 0) { command.first() + " failed" }

    fun url(name: String) = "https://updates.example/$name"

    fun sha256(name: String): String =
        MessageDigest.getInstance("SHA-256").digest(File(www, name).readBytes()).joinToString("") { "%02x".format(it) }

    /** Runs [main] below in a child JVM with this JVM's settings; returns its exit code and what it printed. */
    fun child(environment: Map<String, String>, vararg settings: String): Pair<Int, String> {
        val properties = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .map { "-D$it=${System.getProperty(it)}" }
        val command = listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path")) +
            properties + settings + "com.mivaren.desktop.update.UpdateHostKt"
        val process = ProcessBuilder(command).redirectErrorStream(true).apply { environment().putAll(environment) }.start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }
}

/** The app's side in a child JVM: checks above build 9 and installs the offer, printing each status. */
fun main() {
    installUpdate(checkForUpdate(9) ?: exitProcess(3), ::println)
    Thread.sleep(30_000)
    exitProcess(4)
}
