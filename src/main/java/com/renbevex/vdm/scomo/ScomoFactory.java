package com.renbevex.vdm.scomo;

/**
 * Makes the components that are added to the inventory.
 */
public class ScomoFactory {

	public ScomoFactory() {
	}

	public ScomoComponent createComponent() {
		// Each call returns a new, empty component. PLInventoryProxy fills it with create.
		return new ScomoComponent();
	}

}
