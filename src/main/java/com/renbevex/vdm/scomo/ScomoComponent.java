/*
 * Holds the identity, version, description, environment type and active state of one deployment
 * component. create assigns all six fields together without logging, while each setter logs the
 * change under the vDMC tag before assigning it.
 */
package com.renbevex.vdm.scomo;

import com.renbevex.vdm.log.VdmLog;

/*
 * Deployment Component
 */
public class ScomoComponent {

	/**
	 * Overwrites every field with the given values as they are, nulls included, and writes no log
	 * entry.
	 */
	public void create(String id, String name, String version, String description, String envType, boolean isActive) {
		_id = id;
		_name = name;
		_version = version;
		_description = description;
		_envType = envType;
		_isActive = isActive;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public String getEnvType() {
		return _envType;
	}
	
	public String getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getVersion() {
		return _version;
	}

	public void setDescription(String description) {
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " description set to " + description);
		_description = description;
	}

	public void setEnvType(String envType) {
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " env type set to " + envType);
		_envType = envType;
	}

	public void setId(String id) {
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " id set to " + id);
		_id = id;
	}

	public void setName(String name) {
		// The log line reads _name before it is reassigned, so it shows the old name, or "null"
		// before any name is set, followed by the new one.
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " name set to " + name);
		_name = name;
	}

	public void setVersion(String version) {
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " version set to " + version);
		_version = version;
	}

	public boolean isActive() {
		return _isActive;
	}

	public void setActive(boolean isActive) {
		VdmLog.v(VDMC_LOG_TAG, "DC " + _name + " state set to " + (isActive ? "active" : "inactive"));
		_isActive = isActive;
	}

	private String _id;
	private String _name;
	private String _version;
	private String _description;
	private String _envType;
	/**
	 * Stays false until create or setActive assigns it.
	 */
	private boolean _isActive;
	
	private static final String VDMC_LOG_TAG = "vDMC";
}
