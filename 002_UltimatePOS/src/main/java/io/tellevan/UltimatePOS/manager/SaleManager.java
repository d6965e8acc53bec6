package io.tellevan.UltimatePOS.manager;

import io.tellevan.UltimatePOS.domain.Sale;

/**
 * Creates a new sale.
 */
public interface SaleManager {

	Sale createSale();

}
