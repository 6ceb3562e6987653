package com.renbevex.vdm;

/**
 * Key-value store on the platform used by the native layer; getters return null when a key is
 * absent.
 */
public interface PLRegistry {

    /**
     * The function stores a string value in the platform's registry.
     *
     * @param key The key under which the value should be stored.
     * @param value The value.
     *
     * @throws VdmException
     */
    void setStringValue(String key, String value) throws VdmException;

    /**
     * The function retrieves a string value from the platform's registry.
     *
     * @param key The key with which the value is associated.
     *
     * @return The value associated with the key as a string or
     * null on absence.
     */
    String getStringValue(String key);

    /**
     * The function stores an integer value in the platform's registry.
     *
     * @param key The key under which the value should be stored.
     * @param value The value.
     * @throws VdmException
     */
    void setIntValue(String key, int value) throws VdmException;

    /**
     * The function retrieves an integer value from the platform's registry.
     *
     * @param key The key with which the value is associated.
     * @return The value associated with the key as an Integer or
     * null on absence.
     */
    Integer getIntValue(String key);

    /**
     * The function deletes keys by a given prefix.
     *
     * @param keyPrefix The prefix.
     * @throws VdmException
     */
    void deleteKeysByPrefix(String keyPrefix) throws VdmException;
}
