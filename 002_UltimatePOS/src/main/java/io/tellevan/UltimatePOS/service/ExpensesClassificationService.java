/*
 * Declares expense classification catalog operations by combining the message-save, enterprise
 * paging and catalog CRUD contracts, plus listing classifications for an enterprise.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.ExpensesClassification;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;

public interface ExpensesClassificationService extends MessageSupportService<ExpensesClassification, String>, PageableEnterpriseService<ExpensesClassification, String>, CRUDCatalogService<ExpensesClassification, String>{
    public List<ExpensesClassification> findAll(Enterprise enterprise);
}
