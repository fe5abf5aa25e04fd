Agreement ${agreement.name}: ticket ${ticket.original_id!} refused by a workflow rule: ${(exception.message)!}
