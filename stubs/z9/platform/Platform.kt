// Stands in for the host server's platform registry: which factory makes each device template.
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

/** The host loads each platform's holder by class name and asks it for its info. */
interface DevPlatformInfoHolder {
    fun getInstance(): DevPlatformInfo
}

class DevPlatformInfo(
    val devPlatform: DevPlatform,
    private val factoryClasses: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>
) {
    fun getFactoryClass(type: DevCreationTemplateType): Class<out DevCreationTemplateDataFactory>? = factoryClasses[type]
}

class DevPlatformInfoBuilder(private val devPlatform: DevPlatform) {
    private val factoryClasses = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factoryClass: Class<out DevCreationTemplateDataFactory>): DevPlatformInfoBuilder {
        factoryClasses[type] = factoryClass
        return this
    }

    fun build(): DevPlatformInfo = DevPlatformInfo(devPlatform, factoryClasses.toMap())
}
