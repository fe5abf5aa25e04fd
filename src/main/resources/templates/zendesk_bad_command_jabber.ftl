Agreement ${agreement.name}: command "<#if commands??>${commands}<#else>${agreement.command!}</#if>" failed on ticket ${ticket.original_id!}
