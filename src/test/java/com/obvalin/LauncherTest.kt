package com.obvalin

import com.obvalin.host.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherTest : AppTest() {
    @Test
    fun signInWithPasswordOpensHomeWithTheAgent() {
        val home = signIn()
        assertEquals("Ann Rider", fleetInfo(home).name)
        assertTrue(screenText(home).contains("Ann Rider"))
    }
}
