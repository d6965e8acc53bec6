/*
 * Pairs an item, held as a String, with a Boolean saleability marker that stays null until
 * setIsSalable runs.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

public class ItemSalableDTO {

    private String item;

    private Boolean isSalable;


    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public Boolean getIsSalable() {
        return isSalable;
    }

    public void setIsSalable(Boolean isSalable) {
        this.isSalable = isSalable;
    }
}
