/*
 * Checks a remote appcast feed for a newer build and installs it, either by replacing the running
 * AppImage on Linux or by running a signed Windows installer. check fetches the feed and newestFor
 * picks the highest acceptable item; install then downloads it through download, which
 * re-validates the URL and digest and verifies the SHA-256 while streaming. On Windows, the
 * Authenticode report from signedByUs must pass signatureSaysUs before installCommand launches the
 * installer. Both install paths end the process with exitProcess so the new version can take over.
 */
package com.mivaren.desktop.update

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import org.w3c.dom.Element
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXParseException

object Updater {
    const val FEED = "https://updates.example/appcast.xml"
    const val PUBLISHER = "Example Software Co"
    const val HOST = "updates.example"

    /**
     * Caps the appcast body at one million bytes; larger responses make fetch fail, so check
     * returns null.
     */
    private const val MAX_FEED_BYTES = 1_000_000L
    /**
     * Caps the installer download at 400 MiB, enforced chunk by chunk while streaming in download.
     */
    private const val MAX_DOWNLOAD_BYTES = 400L * 1024L * 1024L

    /** Path of the running AppImage, or null when not started from one. */
    private val appImage: String?
        get() = System.getenv("APPIMAGE")?.takeIf { it.isNotBlank() }

    /** "linux" when running as an AppImage, "windows" otherwise. */
    fun platform(): String = if (appImage != null) "linux" else "windows"

    /** Offers the newest build for this platform, or null when up to date or the check fails. */
    fun check(installedBuild: Int): UpdateOffer? = runCatching {
        newestFor(fetch(FEED), installedBuild, platform())
    }.getOrNull()

    /** Highest offer above [installedBuild] for [os] that points at publisher-hosted files only. */
    fun newestFor(feed: ByteArray, installedBuild: Int, os: String = "windows"): UpdateOffer? {
        // The parser refuses DOCTYPE declarations and external entities, so a feed can only supply
        // plain elements and attributes.
        val feedBuilder = DocumentBuilderFactory.newInstance().apply {
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }.newDocumentBuilder()
        // Turns recoverable parse errors into exceptions, so malformed feeds fail the whole parse
        // instead of yielding a partial document.
        feedBuilder.setErrorHandler(object : ErrorHandler {
            override fun warning(exception: SAXParseException) {}
            override fun error(exception: SAXParseException) { throw exception }
            override fun fatalError(exception: SAXParseException) { throw exception }
        })
        val items = feedBuilder.parse(feed.inputStream()).getElementsByTagName("item")
        var best: UpdateOffer? = null
        for (index in 0 until items.length) {
            val item = items.item(index) as? Element ?: continue
            // Items whose build text is missing or not an integer are skipped rather than failing
            // the feed.
            val sparkleBuild = item.getElementsByTagName("sparkle:version").item(0)?.textContent
                ?.trim()?.toIntOrNull() ?: continue
            val enclosure = item.getElementsByTagName("enclosure").item(0) as? Element ?: continue
            // The OS match ignores case, so an enclosure with "Windows" is accepted when os is
            // "windows".
            if (!enclosure.getAttribute("sparkle:os").equals(os, ignoreCase = true)) continue
            val url = enclosure.getAttribute("url").trim()
            val digest = enclosure.getAttribute("sparkle:sha256").trim().lowercase()
            if (sparkleBuild > installedBuild && isOurs(url, os) && isSha256(digest)) {
                // Keeps the strictly highest build, so on a tie the earlier item wins. For
                // example, with installedBuild 10 and items 11, 13 and 13, the first 13 is
                // returned.
                if (best == null || sparkleBuild > best.build) best = UpdateOffer(sparkleBuild, url, digest)
            }
        }
        return best
    }

    /** True only for https files on the publisher domain, with the right artifact extension. */
    fun isOurs(url: String, os: String = "windows"): Boolean = runCatching {
        val parsed = URI(url)
        // Any os other than "linux" expects an .exe, and the extension match is case-sensitive.
        val extension = if (os == "linux") ".AppImage" else ".exe"
        parsed.scheme.equals("https", ignoreCase = true) &&
            parsed.host.equals(HOST, ignoreCase = true) &&
            parsed.userInfo == null &&
            parsed.port == -1 &&
            parsed.path.orEmpty().endsWith(extension, ignoreCase = false)
    }.getOrDefault(false)

    /**
     * Accepts exactly 64 lowercase hex digits; newestFor lowercases the feed value before calling
     * this.
     */
    fun isSha256(value: String): Boolean =
        value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

    /** Downloads and installs [offer] on a background thread, then exits so the new version can start. */
    fun install(offer: UpdateOffer, onStatus: (String) -> Unit) {
        Thread {
            onStatus("Downloading the update")
            // A null result covers both a rejected offer and a failed or mismatched download; the
            // thread then reports and ends.
            val installer = download(offer) ?: return@Thread onStatus("The update could not be downloaded. Try again later.")
            // The AppImage path relies on the checksum alone and skips the Authenticode check.
            // Relaunch failures are ignored because the process exits either way.
            appImage?.let { target ->
                onStatus("Installing the update")
                if (!replaceAppImage(installer, File(target))) {
                    return@Thread onStatus("The update could not be installed. Try again later.")
                }
                runCatching { ProcessBuilder(target).start() }
                exitProcess(0)
            }
            if (!signedByUs(installer)) {
                // The rejected installer is removed so it cannot be run later from the temp
                // folder.
                installer.delete()
                return@Thread onStatus("The update is not signed by $PUBLISHER, so it was not installed.")
            }
            onStatus("Installing the update")
            val launched = runCatching {
                ProcessBuilder(installCommand(installer.absolutePath, System.getProperty("jpackage.app-path"))).start()
            }.isSuccess
            if (!launched) return@Thread onStatus("The update could not be started. Try again later.")
            // Exiting frees the running executable so the installer can overwrite it.
            exitProcess(0)
        }.apply {
            // As a daemon thread it does not keep the JVM alive if the application exits during a
            // download.
            isDaemon = true
            name = "update-install"
            start()
        }
    }

    /** Silent install arguments; optional [app] relaunches the installed application after the installer exits. */
    fun installCommand(installer: String, app: String?): List<String> {
        // The relaunch runs only after the installer finishes, because Start-Process uses -Wait.
        // For example, the app C:\it's\a.exe becomes 'C:\it''s\a.exe'.
        val relaunch = app?.let { "; Start-Process -FilePath ${quoted(it)}" }.orEmpty()
        return listOf(
            "powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden", "-Command",
            "Start-Process -FilePath ${quoted(installer)} -ArgumentList '/quiet' -Wait$relaunch",
        )
    }

    /**
     * Replaces the AppImage atomically: the download is staged as an executable copy next to
     * the current image and then moved over it.
     */
    fun replaceAppImage(downloaded: File, current: File): Boolean = runCatching {
        // The staged copy lives in the same directory as the image, so the final move stays on one
        // file system where ATOMIC_MOVE can apply.
        val staged = File(current.parentFile, ".${current.name}.update")
        downloaded.copyTo(staged, overwrite = true)
        downloaded.delete()
        // setExecutable(true, false) grants execute to all users, and a false result aborts the
        // replacement with false.
        check(staged.setExecutable(true, false))
        // If the file system cannot move atomically, Files.move throws, so the method returns
        // false and the current image is left in place.
        Files.move(
            staged.toPath(), current.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
        true
    }.getOrDefault(false)

    private fun client(): HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    private fun fetch(url: String): ByteArray {
        val request = HttpRequest.newBuilder(URI(url))
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", "MivaRen-Updater")
            .GET()
            .build()
        val response = client().send(request, HttpResponse.BodyHandlers.ofByteArray())
        check(response.statusCode() == 200) { "feed returned ${response.statusCode()}" }
        // The size check runs on the body that ofByteArray has already collected.
        check(response.body().size <= MAX_FEED_BYTES) { "feed too large" }
        return response.body()
    }

    private fun download(offer: UpdateOffer): File? {
        // Re-validates the offer here because install accepts any UpdateOffer, not only those
        // built by newestFor.
        if (!isOurs(offer.url, platform()) || !isSha256(offer.sha256)) return null
        val directory = File(System.getProperty("java.io.tmpdir"), "MivaRenUpdate").apply { mkdirs() }
        // The file name is the last path segment of the URL, and any stale copy from an earlier
        // attempt is removed first.
        val target = File(directory, URI(offer.url).path.substringAfterLast('/'))
        target.delete()
        return runCatching {
            val request = HttpRequest.newBuilder(URI(offer.url))
                .timeout(Duration.ofMinutes(10))
                .header("User-Agent", "MivaRen-Updater")
                .GET()
                .build()
            val response = client().send(request, HttpResponse.BodyHandlers.ofInputStream())
            check(response.statusCode() == 200) { "download returned ${response.statusCode()}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            response.body().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        // A read of -1 marks end of stream and ends the copy loop.
                        if (read <= 0) break
                        written += read
                        check(written <= MAX_DOWNLOAD_BYTES) { "download too large" }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            // Formats each byte as two lowercase hex digits to match the lowercase digest from the
            // feed.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            check(sameText(actual, offer.sha256)) { "checksum mismatch" }
            target
        }.getOrElse {
            // Any failure, including the size cap or a checksum mismatch, deletes the partial file
            // and returns null.
            target.delete()
            null
        }
    }

    /** Compares every character instead of stopping at the first difference. */
    fun sameText(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var difference = 0
        // XORs each char pair and ORs the result into difference, so a single mismatch anywhere
        // leaves it nonzero. "ab" against "ac" gives 'b' xor 'c' = 1.
        a.indices.forEach { index -> difference = difference or (a[index].code xor b[index].code) }
        return difference == 0
    }

    /**
     * True when the installer's Authenticode signature is valid and names the publisher;
     * anything else is refused.
     */
    private fun signedByUs(file: File): Boolean = runCatching {
        val command = arrayOf(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Import-Module Microsoft.PowerShell.Security -ErrorAction Stop; " +
                "\$s = Get-AuthenticodeSignature -LiteralPath '${file.absolutePath.replace("'", "''")}'; " +
                "Write-Output \$s.Status; Write-Output \$s.SignerCertificate.Subject",
        )
        val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
        val runtimeModulePath = System.getenv("PSModulePath").orEmpty()
            .takeIf(String::isNotBlank)
        val trustedModulePath = listOfNotNull(
            "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\Modules",
            runtimeModulePath,
        ).joinToString(";")
        val builder = ProcessBuilder(*command).redirectErrorStream(true)
        // PSModulePath is set to the system module folder followed by the inherited value, if any,
        // so the security module is looked up there first.
        builder.environment()["PSModulePath"] = trustedModulePath
        val process = builder.start()
        // Reads all output before waiting so the child cannot block on a full pipe; stderr is
        // merged into the same text.
        val output = process.inputStream.bufferedReader().readText()
        // waitFor returns false on timeout, which short-circuits before exitValue, which would
        // throw for a running process.
        process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0 && signatureSaysUs(output)
    }.getOrDefault(false)

    /** True when the Authenticode report names a valid signature from the publisher. */
    fun signatureSaysUs(output: String): Boolean {
        // The first non-blank line is the status and the rest is the subject. For example, "Valid"
        // then "CN=Name, O=Org" splits into the parts "CN=Name" and "O=Org".
        val lines = output.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        val status = lines.firstOrNull()
        val subject = lines.drop(1).joinToString(" ")
        return status.equals("Valid", ignoreCase = true) &&
            subject.split(',').any { it.trim().equals("CN=$PUBLISHER", ignoreCase = true) }
    }

    /**
     * Wraps a path in single quotes for PowerShell, doubling any embedded single quote.
     */
    private fun quoted(path: String) = "'${path.replace("'", "''")}'"
}

/**
 * Callers must handle a null result as well as an offer.
 */
fun checkForUpdate(installedBuild: Int): UpdateOffer? =
    Updater.check(installedBuild)

/**
 * Returns as soon as the worker thread starts; progress and failures arrive only through onStatus.
 */
fun installUpdate(offer: UpdateOffer, onStatus: (String) -> Unit) =
    Updater.install(offer, onStatus)
