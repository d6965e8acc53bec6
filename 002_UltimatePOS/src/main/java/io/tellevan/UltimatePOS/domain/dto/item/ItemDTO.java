/*
 * Declares no fields or methods, so its instances carry no data.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

public class ItemDTO {
}
