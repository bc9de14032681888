package com.ixdadex.app.download

import android.content.Context
import java.io.File

/**
 * The package installer's part, done on this machine: a device unpacks the youtubedl-android AARs' native
 * libraries (libpython.zip.so, libffmpeg.zip.so, libffmpeg.so...) into nativeLibraryDir. Here the zip
 * libraries come from where the build unpacked the AARs (target/aar/main/<artifact>/jni/<abi>/), and the
 * machine's own ffmpeg (Debian package ffmpeg) stands in for the Android libffmpeg.so, which can't run here:
 * a script that notes its arguments in ffmpeg-args.log beside it and runs /usr/bin/ffmpeg.
 */
object HostEngines {
    fun install(context: Context): File {
        val info = context.applicationInfo
        val lib = File(info.nativeLibraryDir ?: File(context.dataDir, "lib").path).apply { mkdirs() }
        val abi = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64-v8a" else "x86_64"
        File("target/aar/main").listFiles()!!.map { File(it, "jni/$abi") }.filter { it.isDirectory }
            .flatMap { it.listFiles()!!.toList() }.filter { it.name.endsWith(".zip.so") }
            .forEach { it.copyTo(File(lib, it.name), overwrite = true) }
        File(lib, "libffmpeg.so").apply {
            writeText("#!/bin/sh\necho \"\$@\" >> \"\$(dirname \"\$0\")/ffmpeg-args.log\"\nunset LD_LIBRARY_PATH\nexec /usr/bin/ffmpeg \"\$@\"\n")
            setExecutable(true)
        }
        info.nativeLibraryDir = lib.path
        return lib
    }

    fun ffmpegArgs(context: Context): List<String> =
        File(context.applicationInfo.nativeLibraryDir, "ffmpeg-args.log").takeIf { it.exists() }?.readLines().orEmpty()
}
