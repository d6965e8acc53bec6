/*
 * Two destinations for an item; toString gives each one's Spanish label.
 */
package io.tellevan.UltimatePOS.util;

public enum ItemDestiny {
    STOCK("Almacen"),WASTE("Merma");

    private String label;

    ItemDestiny(String label){
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
