// Stand-in for the device's file calls: under Robolectric, libcore.io.Linux's chmod, symlink
// and link do nothing, so an extracted image would have no exec bits and no links. This shadow
// does those three for real with java.nio; robolectric.properties names it.
package com.fendanor.ai.stubs

import android.system.ErrnoException
import android.system.OsConstants
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class LinuxFiles : ShadowLinux() {

    @Implementation
    fun chmod(path: String, mode: Int) = files("chmod") {
        val all = PosixFilePermission.values()
        // Only the nine rwx bits are applied, and setuid, setgid and sticky bits are dropped,
        // unlike the real chmod.
        Files.setPosixFilePermissions(Paths.get(path), all.filter { mode and (1 shl (all.size - 1 - it.ordinal)) != 0 }.toSet())
    }

    @Implementation
    fun symlink(oldPath: String, newPath: String) = files("symlink") {
        Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath))
    }

    @Implementation
    fun link(oldPath: String, newPath: String) = files("link") {
        Files.createLink(Paths.get(newPath), Paths.get(oldPath))
    }

    private fun files(call: String, action: () -> Any) {
        try {
            action()
        } catch (e: NoSuchFileException) {
            throw ErrnoException(call, OsConstants.ENOENT)
        } catch (e: FileAlreadyExistsException) {
            throw ErrnoException(call, OsConstants.EEXIST)
        } catch (e: java.io.IOException) {
            throw ErrnoException(call, OsConstants.EIO)
        }
    }
}
