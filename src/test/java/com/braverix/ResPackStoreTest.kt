package com.braverix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResPackStoreTest {
    @Test
    fun packOneFolderDownCanBeChosen() {
        val ctx = RuntimeEnvironment.getApplication()
        // 导入的包内容在内层文件夹里：respacks/outer/inner/…
        val inner = File(ResPackStore.root(ctx.filesDir), "outer/inner").apply { mkdirs() }
        File(inner, "info.yml").writeText("name: 内层包\n")
        (ResPack.NOTE_FILES + "hit_fx.png" + "click.ogg").forEach { File(inner, it).writeText("x") }
        val pack = ResPackStore.ordered(ctx, ctx.filesDir).mapNotNull { it.second }.single()
        ResPackStore.setActive(ctx, pack)
        val act = ResPackStore.active(ctx)
        assertEquals(inner, act?.dir)
        assertNotNull(act!!.sfx("click"))
    }
}
