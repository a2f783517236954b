/*
 * Installs and runs an Ubuntu root filesystem under proot inside the app's private files
 * directory. install() prepares the proot runtime, downloads the gzip tarball from the mirror list
 * with resume support, and unpacks it with a hand-written tar reader into rootDir. It then writes
 * DNS and APT source files and the two marker files that isReady() and repairExecBitsIfNeeded()
 * check. exec() requires the ready marker, repeats runtime preparation under a lock, and launches
 * proot with /usr/bin/env and bash -c, returning merged output and the exit code. runMacro() and
 * setAptMirror() handle "aria" commands without bash by rewriting APT source files in place.
 */
package com.fendanor.ai

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本地 Ubuntu 容器（proot）。
 *
 *  - 下载 ubuntu-base 26.04 arm64 根文件系统，纯 Java 解 gzip+tar。
 *  - proot 运行时优先取 APK 的 native 库目录（带 .so 后缀的可执行文件），找不到时回退旧版 filesDir。
 *  - exec 用 proot 以容器根运行 /usr/bin/env 和 /bin/bash 执行命令。
 */
class UbuntuContainer(private val ctx: Context) {

    /**
     * Container root passed to proot as -r; every tar entry, marker file and APT source path is
     * resolved relative to it.
     */
    val rootDir: File = File(ctx.filesDir, "ubuntu")
    // 旧版运行时目录（回退用）
    private val legacyBinDir = File(ctx.filesDir, "proot-bin")
    /**
     * Host directory bound as the container's /tmp and also exported as PROOT_TMP_DIR;
     * prepareRuntime creates it.
     */
    private val tmpDir = File(ctx.filesDir, "proot-tmp")

    // 运行时二进制优先取 APK 的 native 库目录；取不到或不是目录时为 null
    private val nativeDir: File? = runCatching {
        // Any exception while reading the library directory yields null, which makes runtimeFile
        // use only legacyBinDir.
        File(ctx.applicationInfo.nativeLibraryDir)
    }.getOrNull()?.takeIf { it.isDirectory }
    /**
     * Maps the names this class uses to the file names they carry in the native library directory;
     * legacyBinDir keeps the unmapped names, e.g. "proot" is looked up as libproot.so natively but
     * as proot in the legacy directory.
     */
    private val nativeNames = mapOf(
        "proot" to "libproot.so",
        "loader" to "libprootloader.so",
        "libtalloc.so.2" to "libtalloc.so",
        "libandroid-shmem.so" to "libshmem.so",
    )

    /** 运行时文件的磁盘路径：优先 native 目录（带 so 名），回退旧版 filesDir（裸名）。 */
    private fun runtimeFile(name: String): File? {
        // A name absent from the map is searched under its own name in both places.
        val mappedName = nativeNames[name] ?: name
        val nativeFile = nativeDir?.let { File(it, mappedName) }
        // A zero-length file counts as missing, so an empty native entry falls through to the
        // legacy copy.
        if (nativeFile != null && nativeFile.exists() && nativeFile.length() > 0) return nativeFile
        val legacy = File(legacyBinDir, name)
        // Null means neither location has a usable copy; install and exec treat a null proot as
        // fatal, while a null loader is tolerated.
        return if (legacy.exists() && legacy.length() > 0) legacy else null
    }
    /**
     * Download target; its current length is the resume offset for downloadFrom, and extract
     * deletes it after unpacking.
     */
    private val tarFile = File(ctx.filesDir, "ubuntu-base.tar.gz")
    /** 解包完成的标记文件 */
    private val readyMark = File(rootDir, ".aria-ready")

    /**
     * ubuntu-base 根文件系统的下载地址：先试清华 TUNA，再回退 Ubuntu 官方 cdimage。
     */
    private val mirrors = System.getProperty("aria.mirrors")?.split(",") ?: listOf(
        "https://mirrors.tuna.tsinghua.edu.cn/ubuntu-cdimage/ubuntu-base/releases/26.04/release/ubuntu-base-26.04-base-arm64.tar.gz",
        "https://cdimage.ubuntu.com/ubuntu-base/releases/26.04/release/ubuntu-base-26.04-base-arm64.tar.gz",
    )

    /**
     * Requires both the marker written at the end of install and an unpacked bin/bash, so an
     * install that stopped before the marker reports not ready and exec refuses to run.
     */
    fun isReady(): Boolean =
        readyMark.exists() && File(rootDir, "bin/bash").exists()

    /**
     * 对文件头是 ELF magic 但没有可执行位的文件补 +x。
     * /usr/bin/env 可执行后写个标记，此后直接返回。
     */
    private fun repairExecBitsIfNeeded() {
        // The marker skips the full tree walk on later exec calls; install writes it directly
        // because extraction already applied the tar modes.
        val marker = File(rootDir, ".aria-exec-ok")
        if (marker.exists()) return
        rootDir.walkTopDown().forEach { f ->
            if (!f.isFile || f.canExecute()) return@forEach
            // Only the first four bytes are compared with the ELF magic; unreadable files and
            // files shorter than four bytes count as non-ELF, so scripts are left unchanged.
            val isElf = runCatching {
                f.inputStream().use { ins ->
                    val b = ByteArray(4)
                    ins.read(b) == 4 &&
                        b[0] == 0x7f.toByte() && b[1] == 'E'.code.toByte() &&
                        b[2] == 'L'.code.toByte() && b[3] == 'F'.code.toByte()
                }
            }.getOrDefault(false)
            // 493 decimal is octal 0755; chmod failures are ignored and the walk continues.
            if (isElf) runCatching { Os.chmod(f.absolutePath, 493) } // 0755
        }
        // /usr/bin/env 一定要可执行，否则任何 exec 都跑不起来
        if (File(rootDir, "usr/bin/env").canExecute()) runCatching { marker.writeText("1") }
    }

    /** 已安装文件总大小（MB） */
    fun installedSizeMb(): Int {
        // A missing root reports 0; otherwise file lengths are summed over the whole tree, which
        // walks every file on each call.
        if (!rootDir.exists()) return 0
        var sum = 0L
        rootDir.walkTopDown().forEach { if (it.isFile) sum += it.length() }
        // Integer division truncates, e.g. 2,000,000 bytes gives 1953 KiB and then 1 MB.
        return (sum / 1024 / 1024).toInt()
    }

    /**
     * 优先用 APK native 库目录里的运行时（给 proot、loader 补执行位），
     * 找不到再从 assets 解出一份旧版运行时到 legacyBinDir。
     */
    private fun prepareRuntime() {
        // If the native or legacy proot exists, only proot and the loader get execute bits;
        // otherwise four assets are copied into legacyBinDir.
        if (runtimeFile("proot") != null) {
            listOf("proot", "loader").forEach { name ->
                val f = runtimeFile(name) ?: return@forEach
                runCatching { Os.chmod(f.absolutePath, 493) } // 0755
            }
        } else {
            if (!legacyBinDir.exists()) legacyBinDir.mkdirs()
            listOf("proot", "libtalloc.so.2", "libandroid-shmem.so", "loader").forEach { name ->
                val asset = "proot/$name"
                val dst = File(legacyBinDir, name)
                // An existing non-empty copy is kept, so each asset is copied once; a missing
                // asset makes open throw, and the exception propagates out of install or exec.
                if (!dst.exists() || dst.length() == 0L) {
                    ctx.assets.open(asset).use { ins ->
                        dst.outputStream().use { out ->
                            ins.copyTo(out, bufferSize = 64 * 1024)
                        }
                    }
                }
                // 448 decimal is octal 0700, owner-only access; it is applied again to copies made
                // earlier.
                runCatching { Os.chmod(dst.absolutePath, 448) } // 0700
            }
        }
        // Both directories are created here so the /tmp bind in exec and the writes in extract
        // have a target.
        if (!tmpDir.exists()) tmpDir.mkdirs()
        rootDir.mkdirs()
    }

    /**
     * 下载 + 解压整个镜像。进度回调：phase 0..100，text 描述当前步骤。
     * 失败抛异常。
     */
    suspend fun install(onProgress: (Int, String) -> Unit) = withContext(Dispatchers.IO) {
        // The runtime is checked before any network use, so a device without proot fails without
        // downloading.
        prepareRuntime()
        if (runtimeFile("proot") == null) {
            throw IllegalStateException("当前设备缺少容器运行时（仅支持 64 位 ARM 设备）")
        }
        // 安装过程中的错误先通过回调报告，再抛出
        try {
            // Progress is split: the download maps 0..100 onto 0..70 and extraction onto 70..100,
            // e.g. 50% extracted reports 70 + 15 = 85.
            onProgress(0, "正在连接镜像…")
            download { p -> onProgress((p * 0.70).toInt(), "") }
            onProgress(70, "正在解压系统文件…")
            extract { p -> onProgress(70 + (p * 0.30).toInt(), "正在解压系统文件…") }
            postInstall()
            // The ready marker is written only after extraction and postInstall, so a failure
            // earlier leaves isReady false.
            readyMark.writeText(System.currentTimeMillis().toString())
            // 解压时已按 tar 里的权限 chmod，标记无需再修复可执行位
            File(rootDir, ".aria-exec-ok").writeText("1")
            onProgress(100, "")
        } catch (e: Exception) {
            // The failure is reported as progress 0 with the exception message or class name, then
            // rethrown to the caller.
            onProgress(0, "" + (e.message ?: e.javaClass.simpleName))
            throw e
        }
    }

    /** 按 mirrors 顺序下载，任一成功即返回；全失败时把最后一个错误抛出。 */
    private fun download(onProgress: (Int) -> Unit) {
        // Mirrors are tried in order and the first that completes returns; a failed mirror leaves
        // the partial file on disk, so the next mirror resumes from the same offset.
        var lastError: Exception? = null
        for (url in mirrors) {
            try { return downloadFrom(url, onProgress) }
            catch (e: Exception) { lastError = e }
        }
        // The fallback message applies only when no mirror was attempted.
        throw (lastError ?: IllegalStateException("所有镜像都不可用"))
    }

    /** 单个镜像下载：支持断点续传（Range）。 */
    private fun downloadFrom(urlStr: String, onProgress: (Int) -> Unit) {
        // Any existing file, complete or partial, becomes the resume offset.
        val resumeFrom = if (tarFile.exists()) tarFile.length() else 0L

        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds; redirects are followed.
            connectTimeout = 20_000; readTimeout = 30_000; instanceFollowRedirects = true
            if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
        }
        conn.connect()
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            // 已下完的文件（解压失败或中途被杀）续传会得到 416：删掉从头重下
            if (code == 416 && resumeFrom > 0 && tarFile.delete()) return downloadFrom(urlStr, onProgress)
            throw IllegalStateException("HTTP $code")
        }
        // A 200 reply to a Range request means the server sent the whole file, so appending is
        // false and writing starts over.
        val appending = resumeFrom > 0 && code == HttpURLConnection.HTTP_PARTIAL

        // On a 206 the Content-Length covers only the remaining bytes, so the offset is added
        // back, e.g. 40 MB on disk plus 10 MB remaining gives a total of 50 MB and progress starts
        // at 80%; an unknown length gives -1 and no progress callbacks.
        val total = conn.contentLengthLong.let { len ->
            if (len > 0) (if (appending) resumeFrom else 0L) + len else -1L
        }
        var downloaded = if (appending) resumeFrom else 0L
        var lastPct = -1

        val ins = conn.inputStream
        try { FileOutputStream(tarFile, appending).use { out ->
            if (!appending && tarFile.exists()) out.channel.truncate(0)
            val buf = ByteArray(64 * 1024)
            while (true) {
                // A read that returns 0 or -1 ends the loop.
                val n = ins.read(buf); if (n <= 0) break
                out.write(buf, 0, n)
                downloaded += n
                if (total > 0) {
                    val pct = (downloaded * 100 / total).toInt().coerceIn(0, 100)
                    // The callback fires only when the integer percentage changes; the percentage
                    // never falls, so it fires at most 101 times.
                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                }
            }
        } } finally {
            // The stream and connection are released even if writing fails, and the partial file
            // stays for a later resume.
            ins.close()
            conn.disconnect()
        }
    }

    /** 纯 Java 解 gzip + tar，支持 PAX/GNU 长路径扩展头。 */
    private fun extract(onProgress: (Int) -> Unit) {
        // 用压缩流的已读字节数近似进度
        val compressedSize = maxOf(tarFile.length().toDouble(), 1.0)
        rootDir.mkdirs()
        // 跟踪已读字节，给进度条用
        val counted = CountingInputStream(tarFile.inputStream().buffered(64 * 1024))
        // The gzip stream reads through the counting stream, so counted.count measures compressed
        // bytes consumed, in the same units as compressedSize.
        GZIPInputStream(counted, 64 * 1024).use { ins ->
            val hdr = ByteArray(512)
            // Holds a name from a PAX x/X or GNU L entry until the next real entry uses it.
            var pendingLongName: String? = null
            // Each iteration reads one 512-byte header; a short read at the end of the stream ends
            // the loop.
            while (readFully(ins, hdr, 512)) {
                // 全 0 块 = tar 结束
                if (hdr.all { it == 0.toByte() }) break
                // Fixed ustar header offsets: name 0, mode 100, size 124, typeflag 156, linkname
                // 157, prefix 345.
                var name = hdr.str(0, 100)
                // Size is octal text, e.g. "00000001750" gives 1000; an unparseable field becomes
                // 0, so no data is read or skipped for that entry.
                val size = hdr.str(124, 12).trim().toIntOrNull(8) ?: 0
                val typeflag = hdr[156].toInt().toChar()
                val linkname = hdr.str(157, 100)
                val prefix = hdr.str(345, 155)

                // PAX 扩展头：解析出真实路径，应用到下一个条目
                if (typeflag == 'X' || typeflag == 'x') {
                    val data = ByteArray(size); readFully(ins, data, size); skipPadding(ins, size)
                    // A PAX block without a path keyword keeps any name that is already pending.
                    pendingLongName = parsePaxPath(String(data, Charsets.UTF_8)) ?: pendingLongName
                    continue
                }
                // GNU 长文件名 L
                if (typeflag == 'L') {
                    val data = ByteArray(size); readFully(ins, data, size); skipPadding(ins, size)
                    // GNU long-name data ends with NUL bytes, which are stripped.
                    pendingLongName = String(data, Charsets.UTF_8).trimEnd('\u0000')
                    continue
                }
                // 'g' = 全局 PAX 扩展头，跳过即可
                if (typeflag == 'g') {
                    // Global headers carry no name for the next entry, so only their data and
                    // padding are consumed.
                    skipFileData(ins, size); continue
                }

                // A pending long name replaces both name and prefix; otherwise the ustar prefix
                // and name are joined with a slash.
                val finalName = pendingLongName ?: (if (prefix.isNotEmpty()) "$prefix/$name" else name)
                pendingLongName = null
                // Only one leading ./ is removed, so the archive's own "./" entry becomes empty
                // and is skipped below.
                val cleanName = finalName.removePrefix("./")
                // Entries with an empty name or any ".." in the name are skipped together with
                // their data blocks.
                if (cleanName.isEmpty() || cleanName.contains("..")) {
                    skipFileData(ins, size); continue
                }
                val target = File(rootDir, cleanName)
                // The mode falls back to 420 (octal 0644) when the field does not parse.
                val mode = hdr.str(100, 8).trim().toIntOrNull(8) ?: 420 // 0644

                when (typeflag) {
                    '5' -> {   // 目录
                        target.mkdirs()
                        runCatching { Os.chmod(target.absolutePath, mode) }
                        skipFileData(ins, 0)
                    }
                    '2' -> {   // 符号链接
                        target.parentFile?.mkdirs()
                        // An existing path is removed first because symlink creation fails on an
                        // existing target; if creation still fails, an empty regular file is left
                        // there.
                        runCatching { target.delete() }
                        runCatching { Os.symlink(linkname, target.absolutePath) }
                            .onFailure { runCatching { target.writeText("") } }
                        skipFileData(ins, 0)
                    }
                    '1' -> {   // 硬链接：先尝试硬链，失败再复制
                        // The link source is resolved inside rootDir like entry names, so it must
                        // have been extracted earlier in the archive; if linking fails the file is
                        // copied, and if the source is absent both steps fail silently.
                        val src = File(rootDir, linkname.removePrefix("./"))
                        target.parentFile?.mkdirs()
                        runCatching { target.delete() }
                        if (runCatching { Os.link(src.absolutePath, target.absolutePath) }.isFailure) {
                            runCatching { src.copyTo(target, overwrite = true) }
                        }
                        runCatching { Os.chmod(target.absolutePath, mode) }
                        skipFileData(ins, 0)   // 硬链没有数据块
                    }
                    else -> {   // 普通文件
                        // Every typeflag not handled above, including regular files, is written as
                        // a regular file containing size bytes.
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { out ->
                            copyN(ins, out, size)
                        }
                        runCatching { Os.chmod(target.absolutePath, mode) }
                        // Data is followed by padding to the next 512-byte boundary, which must be
                        // consumed before the next header.
                        skipPadding(ins, size)
                    }
                }
                // Progress is updated after each entry from the compressed bytes read so far.
                onProgress(((counted.count / compressedSize) * 100).toInt().coerceIn(0, 100))
            }
        }
        // 节省空间：解完删掉压缩包
        runCatching { tarFile.delete() }
        // Reports completion even if the last entry left the ratio below 100.
        onProgress(100)
    }

    /** 补全容器里常缺的文件：DNS、APT 源（用国内镜像）。 */
    private fun postInstall() {
        // Each step is wrapped so a DNS or APT failure never fails install; the existing
        // resolv.conf is overwritten.
        runCatching {
            // 写入 DNS 配置
            File(rootDir, "").mkdirs()
            File(rootDir, "etc/resolv.conf").writeText("nameserver 223.5.5.5\nnameserver 119.29.29.29\n")
        }
        // Install always points APT at MIRROR_HOST; setAptMirror can change it later.
        runCatching { rewriteAptSources(MIRROR_HOST) }
    }

    // ========================= APT 源 =========================

    private fun aptSourceFiles(): List<File> {
        // Collects sources.list plus .list and .sources files directly inside sources.list.d,
        // without recursing into subdirectories.
        val files = mutableListOf<File>()
        val main = File(rootDir, "etc/apt/sources.list")
        if (main.isFile) files += main
        val dir = File(rootDir, "etc/apt/sources.list.d")
        dir.listFiles()?.forEach { f ->
            if (f.isFile && (f.name.endsWith(".list") || f.name.endsWith(".sources"))) files += f
        }
        return files
    }

    /** 把一行里的 ubuntu 仓库地址换成 host 对应的地址。 */
    private fun swapUbuntuUrl(line: String, host: String): String {
        val re = Regex("""https?://[A-Za-z0-9.\-]+/ubuntu(-ports)?(/[^\s"'#]*)?""")
        return re.replace(line) { m ->
            val suffix = if (m.groupValues[1].isNotEmpty()) "ubuntu-ports" else "ubuntu"
            mirrorUrl(host, suffix, m.groupValues[2])
        }
    }

    /**
     * The "official" value selects ports.ubuntu.com for ubuntu-ports or archive.ubuntu.com
     * otherwise over http; any other host is used over https.
     */
    private fun mirrorUrl(host: String, suffix: String, path: String = ""): String =
        if (host == "official") {
            val base = if (suffix == "ubuntu-ports") "ports.ubuntu.com" else "archive.ubuntu.com"
            "http://$base/$suffix$path"
        } else "https://$host/$suffix$path"

    /**
     * Returns an empty string for "official", so messages then show no host name.
     */
    private fun displayHost(host: String): String =
        if (host == "official") "" else host

    /**
     * Returns the paths, relative to rootDir, of the files it changed or created.
     */
    private fun rewriteAptSources(host: String): List<String> {
        val files = aptSourceFiles()
        if (files.isEmpty()) {
            // A new sources.list is written only when no source files exist and os-release has a
            // VERSION_CODENAME; without a codename the empty list is returned.
            val codename = runCatching {
                File(rootDir, "etc/os-release").readLines()
                    .find { it.startsWith("VERSION_CODENAME=") }
                    ?.substringAfter('=')
            }.getOrNull()
            if (!codename.isNullOrBlank()) {
                val base = mirrorUrl(host, "ubuntu")
                val f = File(rootDir, "etc/apt/sources.list")
                f.parentFile?.mkdirs()
                f.writeText(
                    "deb $base $codename main restricted universe multiverse\n" +
                        "deb $base $codename-updates main restricted universe multiverse\n" +
                        "deb $base $codename-security main restricted universe multiverse\n"
                )
                // 新建的文件也计入修改列表
                return listOf("etc/apt/sources.list(新建)")
            }
        }
        val modified = mutableListOf<String>()
        for (f in files) {
            val orig = runCatching { f.readText() }.getOrNull() ?: continue
            val lines = orig.lines()
            val newText = lines.joinToString("\n") { swapUbuntuUrl(it, host) }
            // A file counts as modified only when the rewritten text differs, so files already
            // pointing at the host are left untouched.
            if (newText != orig) {
                runCatching {
                    f.writeText(newText)
                    // A failed write leaves the path out of the returned list.
                    modified += f.relativeTo(rootDir).path
                }
            }
        }
        return modified
    }

    // ========================= 一键命令 =========================

    /** 解析源文件，提取其中的仓库 URI（去重，最多 6 个），给用户看「现在用的哪个源」。 */
    private fun currentAptUris(): List<String> {
        // Handles both formats: deb822 "URIs:" lines take their first URI, and one-line
        // "deb"/"deb-src" entries take the second field.
        val lines = aptSourceFiles().flatMap { runCatching { it.readLines() }.getOrDefault(emptyList()) }
        val uris = mutableListOf<String>()
        for (l in lines) {
            val t = l.trim()
            val uri = when {
                t.startsWith("URIs:") -> t.removePrefix("URIs:").trim().split(Regex("\\s+")).firstOrNull()
                t.startsWith("deb ") || t.startsWith("deb-src ") -> t.split(Regex("\\s+")).getOrNull(1)
                else -> null
            }
            if (uri != null) uris += uri
        }
        // Tokens that are not URLs, such as bracketed options, are dropped; distinct keeps
        // first-seen order before the limit of six.
        return uris.filter { it.startsWith("http") }.distinct().take(6)
    }

    /** 当前 APT 源的主机名；取不到时返回空串。 */
    suspend fun currentAptHost(): String = withContext(Dispatchers.IO) {
        val uri = runCatching { currentAptUris().firstOrNull() }.getOrNull()
        uri?.substringAfter("://", "")?.substringBefore('/') ?: ""
    }

    /**
     * 一键切 APT 源。name: tsinghua / aliyun / ustc / official（或关键字模糊匹配）。
     * 改完后再 `apt update` 就会走新源。
     */
    suspend fun setAptMirror(name: String): ExecResult = withContext(Dispatchers.IO) {
        // Exit code 127 marks a container that is not installed, the same as exec.
        if (!isReady()) return@withContext ExecResult("容器还没安装好。", 127)
        val key = name.trim().lowercase()
        // An exact key wins; otherwise the first map key contained in the input is used, e.g.
        // "aliyun-mirror" matches aliyun, and map order decides when several keys appear.
        val host = MIRRORS[key] ?: MIRRORS.entries.firstOrNull { key.contains(it.key) }?.value
        if (host == null) return@withContext ExecResult(
            "不认识的镜像源「$name」。可选：tsinghua（清华）、aliyun（阿里）、ustc（中科大）、official（官方）",
            2,
        )
        // The URIs are read after rewriting, so the reply shows the new addresses.
        val changed = rewriteAptSources(host)
        val uris = currentAptUris()
        val head = if (changed.isEmpty())
            "源文件里的地址已经指向 ${displayHost(host)}，未做改动。"
        else
            "" + changed.joinToString("") + "，仓库地址切换到 ${displayHost(host)}" + ""
        val sb = StringBuilder(head).appendLine()
        if (uris.isNotEmpty()) {
            sb.appendLine("当前仓库地址：")
            uris.forEach { sb.appendLine("  $it") }
        }
        sb.append("执行 apt-get update 即可让新源生效。")
        // Returns exit code 0 whether or not any file changed.
        ExecResult(sb.toString().trim(), 0)
    }

    /**
     * 一键命令入口：处理以 "aria " 开头的命令，不进 bash。
     * 返回 null 表示不是 aria 命令。
     */
    suspend fun runMacro(cmd: String): ExecResult? {
        // The prefix requires whitespace after "aria", so "aria" alone returns null and is not
        // handled here.
        if (!ARIA_PREFIX.containsMatchIn(cmd.trim())) return null
        val parts = cmd.trim().split(Regex("\\s+"))
        // The subcommand is the second whitespace token, matched case-insensitively; "source"
        // without a name defaults to tsinghua, and "info" runs an ordinary shell command in the
        // container.
        return when (parts.getOrNull(1)?.lowercase()) {
            "source", "sources", "mirror" -> setAptMirror(parts.getOrNull(2) ?: "tsinghua")
            "info" -> exec("uname -m; grep PRETTY_NAME /etc/os-release; df -h / | tail -1; echo \"源：\"; grep -h URIs /etc/apt/sources.list.d/*.sources 2>/dev/null | head -5", "/root")
            else -> ExecResult(
                "未知的 aria 命令：${cmd.trim()}\n可用：aria source tsinghua | aria source official | aria info",
                2,
            )
        }
    }

    private companion object {
        /**
         * Host used by postInstall during install.
         */
        const val MIRROR_HOST = "mirrors.tuna.tsinghua.edu.cn"
        /**
         * Aliases for setAptMirror; several names map to the same host, and "official" is a marker
         * value handled by mirrorUrl.
         */
        val MIRRORS = mapOf(
            "tsinghua" to "mirrors.tuna.tsinghua.edu.cn", "tuna" to "mirrors.tuna.tsinghua.edu.cn",
            "qinghua" to "mirrors.tuna.tsinghua.edu.cn",
            "aliyun" to "mirrors.aliyun.com",
            "ustc" to "mirrors.ustc.edu.cn",
            "official" to "official", "ubuntu" to "official",
        )
        val ARIA_PREFIX = Regex("""^aria\s+""")
    }

    // ========================= 执行命令 =========================

    /**
     * 在容器里用 /bin/bash 执行 shell 命令。
     * - workDir: 容器内工作目录，默认 /root
     * - timeoutMs: 防跑飞超时
     */
    suspend fun exec(
        command: String,
        workDir: String = "/root",
        timeoutMs: Long = 60_000,
    ): ExecResult = withContext(Dispatchers.IO) {
        // Not installed returns 127; runtime and permission problems below return 126.
        if (!isReady()) return@withContext ExecResult("容器还没安装好。", 127)
        // 已装好但运行时/补丁缺失就顺手补一下
        synchronized(preparedLock) {
            // Runs under preparedLock so concurrent exec calls do not copy assets or walk the tree
            // at the same time; after the first run the existing files and the exec marker make
            // both calls return quickly.
            prepareRuntime()
            repairExecBitsIfNeeded()
        }
        // /usr/bin/env 不可执行时提示重装
        if (!File(rootDir, "usr/bin/env").canExecute()) {
            return@withContext ExecResult(
                "容器文件不完整：/usr/bin/env 不可用。\n请到「容器」页点「重新安装」。", 126,
            )
        }
        val prootBin = runtimeFile("proot")
            ?: return@withContext ExecResult("proot 运行时缺失，请卸载后重新安装 App。", 126)
        // The loader is optional; without it PROOT_LOADER is simply not set.
        val loaderBin = runtimeFile("loader")
        // proot 所在目录作为共享库目录
        val libDir = prootBin.parentFile?.absolutePath.orEmpty()

        // Checked after the chmod in prepareRuntime, so a failure here means the file still cannot
        // be executed.
        if (!prootBin.canExecute()) {
            return@withContext ExecResult(
                "运行时没有执行权限：${prootBin.absolutePath}\n" +
                "（该设备可能限制了 native 库目录执行，请把这段发给开发者）", 126,
            )
        }

        // 通过 /usr/bin/env 设定容器内的环境变量
        val argv = mutableListOf(
            prootBin.absolutePath,
            "--kill-on-exit",
            "--link2symlink",
            "-r", rootDir.absolutePath,
            "-b", "/dev",
            "-b", "/proc",
            "-b", "/sys",
            "-b", "${tmpDir.absolutePath}:/tmp",  // 容器内 /tmp
            "-w", workDir,
        )
        // env -i clears the inherited environment, so bash sees only these four variables; the
        // variables set on the ProcessBuilder below apply to proot itself.
        argv += listOf(
            "/usr/bin/env",
            "-i",
            "HOME=/root",
            "TERM=xterm-256color",
            "LANG=C.UTF-8",
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
            "/bin/bash", "-c", command,
        )

        // directory() sets the host working directory of proot; -w above sets the directory inside
        // the container.
        val pb = ProcessBuilder(argv).apply {
            directory(rootDir)
            // stderr is merged into stdout so one reader drains all output.
            redirectErrorStream(true)
            // 共享库路径 + loader 路径
            environment()["LD_LIBRARY_PATH"] = libDir
            if (loaderBin != null) environment()["PROOT_LOADER"] = loaderBin.absolutePath
            environment()["PROOT_TMP_DIR"] = tmpDir.absolutePath
            // 关闭 proot 的 seccomp
            environment()["PROOT_NO_SECCOMP"] = "1"
        }

        val proc = try {
            pb.start()
        } catch (e: Exception) {
            // Launch failures return 126 with the message, an extra hint for permission denials,
            // and the runtime path.
            return@withContext ExecResult(
                "启动容器失败：${e.message}${if (e is IOException && e.message?.contains("Permission denied") == true) "（系统拒绝执行运行时文件，通常是 32 位设备或系统策略限制）" else ""}${prootBin.absolutePath}",
                126,
            )
        }

        // coroutineScope returns only after the killer job finishes, which happens once it is
        // cancelled after waitFor.
        coroutineScope {
            val killer = launch {
                delay(timeoutMs)
                // After timeoutMs the process is killed if it is still running.
                if (proc.isAlive) proc.destroyForcibly()
            }
            val out = StringBuilder()
            runCatching {
                // Output is read to the end before waitFor, so the pipe stays drained while the
                // command runs.
                proc.inputStream.bufferedReader().use { r -> out.append(r.readText()) }
            }
            // -1 stands for a waitFor that threw.
            val code = runCatching { proc.waitFor() }.getOrDefault(-1)
            killer.cancel()
            // Only trailing whitespace is trimmed from the output.
            ExecResult(out.trimEnd().toString(), code)
        }
    }

    /**
     * Initialized with the instance, so its position after exec does not matter when exec runs.
     */
    private val preparedLock = Any()

    // ========================= tar/io 小工具 =========================

    /** 从字节数组里读 NUL 结尾的字符串（UTF-8） */
    private fun ByteArray.str(off: Int, len: Int): String {
        var end = off
        // The end is clamped to the array size, so a field running past the buffer is cut short.
        val max = minOf(off + len, size)
        while (end < max && this[end] != 0.toByte()) end++
        return String(this, off, end - off, Charsets.UTF_8)
    }

    /**
     * Returns false when the stream ends before len bytes; the header loop treats that as the end
     * of the archive.
     */
    private fun readFully(input: InputStream, buf: ByteArray, len: Int): Boolean {
        var read = 0
        while (read < len) {
            val n = input.read(buf, read, len - read)
            if (n <= 0) return false
            read += n
        }
        return true
    }

    /**
     * Stops early at end of stream, leaving a shorter file.
     */
    private fun copyN(input: InputStream, out: FileOutputStream, len: Int) {
        val buf = ByteArray(64 * 1024)
        var left = len
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size, left))
            if (n <= 0) break
            out.write(buf, 0, n)
            left -= n
        }
    }

    /**
     * Data is read and discarded rather than skipped, then padding is consumed; size 0 does
     * nothing.
     */
    private fun skipFileData(input: InputStream, size: Int) {
        if (size > 0) {
            val buf = ByteArray(64 * 1024)
            var left = size
            while (left > 0) {
                val n = input.read(buf, 0, minOf(buf.size, left))
                if (n <= 0) return
                left -= n
            }
            skipPadding(input, size)
        }
    }

    private fun skipPadding(input: InputStream, size: Int) {
        // Rounds up to the next 512-byte block, e.g. size 1000 leaves 488 bytes in the last block
        // and pads 24, while size 1024 pads 0.
        val pad = (512 - (size % 512)) % 512
        if (pad > 0) {
            val buf = ByteArray(pad)
            var read = 0
            while (read < pad) {
                val n = input.read(buf, read, pad - read)
                if (n <= 0) break
                read += n
            }
        }
    }

    /** 解析 PAX 扩展头里的 path 字段 */
    private fun parsePaxPath(data: String): String? {
        // 格式: <len> <key>=<value>\n ...
        for (kv in data.split('\n')) {
            // Lines without '=' or starting with '=' are ignored.
            val eq = kv.indexOf('=')
            if (eq > 0) {
                // Drops the leading length field, e.g. "30 path=usr/share/x" gives key "path" and
                // value "usr/share/x".
                val key = kv.substring(0, eq).substringAfter(' ')
                if (key == "path") return kv.substring(eq + 1)
            }
        }
        return null
    }

    /** 自带字节计数的输入流（用于估算解压进度） */
    private class CountingInputStream(private val inner: InputStream) : InputStream() {
        /**
         * Only the stream itself updates the count; readers see it as read-only.
         */
        var count = 0L; private set
        /**
         * The end-of-stream result -1 is not counted.
         */
        override fun read(): Int = inner.read().also { if (it >= 0) count++ }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            inner.read(b, off, len).also { if (it > 0) count += it }
        /**
         * Closing this stream also closes the wrapped file stream.
         */
        override fun close() = inner.close()
    }
}
