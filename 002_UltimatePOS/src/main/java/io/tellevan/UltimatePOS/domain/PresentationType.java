/*
 * Presentation kinds, stored by name, so renaming a constant breaks rows.
 */
package io.tellevan.UltimatePOS.domain;

public enum PresentationType {
	
	KIT,
	COMBO,
	RECIPE,
	PRESENTATION,
	SERVICE,
	SELECTOR,
	MODIFIER,
	UPSELL,
	SUPPLY,
	ELABORATED_SUPPLY,
	PACKAGE
}
