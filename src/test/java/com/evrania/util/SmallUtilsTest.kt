package com.evrania.util

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.io.File
import java.util.Date

/** DateUtil, Md5Hasher and FileUtils. */
@RunWith(RobolectricTestRunner::class)
class SmallUtilsTest {
    val app = RuntimeEnvironment.getApplication()

    @Test fun md5() = assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Hasher.md5("abc"))

    @Test fun dates() {
        assertEquals("14:07", DateUtil.extractTime("2024-03-05 14:07"))
        assertEquals("", DateUtil.extractTime(null))
        assertEquals(30 * 86_400_000L, DateUtil.addDays(Date(0), 30).time)
        val f = "yyyy-MM-dd HH:mm:ss"
        assertTrue(DateUtil.isSameDay(DateUtil.formatNow(f)))
        assertFalse(DateUtil.isSameDay(DateUtil.formatDate(DateUtil.addDays(Date(), -2), f)))
        assertFalse(DateUtil.isSameDay("x"))
    }

    @Test fun files() {
        assertEquals(app.cacheDir.path, FileUtils.getCacheDirPath(app))
        val d = File(app.cacheDir, "x/y")
        FileUtils.createDir(d.path)
        assertTrue(d.isDirectory)
        val s = File(d, "values/strings.xml")
        repeat(2) {
            FileUtils.unzipAsset(app, "bundle.zip", d.path)
            assertEquals(File("src/main/res/values/strings.xml").readText(), s.readText())
            assertTrue(File(d, "xml/file_paths.xml").isFile)
            s.appendText("junk")
        }
        FileUtils.unzipAsset(app, "files.zip", "$d/f")
        assertTrue(File(d, "f/xml/file_paths.xml").isFile)
        val t = File(d, "t").apply { writeText("x".repeat(9000)) }
        val b = File(d, "b").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        FileUtils.copyFile(b.path, t.path)
        assertArrayEquals(b.readBytes(), t.readBytes())
    }
}
