/*
 * Finds the stored fields of Persistent classes by reflection and reads their values through
 * get-prefixed getters. It also encrypts and decrypts string values with one shared AES key. Field
 * lists include superclass fields only while each class on the way carries @Inherited, and they
 * skip static and @NonPersistent fields. The static key must be set with setEncryptionKey before
 * encrypt or decrypt is called, and all callers of this class share it.
 */
package org.dalmevex.lib.persistence;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dalmevex.lib.persistence.db.DBPersistent;
import org.dalmevex.lib.utils.Base64;

/**
 * This class return the fields of a Java bean to persist (classes that
 * implements Persistent interface) using reflection, with the convention
 * that the getter begins with 'get' and setter with 'set'.
 */
public class PersistenceManager {

	/**
	 * Static, so shared by every thread. It stays null until setEncryptionKey is called, and while
	 * it is null, encrypt and decrypt throw IllegalStateException.
	 */
	private static byte[] encryptionKey = null;

	/**
	 * Fixed IV, used only to decrypt values written in the "(#...#)" form.
	 */
	private static final byte[] AES_IV;

	private static final int AES_IV_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	static {
		AES_IV = new byte[] { 12, 121, 123, -67, 62, 20, 21, -43, 91, 83, 100, 114, 17, 46, -13, -85 };
	}

	/**
	 * Capitalises the first letter using English rules, e.g. ("get", "userName") gives
	 * getUserName. An empty name throws StringIndexOutOfBoundsException.
	 */
	protected static String _method(String prefix, String name) {
		return prefix + name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
	}

	protected static String _getter(String name) {
		return _method("get", name);
	}

	protected static String _setter(String name) {
		return _method("set", name);
	}

	/**
	 * Return an array of persistent fields of the specified class
	 */
	public static Field[] getPersistentFields(Class<? extends Persistent> objCls) {
		// Uses the same filter as the object overload and keeps the order from getFields, with
		// subclass fields before parent fields.
		java.util.List<Field> res = new ArrayList<Field>();

		for (Field field : getFields(objCls)) {
			if (!field.isAnnotationPresent(NonPersistent.class) && !Modifier.isStatic(field.getModifiers())) {
				res.add(field);
			}
		}

		return res.toArray(new Field[res.size()]);
	}

	/**
	 * Returns the map of fields of the given object using reflection on the
	 * getter methods. The keys of the map are the persistent fields and the
	 * values are the output of the called getter of each field.
	 */
	public static Map<PersistentField, Object> getPersistentFields(Persistent obj) {
		Map<PersistentField, Object> fields = new HashMap<PersistentField, Object>();

		for (Field field : getFields(obj.getClass())) {
			if (field.isAnnotationPresent(NonPersistent.class) || Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// Each key pairs the Java field name with the stored name from @Name, or repeats the
			// field name when @Name is absent. getMethod finds only public getters.
			String getter = _getter(field.getName());

			try {

				final PersistentField fld = new PersistentField(field.getName(), field.isAnnotationPresent(Name.class) ? field.getAnnotation(Name.class).value() : field.getName());
				fields.put(fld, obj.getClass().getMethod(getter).invoke(obj));

			} catch (IllegalArgumentException e) {
				throw new PersistenceManagerException("Unknown field " + field.getName() + " in class " + obj.getClass().getCanonicalName());
			} catch (IllegalAccessException e) {
				throw new PersistenceManagerException("Unable to access field " + field.getName() + " in class " + obj.getClass().getCanonicalName());
			} catch (SecurityException e) {
				throw new PersistenceManagerException("SecurityException on getter " + getter + " in class " + obj.getClass().getCanonicalName());
			} catch (InvocationTargetException e) {
				throw new PersistenceManagerException("InvocationTargetException on getter " + getter + " in class " + obj.getClass().getCanonicalName());
			} catch (NoSuchMethodException e) {
				throw new PersistenceManagerException("Getter " + getter + " not specified in class " + obj.getClass().getCanonicalName());
			}
		}

		return fields;
	}

	protected static java.util.List<Field> getFields(Class<? extends Persistent> objCls) {
		java.util.List<Field> res = new LinkedList<Field>();

		getFields(objCls, res);

		return res;
	}

	protected static void getFields(Class<? extends Persistent> objCls, java.util.List<Field> list) {
		for (Field field : objCls.getDeclaredFields()) {
			list.add(field);
		}

		if (objCls.isAnnotationPresent(Inherited.class) && Persistent.class.isAssignableFrom(objCls.getSuperclass())) {
			getFields((Class<? extends Persistent>) objCls.getSuperclass(), list);
		}
	}

	protected static Field getField(Class<? extends Persistent> objCls, String name) {
		Field res = null;

		for (Field field : objCls.getDeclaredFields()) {
			if (field.getName().equals(name)) {
				return field;
			}
		}

		if (objCls.isAnnotationPresent(Inherited.class) && DBPersistent.class.isAssignableFrom(objCls.getSuperclass())) {
			/*
			 * Go up in inheritance chain
			 */
			res = getField((Class<? extends Persistent>) objCls.getSuperclass(), name);
		}

		return res;
	}

	/**
	 * Set a specific encrypting key. Persistent fields which are tagged with @Encrypted annotations
	 * will be serialized for storing in encrypted mode using the given key.
	 */
	public static void setEncryptionKey(byte[] encryptionKey) {
		PersistenceManager.encryptionKey = encryptionKey;
	}

	/**
	 * The result is "(##" + Base64 of a new random 16-byte IV followed by the AES/CBC/PKCS5
	 * ciphertext of the UTF-8 text + "#)". For "abc", 3 bytes pad to 16, so 32 bytes are encoded.
	 * A key length AES rejects makes init throw, which becomes a RuntimeException.
	 */
	protected static String encrypt(String value) {
		if(encryptionKey == null) {
			throw new IllegalStateException("Encryption key is not set");
		}
		final SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[AES_IV_LENGTH];
			RANDOM.nextBytes(iv);
			AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, paramSpec);
			byte[] encrypted = cipher.doFinal(value.getBytes(Charset.forName("UTF-8")));
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			return "(##" + Base64.byteArrayToBase64(data) + "#)";
		} catch(GeneralSecurityException gsex) {
			throw new RuntimeException("Unable to encrypt persistence data", gsex);
		}
	}
	
	protected static String decrypt(String value) {
		if(encryptionKey == null) {
			throw new IllegalStateException("Encryption key is not set");
		}
		
		// The "(##" form is checked first, since such values also match the "(#" test below. The
		// IV is read back from the first 16 decoded bytes.
		if(value.startsWith("(##") && value.endsWith("#)") && value.length() >= 5) {
			final SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
			try {
				byte[] data = Base64.base64ToByteArray(value.substring(3, value.length() - 2));
				if (data.length < AES_IV_LENGTH) {
					throw new RuntimeException("Unable to decrypt persistence data");
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(Arrays.copyOfRange(data, 0, AES_IV_LENGTH));
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);
				return new String(cipher.doFinal(Arrays.copyOfRange(data, AES_IV_LENGTH, data.length)), Charset.forName("UTF-8"));
			} catch(GeneralSecurityException gsex) {
				throw new RuntimeException("Unable to decrypt persistence data", gsex);
			}
		}
		// The whole decoded payload is used as ciphertext with the fixed AES_IV.
		if(value.startsWith("(#") && value.endsWith("#)")) {
			final SecretKeySpec skeySpec = new SecretKeySpec(encryptionKey, "AES");
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				AlgorithmParameterSpec paramSpec = new IvParameterSpec(AES_IV);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, paramSpec);
				return new String(cipher.doFinal(Base64.base64ToByteArray(value.substring(2, value.length() - 2))), Charset.forName("UTF-8"));
			} catch(GeneralSecurityException gsex) {
				throw new RuntimeException("Unable to decrypt persistence data", gsex);
			}
		}
		// Text without either marker is returned unchanged, but the key must still be set to reach
		// this point.
		return value;
	}

}
