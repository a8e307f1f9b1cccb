/*
 * Tests Updater.newestFor on hand-built feeds, and Updater.signatureSaysUs on sample signature
 * reports. The item and feed helpers build the XML that both these tests and UpdateHost use.
 */
package com.mivaren.desktop.update

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/**
 * Sixty-four lowercase hex characters, the length of a SHA-256 digest.
 */
private val digest = "ab".repeat(32)

/** One build as the feed lists it; the tests' feeds, UpdateHost's too, are made of these. */
fun item(build: Int, url: String, os: String = "windows", sha256: String = digest) =
    """<item><sparkle:version>$build</sparkle:version><enclosure url="$url" sparkle:os="$os" sparkle:sha256="$sha256"/></item>"""

fun feed(vararg items: String) = "<rss><channel>${items.joinToString("")}</channel></rss>".toByteArray()

class NewestForTest {
    @Test
    fun `the highest build above the installed one wins, skipping what is not ours`() {
        val ours = "https://updates.example/App-7.exe"
        // Each build 9 item fails a single rule: Linux, http, a port, user info, another host,
        // .msi, a digest with non-hex characters, or a digest 62 characters long. From build 5,
        // the valid build 7 beats 5 and 6.
        val feed = feed(
            item(5, "https://updates.example/App-5.exe"),
            item(7, ours),
            item(6, "https://updates.example/App-6.exe"),
            item(9, "https://updates.example/App-9.AppImage", os = "linux"),
            item(9, "http://updates.example/App-9.exe"),
            item(9, "https://updates.example:8443/App-9.exe"),
            item(9, "https://user@updates.example/App-9.exe"),
            item(9, "https://updates.example.evil/App-9.exe"),
            item(9, "https://updates.example/App-9.msi"),
            item(9, "https://updates.example/App-9.exe", sha256 = "AB".repeat(31) + "zz"),
            item(9, "https://updates.example/App-9.exe", sha256 = "ab".repeat(31)),
        )
        assertEquals(UpdateOffer(7, ours, digest), Updater.newestFor(feed, 5))
        // With "linux" the AppImage entry is taken, while every Windows 9 is still rejected.
        assertEquals(9, Updater.newestFor(feed, 5, "linux")?.build)
        assertNull(Updater.newestFor(feed, 7))
    }

    @Test
    fun `a feed with a DOCTYPE is refused`() {
        // A DOCTYPE declaring an entity is put in front of a valid feed, and any exception counts
        // as refusal.
        val feed = """<?xml version="1.0"?><!DOCTYPE rss [<!ENTITY x "y">]>""".toByteArray() +
            feed(item(9, "https://updates.example/App-9.exe"))
        assertFailsWith<Exception> { Updater.newestFor(feed, 1) }
    }

    @Test
    fun `only a valid signature that names the publisher is ours`() {
        // The first line must be Valid, and the CN must name the publisher exactly; a longer name
        // starting with it fails.
        assertEquals(true, Updater.signatureSaysUs("Valid\nCN=Example Software Co, O=Example\n"))
        assertEquals(false, Updater.signatureSaysUs("HashMismatch\nCN=Example Software Co\n"))
        assertEquals(false, Updater.signatureSaysUs("Valid\nCN=Someone Else\n"))
        assertEquals(false, Updater.signatureSaysUs("Valid\nCN=Example Software Co Imitations Ltd, O=Other\n"))
    }
}
