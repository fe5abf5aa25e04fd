/*
 * Spring configuration that registers the pairing of the BackupRequestBody annotation with its
 * filter.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import jetbrains.mps.webr.rpc.rest.runtime.AnnotationFilterConfig
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ZendeskResourcesConfig {

	/**
	 * The bean name is namespaced with "zendesk." so it stays apart from beans in other modules.
	 */
	@Bean(name = ["zendesk.BackupRequestBody"])
	open fun storeRequestBody() = AnnotationFilterConfig(
		BackupRequestBody::class.java,
		BackupRequestBodyRequestFilter::class.java
	)
}
