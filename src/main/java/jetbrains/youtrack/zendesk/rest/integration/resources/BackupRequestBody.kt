/*
 * Name-binding marker that ties the body-capturing request filter to the resources annotated with
 * it.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import javax.ws.rs.NameBinding

@NameBinding
@Retention(AnnotationRetention.RUNTIME)
annotation class BackupRequestBody
