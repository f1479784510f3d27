// Stands in for the host server's obfuscation markers: plain annotations, no obfuscator reads them here.
package z9.obfuscation

@Retention(AnnotationRetention.RUNTIME)
annotation class Obfuscate

@Retention(AnnotationRetention.RUNTIME)
annotation class NoObfuscate(val reason: NoObfuscateReason)

enum class NoObfuscateReason { UNSPECIFIED, REFLECTION }
