/*
 * Pairs an Item with a Provider in two private fields that have no accessors.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

import io.tellevan.UltimatePOS.domain.Item;
import io.tellevan.UltimatePOS.domain.Provider;

public class ItemContainerDTO {

    private Item item;

    private Provider provider;
}
