/*
 * Declares a service contract with no methods.
 */
package io.tellevan.UltimatePOS.service;

public interface StampingService {

}
