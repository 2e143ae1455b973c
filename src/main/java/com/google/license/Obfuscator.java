package com.google.license;

/**
 * An interface that allows obfuscation and unobfuscation of server responses
 * stored in preferences. You are encouraged to provide your own implementation
 * here; perhaps based in part on something incorporating the Android device ID.
 */
public interface Obfuscator {
	/**
	 * Obfuscates the given data.
	 * 
	 * @param original
	 *            the data received from the server.
	 * @param key
	 *            the key used to obfuscate
	 * @return an obfuscated version of the data
	 */
	public String obfuscate(String original, String key);

	/**
	 * Reverses the obfuscation done by the obfuscate method
	 * 
	 * @param obfuscated
	 *            the obfuscated data
	 * @param key
	 *            the key used to obfuscate
	 * @return the original obfuscated data
	 */
	public String unobfuscate(String obfuscated, String key)
			throws ValidationException;
}
