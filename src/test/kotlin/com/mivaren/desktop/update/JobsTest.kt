/*
 * Tests the update check and install against the feed that UpdateHost serves, where build 10 is an
 * unsigned Windows installer, build 11 is a signed one and build 12 is for Linux. Refusal cases
 * call installUpdate in this JVM and gather its status callbacks through a blocking queue.
 * Install-and-relaunch cases run main in a child JVM so it can exit freely, then inspect what it
 * left on disk.
 */
package com.mivaren.desktop.update

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JobsTest {
    /**
     * Touching the object runs its init, which builds the files and starts the server before any
     * test uses them.
     */
    private val host = UpdateHost
    private val downloads = File(System.getProperty("java.io.tmpdir"), "MivaRenUpdate")

    private fun statuses(offer: UpdateOffer, count: Int): List<String> {
        val statuses = LinkedBlockingQueue<String>()
        installUpdate(offer) { statuses.add(it) }
        // Takes exactly count statuses, waiting up to 30 seconds for each, so callbacks from
        // another thread are read in order.
        return List(count) { statuses.poll(30, TimeUnit.SECONDS) }
    }

    /** Waits a little for [file], which a process that outlives the child JVM writes. */
    private fun await(file: File) = file.also { repeat(50) { if (!file.exists()) Thread.sleep(100) } }

    @Test
    fun `check offers the newest build for this platform`() {
        // Build 12 is listed only for Linux, so from installed build 9 this JVM is offered 11.
        assertEquals(UpdateOffer(11, host.url("App-11.exe"), host.sha256("App-11.exe")), checkForUpdate(9))
        assertNull(checkForUpdate(11))
    }

    @Test
    fun `a download whose digest does not match is refused and removed`() {
        // Sixty-four zeros has the right length but cannot match the file's digest.
        val offer = UpdateOffer(11, host.url("App-11.exe"), "0".repeat(64))
        assertEquals(
            listOf("Downloading the update", "The update could not be downloaded. Try again later."),
            statuses(offer, 2),
        )
        assertFalse(File(downloads, "App-11.exe").exists())
    }

    @Test
    fun `on Linux the AppImage is replaced and relaunched`() {
        val appImage = File("target/App.AppImage").absoluteFile
        appImage.writeText("#!/bin/sh\n")
        appImage.setExecutable(true)
        // The mark is removed first, so finding it afterwards proves the new AppImage ran.
        host.mark.delete()
        val (code, output) = host.child(mapOf("APPIMAGE" to appImage.path))
        assertEquals(0, code, output)
        assertEquals("Downloading the update\nInstalling the update\n", output)
        assertContentEquals(File(host.www, "App-12.AppImage").readBytes(), appImage.readBytes())
        assertTrue(appImage.canExecute())
        // The relaunched script may outlive the child JVM, so the mark is awaited.
        assertTrue(await(host.mark).exists())
    }

    @Test
    fun `on Windows a signed installer runs quietly, then the app`() {
        val log = File("target/powershell.log").absoluteFile.apply { delete() }
        val environment = mapOf("POWERSHELL_LOG" to log.path, "AUTHENTICODE_CA_FILE" to host.signer.path)
        val (code, output) = host.child(environment, "-Djpackage.app-path=/opt/app/bin/App")
        assertEquals(0, code, output)
        // The log must show the downloaded installer run with /quiet, followed by the path from
        // jpackage.app-path.
        assertEquals("${File(downloads, "App-11.exe")} /quiet\n/opt/app/bin/App\n", await(log).readText())
    }

    @Test
    fun `an unsigned installer is refused and removed`() {
        // The digest is correct, so only the missing signature can cause the refusal.
        val offer = UpdateOffer(10, host.url("App-10.exe"), host.sha256("App-10.exe"))
        assertEquals(
            listOf("Downloading the update", "The update is not signed by Example Software Co, so it was not installed."),
            statuses(offer, 2),
        )
        assertFalse(File(downloads, "App-10.exe").exists())
    }
}
