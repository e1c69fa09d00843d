/*
 * Packs files into a flat zip archive and extracts zip data into a target directory, either from a
 * stream or from a file on disk. Both unzip variants pass each entry's resolved path through
 * checkInsideDir before writing. An entry that would land outside the target directory aborts
 * extraction with an IOException. unzipFile wraps the stream variant and turns any exception into
 * a logged false, and zipByFolder passes a directory's direct children to zip.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Makes sure the archive file and its parent directories exist before zip opens it for writing.
 * The path must have a parent component: a bare name such as "out.zip" gives a null parentFile and
 * fails at the non-null assertion.
 */
private fun createFile(zipFilePath: String): File {
    //create file
    val file = File(zipFilePath)
    val parent = file.parentFile!!
    if (!parent.exists()) {
        parent.mkdirs()
    }
    if (!file.exists()) {
        file.createNewFile()
    }
    return file
}

/**
 * Compares canonical paths, so ".." segments are resolved first. The separator is appended so that
 * a sibling sharing the prefix is rejected: with destDir /d/out, entry "../outx/a" resolves to
 * /d/outx/a, which starts with "/d/out" but not "/d/out/", so it throws. The target directory
 * itself passes.
 */
private fun checkInsideDir(destDir: File, file: File, entryName: String) {
    val destPath = destDir.canonicalPath
    val filePath = file.canonicalPath
    val prefix = if (destPath.endsWith(File.separator)) destPath else destPath + File.separator
    if (filePath != destPath && !filePath.startsWith(prefix)) {
        throw IOException("Entry is outside of the target dir: $entryName")
    }
}

private fun extractFile(inputStream: InputStream, destinationPath: String) {
    val bos = BufferedOutputStream(FileOutputStream(destinationPath))
    val bytesIn = ByteArray(4096)
    while (true) {
        val read = inputStream.read(bytesIn)
        if (read == -1) {
            break
        }
        bos.write(bytesIn, 0, read)
    }
    bos.close()
}

fun unzip(inputStream: InputStream, destDirectory: String) {
    val destDir = File(destDirectory)
    if (!destDir.exists()) {
        destDir.mkdirs()
    }
    ZipInputStream(inputStream).use { zipIn ->
        var entry = zipIn.nextEntry
        // iterates over entries in the zip file
        while (entry != null) {
            // Directory entries are skipped here, and their folders are created later from each
            // file's parent path.
            if (entry.isDirectory) {
                entry = zipIn.nextEntry
                continue
            }

            val newFile = File(destDirectory, entry.name)
            checkInsideDir(destDir, newFile, entry.name)
            val parent = newFile.parentFile
            if (parent == null || !parent.exists() && !parent.mkdirs()) {
                throw IOException("Couldn't create dir $parent")
            }
            // copyTo stops at the end of the current entry, because ZipInputStream reports end of
            // stream at each entry boundary.
            FileOutputStream(newFile).use { output ->
                zipIn.copyTo(output)
            }
            entry = zipIn.nextEntry
        }
        // close the current entry
        zipIn.closeEntry()
    }

}

/**
 * Any exception, including the outside-of-target check, is logged and returned as false. Files
 * already written before the failure stay on disk.
 */
fun unzipFile(inputStream: InputStream, destDirectory: String): Boolean {
    return try {
        unzip(inputStream, destDirectory)
        true
    } catch (e: Exception) {
        log("unzipFileStream", "exception:$e")
        false
    }
}

/**
 * Each entry is named by the file's name alone, so folder structure is not kept. An empty list
 * returns before the archive file is created, and files that no longer exist are skipped.
 */
fun zip(files: List<File>, zipFilePath: String) {
    if (files.isEmpty()) {
        return
    }

    //create file
    val zipFile = createFile(zipFilePath)
    val buffer = ByteArray(4096)
    var fis: FileInputStream? = null
    var zos: ZipOutputStream? = null
    try {
        zos = ZipOutputStream(FileOutputStream(zipFile))
        for (fileToZip in files) {
            if (!fileToZip.exists()) {
                continue
            }
            val zipEntry = ZipEntry(fileToZip.name)
            zos.putNextEntry(zipEntry)
            fis = FileInputStream(fileToZip)
            while (true) {
                val len = fis.read(buffer)
                if (len <= 0) {
                    break
                }
                zos.write(buffer, 0, len)
            }
            zos.closeEntry()
            fis.close()
        }
    } finally {
        fis?.close()
        zos?.close()
    }

}

/**
 * Zips only the direct children of fileDir. A missing path or a non-directory does nothing.
 */
fun zipByFolder(fileDir: String, zipFilePath: String) {
    val dirFile = File(fileDir)
    if (dirFile.exists() && dirFile.isDirectory) {
        val files = dirFile.listFiles()
        zip(files.toList(), zipFilePath)
    }

}

@Throws(IOException::class)
fun unzip(zipFilePath: File, destDirectory: File) {
    if (!destDirectory.exists()) {
        destDirectory.mkdirs()
    }
    // Unlike the stream variant, directory entries are checked too and are created with mkdir,
    // which makes one level only. File entries create any missing parents first.
    ZipFile(zipFilePath).use { zip ->
        zip.entries().asSequence().forEach { entry ->
            zip.getInputStream(entry).use { inputStream ->
                val filePath = destDirectory.absolutePath + File.separator + entry.name
                checkInsideDir(destDirectory, File(filePath), entry.name)
                if (!entry.isDirectory) {
                    val file = File(filePath)
                    val parent = file.parentFile
                    if (parent == null || !parent.exists() && !parent.mkdirs()) {
                        throw IOException("Couldn't create dir $parent")
                    }
                    // if the entry is a file, extract it
                    extractFile(inputStream, filePath)
                } else {
                    // if the entry is a directory, make the directory
                    val dir = File(filePath)
                    dir.mkdir()
                }
            }
        }
    }
}
