package com.renbevex.vdm.scomo;

/**
 * Keeps the inventory and factory that all DCs share, and fills the inventory with components.
 */
class PLInventoryProxy {

	/**
	 * A null inventory (DCs restored by VdmScomo) keeps the inventory and factory already set.
	 */
	public static synchronized PLInventoryProxy getInstance(PLInventory inventory, ScomoFactory factory) {
		if (_instance == null) {
			_instance = new PLInventoryProxy();
			// The first call keeps its factory even when its inventory is null. That leaves
			// _inventory null until a later call supplies one.
			_instance._factory = factory;
		}
		if (inventory != null) {
			_instance.setInventory(inventory);
			// A non-null inventory also replaces the factory, even when that factory is null.
			_instance.setFactory(factory);
		}
		return _instance;
	}

	public void setInventory(PLInventory inventory) {
		_inventory = inventory;
	}

	public void setFactory(ScomoFactory factory) {
		_factory = factory;
	}

	public void addComponent(String id, String name, String version, String description, String envType,
			boolean isActive) {
		// This needs both a factory and an inventory to have been set. Otherwise
		// NullPointerException is thrown.
		ScomoComponent component = _factory.createComponent();
		component.create(id, name, version, description, envType, isActive);
		_inventory.addComponent(component);
	}

	public void deleteComponent(String name) {
		_inventory.deleteComponent(name);
	}

	private PLInventory _inventory = null;
	private ScomoFactory _factory = null;
	private static PLInventoryProxy _instance = null;
}
