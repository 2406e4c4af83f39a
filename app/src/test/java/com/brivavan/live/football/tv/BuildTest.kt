package com.brivavan.live.football.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test
    fun resourcesFromAaptLoad() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("Live Football TV", app.getString(R.string.app_name))
        assertEquals(app.packageName, "com.brivavan.live.football.tv")
    }
}
