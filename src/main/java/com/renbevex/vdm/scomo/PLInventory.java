package com.renbevex.vdm.scomo;

/**
 * The application's inventory of the components installed on the device.
 */
public interface PLInventory {

	/**
	 * The component arrives already filled in, because PLInventoryProxy calls
	 * ScomoComponent.create before adding it.
	 */
	void addComponent(ScomoComponent component);

	/**
	 * Removal is by name, not by component id.
	 */
	void deleteComponent(String name);

}
