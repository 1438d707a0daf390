package io.ellarix.gradle.ext

import javax.inject.Inject
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory

/**
 * Interface to configure Ellarix SDK support
 */
open class EllarixExtension(
    @Inject private val objectFactory: ObjectFactory
): EllarixExtensionConfiguration() {

    /**
     * Enables Ellarix SDK processor
     */
    var enabled: Boolean = true

    /**
     * List of application variants
     */
    val variants: NamedDomainObjectContainer<EllarixExtensionConfiguration> = objectFactory.domainObjectContainer(
        EllarixExtensionConfiguration::class.java
    )

    /**
     * Configure variants
     */
    fun variants(action: NamedDomainObjectContainer<EllarixExtensionConfiguration>.() -> Unit) {
        // Runs the block with the container as receiver, so variants can be declared by name
        // inside it.
        action(variants)
    }
}
