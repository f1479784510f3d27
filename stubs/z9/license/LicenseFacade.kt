// Stands in for the host server's licence check. It ALWAYS refuses: there is no key, setting or flag
// that passes it here.
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

object LicenseFacade {
    @JvmStatic
    fun verifyDevPlatform(devPlatform: DevPlatform, account: Account?) {
        throw SecurityException("License does not allow platform $devPlatform for account unid=${account?.unid}")
    }
}
