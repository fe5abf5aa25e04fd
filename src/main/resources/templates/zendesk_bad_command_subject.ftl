Agreement ${agreement.name}: the command failed on ticket ${ticket.original_id!}
