/*
 * Checks WindowUiHelper: setImmersiveMode and setFullScreen must leave the decor view's
 * systemUiVisibility at exactly f, and setFullScreen must add FLAG_FULLSCREEN. setDialogNavHidden
 * must put HIDE_NAVIGATION in the window attributes, and isImmersiveFlag must accept f but reject
 * altered values.
 */
package com.garvalin.manager

import android.app.Activity
import android.app.Dialog
import android.view.View.*
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

/** WindowUiHelper. */
@RunWith(RobolectricTestRunner::class)
class WindowUiHelperTest {
    val f = 0x1706
    val a = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test fun immersive() {
        WindowUiHelper.setImmersiveMode(a)
        assertEquals(f, a.window.decorView.systemUiVisibility)
        assertTrue(WindowUiHelper.isImmersiveFlag(f))
        assertFalse(WindowUiHelper.isImmersiveFlag(f xor SYSTEM_UI_FLAG_HIDE_NAVIGATION))
        // Kotlin's infix xor and or share one precedence and run left to right, so the sticky bit
        // is toggled first and then IMMERSIVE is set.
        assertFalse(WindowUiHelper.isImmersiveFlag(f xor SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_IMMERSIVE))
    }

    @Test fun dialog() {
        val w = Dialog(a).apply { WindowUiHelper.setFullScreen(this) }.window!!
        assertTrue(w.attributes.flags and FLAG_FULLSCREEN != 0)
        assertEquals(f, w.decorView.systemUiVisibility)
        val n = Dialog(a).apply { WindowUiHelper.setDialogNavHidden(this) }.window!!
        assertEquals(SYSTEM_UI_FLAG_HIDE_NAVIGATION, n.attributes.systemUiVisibility)
    }
}
