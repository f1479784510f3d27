// Stands in for the host server's logging helpers.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Hibernate
import z9.om.DbObject
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef

object UnobfuscatedLoggerFactory {
    /** The name is given as text so that it survives renaming of the class. */
    @JvmStatic
    fun getLogger(cls: Class<*>, packageName: String, className: String): Logger =
        LogManager.getLogger("$packageName.$className")
}

object Logging {
    /** Short text naming an entity or ref by class and unid, e.g. "CredHolder:12". */
    @JvmStatic
    fun toRefString(x: Any?): String = when (x) {
        null -> "null"
        is DbObject -> "${Hibernate.getClass(x).simpleName}:${x.unid}"
        is EvtAccountRef -> "Account:${x.unid}"
        is EvtDevRef -> "Dev:${x.unid}"
        else -> x.toString()
    }

    @JvmStatic
    fun logPrefix(x: Any?): String = "[${toRefString(x)}] "
}
