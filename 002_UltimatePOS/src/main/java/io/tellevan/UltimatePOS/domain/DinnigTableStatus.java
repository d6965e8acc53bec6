/*
 * Dining table states: free, occupied, reserved, deleted or sent.
 */
package io.tellevan.UltimatePOS.domain;

public enum DinnigTableStatus {
    
    FREE, 
    OCCUPIED, 
    RESERVED,
    DELETED,
    SENDED;
    
}
