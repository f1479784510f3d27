// Stands in for the host server's object-model helpers.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** Unwraps a Hibernate proxy before casting, since the proxy class is not the subclass. */
    @JvmStatic
    fun <T> proxySafeCast(obj: Any, cls: Class<T>): T = cls.cast(Hibernate.unproxy(obj))
}
