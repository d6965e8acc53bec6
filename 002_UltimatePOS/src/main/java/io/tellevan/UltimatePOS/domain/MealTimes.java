/*
 * Three meal stages whose toString returns the label instead of the constant name.
 */
package io.tellevan.UltimatePOS.domain;

public enum MealTimes {
    
    FIRST_TIME("1er TIEMPO"),
    SECOND_TIME("2do TIEMPO"),
    THIRD_TIME("3er TIEMPO");
    
    private String label;

    MealTimes(String label) {
        this.label = label;
    }    
    
    @Override
    public String toString() {
        return label;
    }
}
