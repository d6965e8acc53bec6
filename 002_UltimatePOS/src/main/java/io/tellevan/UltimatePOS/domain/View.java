/*
 * Two plain enum constants, VENTA and PRODUCTO, with no fields or methods.
 */
package io.tellevan.UltimatePOS.domain;

public enum View {
	VENTA, PRODUCTO;
}
