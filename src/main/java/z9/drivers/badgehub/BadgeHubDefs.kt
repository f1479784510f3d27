package z9.drivers.badgehub

import java.security.MessageDigest

object BadgeHubDefs {
    /** When true, secrets and their hashes are logged in clear. Never on in a release. */
    const val DEBUG_BADGEHUB_ACCOUNT_SECRET_HASHING = false

    /** When true, the configured and received global secrets are logged in clear. */
    const val DEBUG_BADGEHUB_GLOBAL_SECRET = false

    /**
     * The controller holds this one-way digest of the account secret as its externalId, so a
     * webhook's secret finds its controller without the secret itself being looked up.
     */
    fun hashAccountSecretToExternalId(secret: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(secret.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
