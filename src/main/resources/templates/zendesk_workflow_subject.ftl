Agreement ${agreement.name}: a workflow rule refused ticket ${ticket.original_id!}
