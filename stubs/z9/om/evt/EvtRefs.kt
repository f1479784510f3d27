// Stands in for the host server's event references: they carry an entity's unid across threads,
// not the entity itself.
package z9.om.evt

import z9.om.Account
import z9.om.dev.Dev

class EvtAccountRef(account: Account) {
    val unid: Long? = account.unid
}

class EvtDevRef(dev: Dev) {
    val unid: Long? = dev.unid
}
