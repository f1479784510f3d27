// Stands in for the host server's object model: the entities the integration reads and writes,
// mapped for Hibernate.
package z9.om

import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.Id
import jakarta.persistence.Lob
import jakarta.persistence.MappedSuperclass

@MappedSuperclass
abstract class DbObject {
    @Id
    @GeneratedValue
    var unid: Long? = null
}

@Entity
class Account : DbObject()

@Entity
class Node : DbObject()

enum class ImageFormat { JPEG, PNG, GIF, BMP, TIFF }

@Embeddable
class Image {
    @Enumerated(EnumType.STRING)
    var imageFormat: ImageFormat? = null
    var width: Int? = null
    var height: Int? = null
    @Lob
    var bytes: ByteArray? = null
    var bytesLen: Int? = null
    var md5sum: String? = null
}
