/*
 * Drives an installed container through the start screen. Before each test a local mirror serves
 * the image, aria.mirrors points at it, the screen opens and the install button's label is
 * entered. After each test the property is cleared and the server stopped. Tests type lines with
 * run and check the whole screen text, covering the shell's directory, environment and exit code,
 * switching APT mirrors, writing sources.list when the sources file is gone, aria info, unknown
 * aria commands, and exec's timeout.
 */
package com.fendanor.ai

import android.app.Activity
import com.fendanor.ai.stubs.MirrorServer
import com.fendanor.ai.stubs.Screen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs of an installed container, typed into the start screen. */
@RunWith(RobolectricTestRunner::class)
class ContainerJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a free port.
     */
    private val mirror = MirrorServer(File("target/ubuntu-base.tar.gz"))
    private lateinit var activity: Activity
    /**
     * A getter, so it resolves against the activity of the current test.
     */
    private val sources get() = File(activity.filesDir, "ubuntu/etc/apt/sources.list.d/ubuntu.sources")

    @Before
    fun install() {
        // Set before the install is entered, so the download comes from the local server.
        System.setProperty("aria.mirrors", mirror.url)
        activity = Screen.open()
        // enter taps the button whose text equals the line, then waits until both buttons are
        // enabled again.
        Screen.enter(activity, "安装")
    }

    @After
    fun stopMirror() {
        System.clearProperty("aria.mirrors")
        mirror.close()
    }

    /**
     * Returns the whole screen, so one assertion can check the status line and the command output
     * together.
     */
    private fun run(line: String): String {
        Screen.enter(activity, line)
        return Screen.text(activity)
    }

    /**
     * Each part is checked on its own, with the full screen text as the failure message.
     */
    private fun assertShows(text: String, vararg parts: String) = parts.forEach { assertTrue(text, text.contains(it)) }

    @Test
    fun execRunsBashInRootWithACleanEnvironment() {
        // The dollar signs are escaped so the shell expands them: the working directory and HOME
        // must be /root, LD_LIBRARY_PATH empty, and exit 3 shows as 退出码：3.
        assertShows(run("pwd; echo \"[\$HOME][\$LD_LIBRARY_PATH]\"; exit 3"), "\n/root\n[/root][]\n退出码：3")
        // Exit code zero adds no 退出码 line.
        assertFalse(run("echo fine").contains("退出码"))
    }

    @Test
    fun ariaSourceSwitchesMirrorsAndRefusesUnknownNames() {
        assertShows(
            run("aria mirror aliyun-cn"),
            "APT 源：mirrors.aliyun.com\n",
            "etc/apt/sources.list.d/ubuntu.sources，仓库地址切换到 mirrors.aliyun.com",
            "当前仓库地址：\n  https://mirrors.aliyun.com/ubuntu-ports/",
        )
        // The status line changes too, since each refresh reads the current APT host.
        assertShows(run("aria source official"), "APT 源：ports.ubuntu.com\n", "  http://ports.ubuntu.com/ubuntu-ports/")
        // Snapshot to prove an unknown name leaves the file byte for byte unchanged.
        val before = sources.readText()
        assertTrue(before, before.contains("URIs: http://ports.ubuntu.com/ubuntu-ports/\n"))

        // An unknown mirror name exits with code 2.
        assertShows(run("aria source nowhere"), "不认识的镜像源「nowhere」", "退出码：2")
        assertEquals(before, sources.readText())
    }

    @Test
    fun sourcesListIsWrittenFromOsReleaseWhenNoSourceFileIsLeft() {
        // The delete must succeed, which also proves install left the file in place.
        assertTrue(sources.delete())
        assertShows(run("aria source ustc"), "etc/apt/sources.list(新建)", "APT 源：mirrors.ustc.edu.cn\n")
        val list = File(activity.filesDir, "ubuntu/etc/apt/sources.list").readLines()
        assertEquals("deb https://mirrors.ustc.edu.cn/ubuntu resolute main restricted universe multiverse", list[0])
        assertEquals("deb https://mirrors.ustc.edu.cn/ubuntu resolute-security main restricted universe multiverse", list[2])
    }

    @Test
    fun ariaInfoAndUnknownAriaCommands() {
        // The container runs on the same machine, so aria info's first output line must match the
        // host's uname -m.
        val arch = ProcessBuilder("uname", "-m").start().inputStream.reader().readText().trim()
        // The default after install is the tuna ports URL.
        assertShows(
            run("aria info"),
            "$ aria info\n$arch\nPRETTY_NAME=",
            "% /\n源：\nURIs: https://mirrors.tuna.tsinghua.edu.cn/ubuntu-ports/",
        )
        // An unknown aria subcommand lists the available ones and exits with code 2.
        assertShows(run("aria foo"), "未知的 aria 命令：aria foo\n可用：", "退出码：2")
    }

    @Test
    fun execIsKilledAtItsTimeout() = runBlocking {
        val started = System.currentTimeMillis()
        val result = UbuntuContainer(activity).exec("sleep 30; echo late", timeoutMs = 1_000)
        // Far under the 30 s sleep, so the command must have been stopped rather than waited for.
        assertTrue(System.currentTimeMillis() - started < 15_000)
        assertFalse(result.text.contains("late"))
        // Only a nonzero code is required, not a particular value.
        assertTrue(result.code != 0)
    }
}
