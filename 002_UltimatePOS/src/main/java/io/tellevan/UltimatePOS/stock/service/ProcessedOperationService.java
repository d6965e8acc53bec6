package io.tellevan.UltimatePOS.stock.service;

import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.stock.domain.ProcessedOperation;

/**
 * Plain CRUD keyed by String. It adds no queries of its own.
 */
public interface ProcessedOperationService extends CrudService<ProcessedOperation, String> {}
