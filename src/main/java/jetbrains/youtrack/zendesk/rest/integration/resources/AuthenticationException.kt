/*
 * A RuntimeException that can be built with or without a message.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

class AuthenticationException : RuntimeException {

  constructor() : super()

  constructor(msg: String) : super(msg)
}
