/*
 * Opens the screen with no container installed, checks the not-installed status and 安装 label, and
 * checks that a command typed before installing shows 容器还没安装好。 with exit code 127.
 */
package com.fendanor.ai

import com.fendanor.ai.stubs.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensNotInstalledAndRefusesCommandsBeforeInstall() {
        val activity = Screen.open()
        assertTrue(Screen.text(activity), Screen.text(activity).contains("容器未安装\n[安装]"))

        Screen.enter(activity, "uname -m")
        assertTrue(Screen.text(activity), Screen.text(activity).contains("$ uname -m\n容器还没安装好。\n退出码：127"))
    }
}
