/*
 * Checks installing through the screen against local mirrors. installFrom sets the mirror list,
 * opens the screen, taps install, checks that both buttons went disabled, and waits until they are
 * enabled again. Tests cover falling back past an unreachable mirror and what extraction leaves on
 * disk: symlinks, exec bits, hard links, long paths, resolv.conf, and no leftover archive. They
 * also cover installing with the archive already downloaded, the error shown when every mirror
 * fails, and pax long names with entries containing "..".
 */
package com.fendanor.ai

import android.app.Activity
import android.widget.Button
import com.fendanor.ai.stubs.MirrorServer
import com.fendanor.ai.stubs.Screen
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    /**
     * Nothing listens on loopback port 1, so connecting to this mirror fails.
     */
    private val unreachable = "http://127.0.0.1:1/ubuntu-base.tar.gz"

    @After
    fun clearMirrors() {
        // Cleared after each test so one test's mirror list does not reach the next.
        System.clearProperty("aria.mirrors")
    }

    private fun installFrom(vararg urls: String): Activity {
        // Comma-joined in the order given; the tests put the failing mirror first.
        System.setProperty("aria.mirrors", urls.joinToString(","))
        val activity = Screen.open()
        val buttons = Screen.views(activity).filterIsInstance<Button>()
        buttons.single { it.text == "安装" }.performClick()
        // Checked before settling: busy disables both buttons synchronously on the click.
        assertTrue(buttons.none { it.isEnabled })
        Screen.settle(activity)
        return activity
    }

    @Test
    fun installFallsBackToTheNextMirrorAndExtractsLinksAndModes() = MirrorServer(File("target/ubuntu-base.tar.gz")).use { mirror ->
        val activity = installFrom(unreachable, mirror.url)
        val text = Screen.text(activity)
        // The size may be any number of digits; the status must be followed directly by the 重新安装
        // label.
        assertTrue(text, Regex("容器已安装：\\d+ MB，APT 源：mirrors.tuna.tsinghua.edu.cn\n\\[重新安装]").containsMatchIn(text))

        val root = File(activity.filesDir, "ubuntu")
        // Under Robolectric these file links work only through the LinuxFiles shadow.
        assertTrue(Files.isSymbolicLink(File(root, "bin").toPath()))
        assertTrue(File(root, "bin/bash").canExecute())
        val inode = { name: String -> Files.getAttribute(File(root, name).toPath(), "unix:ino") }
        // The same inode shows a hard link, not a copy.
        assertEquals(inode("usr/bin/rbash"), inode("usr/bin/bash"))
        val long = root.walkTopDown().single { it.name == "hello" }
        // The path is more than 100 characters beyond the root, longer than a ustar name field
        // holds, and the file keeps its exec bit.
        assertTrue(long.path.length > root.path.length + 100 && long.canExecute())
        // resolv.conf must hold exactly these two lines.
        assertEquals("nameserver 223.5.5.5\nnameserver 119.29.29.29\n", File(root, "etc/resolv.conf").readText())
        // The downloaded archive is removed once installing succeeds.
        assertFalse(File(activity.filesDir, "ubuntu-base.tar.gz").exists())
    }

    @Test
    fun retryAfterAnInstallStoppedWithTheArchiveDownloadedInstalls() = MirrorServer(File("target/ubuntu-base.tar.gz")).use { mirror ->
        File("target/ubuntu-base.tar.gz").copyTo(File(RuntimeEnvironment.getApplication().filesDir, "ubuntu-base.tar.gz"))
        val text = Screen.text(installFrom(mirror.url))
        assertTrue(text, text.startsWith("容器已安装"))
    }

    @Test
    fun failedInstallShowsTheLastMirrorsError() = MirrorServer(File("target/ubuntu-base.tar.gz")).use { mirror ->
        val activity = installFrom(unreachable, mirror.url + ".missing")
        val text = Screen.text(activity)
        // The message is the last mirror's 404 for the .missing path, not the first mirror's
        // connection error.
        assertTrue(text, text.contains("容器未安装\n[安装]\n安装失败：HTTP 404"))
        // A failed install leaves the container not ready.
        assertFalse(UbuntuContainer(activity).isReady())
    }

    @Test
    fun extractReadsPaxNamesAndSkipsNamesWithDotDot() {
        val dir = Files.createTempDirectory("pax").toFile()
        // 120 characters exceeds the 100-byte ustar name field, so the posix format stores the
        // name in a pax header.
        val long = "x".repeat(120)
        File(dir, "evil").writeText("outside")
        File(dir, long).writeText("inside")
        val tar = File(dir.parentFile, "${dir.name}.tar.gz")
        // -P keeps the leading "../" that the transform gives ./evil, so the archive has an entry
        // pointing above the extraction root.
        val made = ProcessBuilder("tar", "-P", "--format=posix", "--transform", "s,^\\./evil$,../evil,", "-czf", "$tar", "-C", "$dir", ".")
            .inheritIO().start().waitFor()
        assertEquals(0, made)
        MirrorServer(tar).use { mirror ->
            val activity = installFrom(mirror.url)
            assertEquals("inside", File(activity.filesDir, "ubuntu/$long").readText())
            // evil would land in filesDir, the parent of ubuntu, if ".." were followed; its
            // absence shows the entry was skipped.
            assertFalse(File(activity.filesDir, "evil").exists())
        }
    }
}
