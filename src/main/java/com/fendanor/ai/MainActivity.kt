/*
 * Builds the start screen in code as one scrolling column and drives a container object from it:
 * installing it with progress reports, and running a typed line inside it. Each action goes
 * through busy, which disables both buttons, runs the work on the main coroutine scope, and in
 * finally refreshes the status line and button label and enables the buttons again. The status is
 * therefore redrawn after every job, whether it succeeded or threw. The disk checks behind the
 * status run on the IO dispatcher.
 */
package com.fendanor.ai

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 启动页：容器状态、安装/重新安装、在容器里运行命令。 */
class MainActivity : Activity() {

    /**
     * MainScope runs on the main dispatcher, so job bodies can set view text directly; onDestroy
     * cancels it.
     */
    private val scope = MainScope()
    private lateinit var container: UbuntuContainer
    private lateinit var status: TextView
    private lateinit var progress: TextView
    private lateinit var installButton: Button
    private lateinit var commandField: EditText
    private lateinit var runButton: Button
    private lateinit var output: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = UbuntuContainer(this)
        status = TextView(this)
        progress = TextView(this)
        installButton = Button(this).apply { text = "安装"; setOnClickListener { install() } }
        commandField = EditText(this).apply { hint = "命令，例如 aria info"; setSingleLine() }
        runButton = Button(this).apply { text = "运行"; setOnClickListener { run() } }
        output = TextView(this).apply { setTextIsSelectable(true) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Screen.text reads views in this order, so tests expecting "容器未安装\n[安装]" rely on
            // status coming just before the install button.
            listOf(status, installButton, progress, commandField, runButton, output).forEach { addView(it) }
        }
        setContentView(ScrollView(this).apply { addView(column) })
        // An empty job runs only the refresh, filling in the status and the install label on
        // start.
        busy {}
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** 运行一个任务：期间两个按钮都不可点，结束后刷新状态。 */
    private fun busy(job: suspend () -> Unit) {
        // Disabled before launching, so a second tap cannot start overlapping work; Screen.settle
        // waits for them to come back on.
        installButton.isEnabled = false
        runButton.isEnabled = false
        scope.launch {
            try {
                job()
            } finally {
                // Runs even when the job threw, so a failed install still shows 容器未安装 and the 安装
                // label.
                refreshStatus()
                installButton.isEnabled = true
                runButton.isEnabled = true
            }
        }
    }

    private suspend fun refreshStatus() {
        // A null size means not installed; isReady is checked first, so the size is asked for only
        // when the container is ready.
        val size = withContext(Dispatchers.IO) { if (container.isReady()) container.installedSizeMb() else null }
        status.text = if (size == null) "容器未安装" else "容器已安装：$size MB，APT 源：${container.currentAptHost()}"
        installButton.text = if (size == null) "安装" else "重新安装"
    }

    private fun install() = busy {
        try {
            // Each progress report is launched as its own coroutine on the main scope, so the view
            // is set on the main thread whichever thread reports.
            container.install { pct, text -> scope.launch { progress.text = "$pct% $text" } }
        } catch (e: Exception) {
            // Falls back to the class name when the message is null; a failed download shows, for
            // example, "安装失败：HTTP 404".
            progress.text = "安装失败：${e.message ?: e.javaClass.simpleName}"
        }
    }

    private fun run() {
        val line = commandField.text.toString().trim()
        // A blank line returns before busy, so the buttons are never toggled for it.
        if (line.isEmpty()) return
        busy {
            // A null from runMacro means the line is not one of its own, so it runs as a plain
            // command.
            val result = container.runMacro(line) ?: container.exec(line)
            // A nonzero code adds a line, for example exit 3 gives "\n退出码：3"; zero adds nothing.
            val code = if (result.code != 0) "\n退出码：${result.code}" else ""
            output.text = "$ $line\n${result.text}$code"
        }
    }
}
