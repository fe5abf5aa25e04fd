A workflow rule refused the shared ticket ${ticket.original_id!} "${ticket.subject!}"<#if ticket.id??> (${agreement.getTicketUrl(ticket.id)})</#if> of the agreement "${agreement.name}"<#if issue??>, issue ${issue.idReadable}</#if>.

Error: ${(exception.message)!}
