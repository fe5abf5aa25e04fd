/*
 * Handles the agreement endpoints under /networkedhelpdesk/agreements. POST creates a stored
 * agreement from a submitted NHDAgreement, PUT changes some fields of an existing one, and GET
 * returns one. PUT and GET turn the path segment into a stored agreement through the
 * "agreementByUuid" transformer, then call checkSharingToken before doing anything else. POST does
 * no token check. Bad input ends in UnprocessableEntityException, and a failed token check ends in
 * ForbiddenException.
 */
package jetbrains.youtrack.zendesk.rest.integration.resources

import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.Response

import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.zendesk.persistent.XdAgreement
import jetbrains.youtrack.zendesk.persistent.XdAgreementStatus
import jetbrains.youtrack.zendesk.rest.integration.NHDAgreement
import jetbrains.youtrack.zendesk.rest.integration.TICKET_SHARING_TOKEN_HEADER
import jetbrains.youtrack.zendesk.rest.integration.acceptsSharingToken

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

@Path("/networkedhelpdesk/agreements")
@Produces(XML, JSON)
@Component
@Transactional
@BackupRequestBody
@AuthIgnored
class AgreementsSubResource : Resource {

  companion object : KLogging()

  @POST
  @AuthIgnored
  @Path("/{agreementUuid}")
  @Consumes(XML, JSON)
  fun postAgreementUuid(@PathParam("agreementUuid") agreementUuid: String, agreement: NHDAgreement?): Response {

    /**
     * The body uuid must equal the path uuid, and every required string must be non-empty; for
     * example, path "a1" with body uuid "a2" is rejected.
     */
    if (agreement == null ||
            agreementUuid != agreement.uuid ||
            agreement.name.isNullOrEmpty() ||
            agreement.access_key.isNullOrEmpty() ||
            agreement.receiver_url.isNullOrEmpty() ||
            agreement.sender_url.isNullOrEmpty() ||
            agreement.status.isNullOrEmpty()) {
      logger.warn { "can't create agreement with incorrect parameters" }
      throw UnprocessableEntityException()
    }

    /**
     * A uuid that already exists is rejected rather than overwritten.
     */
    val existingAgreement = XdAgreement.filter { (it.uuid eq agreementUuid) }.firstOrNull()
    if (existingAgreement != null) {
      logger.warn { "agreement with id '$agreementUuid' already exists" }
      throw UnprocessableEntityException()
    }

    /**
     * The submitted status is upper-cased before lookup, so "x" matches only a status named "X";
     * an unknown name rejects the request.
     */
    val status = XdAgreementStatus.filter { (it.name eq agreement.status?.toUpperCase()) }.firstOrNull()
    if (status == null) {
      throw UnprocessableEntityException()
    }
    /**
     * The non-null assertions rely on the emptiness check at the top of this method.
     */
    XdAgreement.new {
      this.uuid = agreementUuid
      this.accessKey = agreement.access_key
      this.name = agreement.name!!
      this.receiverUrl = agreement.receiver_url!!
      this.senderUrl = agreement.sender_url!!
      this.status = status
      // The three optional flags are stored as false when the body omits them.
      this.syncTags = agreement.sync_tags ?: false
      this.syncCustomFields = agreement.sync_custom_fields ?: false
      this.allowsPublicComments = agreement.allows_public_comments ?: false
    }
    /**
     * Answers 201 with a Location header that points at the new agreement's own path, built from
     * "networkedhelpdesk", "agreements" and the uuid.
     */
    return Response.status(Response.Status.CREATED)
            .header("Location", UrlUtil.getRestPathUri("networkedhelpdesk").addPathElementsEncoded("agreements").addPathElements(agreementUuid).addQueryParameters())
            .build()
  }

  @Consumes(JSON)
  @PUT
  @AuthIgnored
  @Path("/{agreement}")
  fun putAgreement(@Transformer("agreementByUuid") @PathParam("agreement") agreement: XdAgreement, newAgreement: NHDAgreement,
                   @Context headers: HttpHeaders): Response {
    // The token is checked before any field is compared, so a caller without the token learns
    // nothing from mismatch errors.
    checkSharingToken(agreement, headers)
    if (agreement.uuid != newAgreement.uuid) {
      logger.warn { "agreement uuids mismatch: received '${newAgreement.uuid}', restored '${agreement.uuid}'" }
      throw UnprocessableEntityException()
    }
    // The sender and receiver URLs cannot be changed: if one is sent it must equal the stored
    // value, and null leaves it as it is.
    if (newAgreement.sender_url != null) {
      if (newAgreement.sender_url != agreement.senderUrl) {
        logger.warn { "agreement sender_url mismatch: received '${newAgreement.sender_url}', restored '${agreement.senderUrl}'" }
        throw UnprocessableEntityException()
      }
    }
    if (newAgreement.receiver_url != null) {
      if (newAgreement.receiver_url != agreement.receiverUrl) {
        logger.warn { "agreement receiver_url mismatch: received '${newAgreement.receiver_url}', restored '${agreement.receiverUrl}'" }
        throw UnprocessableEntityException()
      }
    }
    // The status is resolved the same way as in POST and is applied before access_key and name.
    if (newAgreement.status != null) {
      logger.info { "updating agreement status to '${newAgreement.status}'" }
      val status = XdAgreementStatus.filter { (it.name eq newAgreement.status?.toUpperCase()) }.firstOrNull()
      if (status == null) {
        throw UnprocessableEntityException()
      }
      agreement.status = status
    }
    // Fields that are absent (null) keep their stored values, so PUT acts as a partial update.
    if (newAgreement.access_key != null) {
      agreement.accessKey = newAgreement.access_key
    }
    if (newAgreement.name != null) {
      agreement.name = newAgreement.name!!
    }
    return Response.ok().build()
  }

  @GET
  @Path("/{agreement}")
  @Produces(JSON)
  fun getAgreement(@Transformer("agreementByUuid") @PathParam("agreement") agreement: XdAgreement,
                   @Context headers: HttpHeaders): NHDAgreement {
    checkSharingToken(agreement, headers)
    // Builds the response object from the stored agreement entity.
    return NHDAgreement(agreement)
  }

  // Only the holder of the agreement's "<uuid>:<access key>" token may read or change it.
  private fun checkSharingToken(agreement: XdAgreement, headers: HttpHeaders) {
    // Only the first value of the sharing-token header is checked; if the header is missing, null
    // is passed.
    if (!agreement.acceptsSharingToken(headers.requestHeaders.getFirst(TICKET_SHARING_TOKEN_HEADER))) {
      logger.warn { "ticket sharing token of agreement '${agreement.uuid}' is missing or wrong" }
      throw ForbiddenException()
    }
  }
}
