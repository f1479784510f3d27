/*
 * Bundles one decoded BadgeHub event with its account and device references, account identifier,
 * default language and log prefix, matching the arguments Domain2BadgeHub and processBadgeHubUser
 * take.
 */
package z9.drivers.badgehub

import z9.drivers.badgehub.om.BadgeHubUser
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef

@NoObfuscate(reason = NoObfuscateReason.UNSPECIFIED) data class QueueableBadgeHubTask(
    val evtAccountRef: EvtAccountRef?, val evtDevRef: EvtDevRef, val badgeHubUser: BadgeHubUser,
    val accountIdentifier: String, val defaultLanguage: String, val logPrefix: String
)
