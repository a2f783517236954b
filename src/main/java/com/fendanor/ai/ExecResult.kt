package com.fendanor.ai

/** 容器命令的结果：输出文本和退出码。 */
data class ExecResult(val text: String, val code: Int)
