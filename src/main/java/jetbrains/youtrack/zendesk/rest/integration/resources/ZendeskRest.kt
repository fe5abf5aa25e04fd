/*
 * Media type strings with an explicit UTF-8 charset, for example "application/json;charset=UTF-8".
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.core.MediaType

const val XML = MediaType.APPLICATION_XML + ";charset=UTF-8"
const val JSON = MediaType.APPLICATION_JSON + ";charset=UTF-8"
