The command of the agreement "${agreement.name}" failed on the shared ticket ${ticket.original_id!} "${ticket.subject!}"<#if ticket.id??> (${agreement.getTicketUrl(ticket.id)})</#if><#if issue??>, issue ${issue.idReadable}</#if>.

Commands: <#if commands??>${commands}<#else>${agreement.command!}</#if>
