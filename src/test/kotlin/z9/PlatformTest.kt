/*
 * Checks that asking for a BadgeHub controller from the template is refused with a
 * SecurityException that names BADGEHUB, and that no device is created when it is refused.
 */
package z9

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.platform.ControllerTemplateExample

class PlatformTest {
    @Test
    fun badgeHubTemplateIsRefusedByTheLicenceBeforeAnyDeviceIsMade() {
        // The daemon has its own database and is closed when use ends.
        TestDaemon().use { daemon ->
            daemon.addController("existing-secret")
            val refusal = assertThrows(SecurityException::class.java) {
                ControllerTemplateExample.createController(daemon.globals, "BadgeHub", "client-secret")
            }
            assertTrue(refusal.message!!.contains("BADGEHUB"))
            // Only the controller added above exists, so the refused call left no device behind.
            assertEquals(1L, daemon.tx { session ->
                session.createQuery("SELECT count(d) FROM Dev d", Long::class.javaObjectType).singleResult
            })
        }
    }
}
