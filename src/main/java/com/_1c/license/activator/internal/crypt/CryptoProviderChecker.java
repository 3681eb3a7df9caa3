/*
 * Checks that the platform's crypto provider can build a cipher and initialise it for encryption
 * with a built-in key, using the algorithm names supplied by an ICryptEncoder. cryptoTest picks
 * either an RSA public key or a secret key with IV based on the key algorithm name, then
 * initialises the cipher, and rejects an unknown name. Each library call goes through a private
 * helper that lazily links a ConstantCallSite through bootstrap. bootstrap deciphers the target's
 * class, method and descriptor from an encoded string. Each helper caches the linked site, or the
 * linkage failure, in its own slot of the shared Linkage array.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;
import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoProviderChecker {

	/**
	 * Both names are read once at construction. cryptoTest uses cipherAlgorithm for the cipher,
	 * and uses keyAlgorithm both to choose the key branch and to build the KeyFactory or
	 * SecretKeySpec.
	 */
	private final String cipherAlgorithm;
	private final String keyAlgorithm;

	public CryptoProviderChecker(ICryptEncoder encoder) {
		cipherAlgorithm = encoder.getAlgorithmCipher();
		keyAlgorithm = encoder.getAlgorithmKeySpec();
	}

	public void cryptoTest() throws NoSuchAlgorithmException, NoSuchPaddingException, IllegalArgumentException,
			KeyAesException, KeyRsaException {

		// Guava's base16 expects upper-case hex and throws IllegalArgumentException on malformed
		// input, which cryptoTest declares.
		BaseEncoding base16 = BaseEncoding.base16();

		Cipher cipher = createCipher(cipherAlgorithm);

		// switch over the key algorithm name: hash code first, then an equality check
		int keyIndex = -1;
		switch (keyHash(keyAlgorithm)) {
		case 64687:
			if (matchesFirst(keyAlgorithm, KeyAesException$Base64Codec.X(""))) {
				keyIndex = 1;
			}
			break;
		case 81440:
			if (matchesSecond(keyAlgorithm, KeyAesException$Base64Codec.X(""))) {
				keyIndex = 0;
			}
			break;
		default:
			break;
		}

		// keyIndex stays -1 when the hash matches neither case or the equality check fails, so a
		// matching hash alone never selects a branch and the default case throws.
		switch (keyIndex) {
		case 0:
			// Modulus and exponent are parsed as radix-16 text; malformed text raises
			// NumberFormatException, a subtype of IllegalArgumentException, before any key is
			// built.
			BigInteger bigMod = new BigInteger(KeyAesException$Base64Codec.X(""), 16);
			BigInteger bigExp = new BigInteger(KeyAesException$Base64Codec.X(""), 16);
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(bigMod, bigExp);
			KeyFactory keyFactory = createKeyFactory(keyAlgorithm);
			try {
				// InvalidKeyException from init and InvalidKeySpecException from key generation
				// both become KeyRsaException with the localized message, keeping the original as
				// cause.
				initCipher(cipher, Cipher.ENCRYPT_MODE, generatePublic(keyFactory, publicKeySpec));
			} catch (InvalidKeyException | InvalidKeySpecException e) {
				throw new KeyRsaException(IMessagesList.INSTANCE.invalid_key(), e);
			}
			break;

		case 1:
			// Key and IV bytes come from hex, and SecretKeySpec is tagged with keyAlgorithm, so
			// the key type matches the branch just chosen.
			byte[] keyBytes = base16.decode(KeyAesException$Base64Codec.X(""));
			byte[] ivBytes = base16.decode(KeyAesException$Base64Codec.X(""));
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, keyAlgorithm);
			try {
				// A key or IV that the cipher refuses surfaces as InvalidKeyException or
				// InvalidAlgorithmParameterException and is rethrown as KeyAesException.
				initCipherIv(cipher, Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivBytes));
			} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
				throw new KeyAesException(IMessagesList.INSTANCE.invalid_key(), e);
			}
			break;

		default:
			throw new IllegalArgumentException(KeyAesException$Base64Codec.X(""));
		}
	}

	/**
	 * Cell 0 holds the linked site, and the first caller links it. A LinkageError during linking
	 * is cached, so later calls fail the same way instead of relinking. invokeExact needs exactly
	 * the (Object)Cipher shape from cipherType, which is why the argument is typed Object and the
	 * result is cast to Cipher.
	 */
	private static Cipher createCipher(Object arg0) throws NoSuchAlgorithmException, NoSuchPaddingException {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// Linkage.pass rethrows whatever the target throws unchanged, so checked exceptions
			// such as NoSuchAlgorithmException reach cryptoTest as declared.
			return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * The bootstrap handle itself is cached in cell 1. failure turns a
	 * ReflectiveOperationException from findStatic into the matching LinkageError, which is cached
	 * like any other linkage failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(CryptoProviderChecker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Each type helper must agree with its invokeExact call: site compares the linked target's
	 * type to it, and a mismatch throws WrongMethodTypeException.
	 */
	private static MethodType cipherType() {
		return MethodType.methodType(Cipher.class, Object.class);
	}

	/**
	 * Follows the same lazy pattern as createCipher, using cell 2; the int it returns drives the
	 * first switch in cryptoTest.
	 */
	private static int keyHash(Object arg0) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyHashType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType keyHashType() {
		return MethodType.methodType(int.class, Object.class);
	}

	/**
	 * matchesFirst and matchesSecond share matchesType but use separate cells 3 and 4, so each
	 * links its own site.
	 */
	private static boolean matchesFirst(Object arg0, Object arg1) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType matchesType() {
		return MethodType.methodType(boolean.class, Object.class, Object.class);
	}

	private static boolean matchesSecond(Object arg0, Object arg1) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchesType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static KeyFactory createKeyFactory(Object arg0) throws NoSuchAlgorithmException {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyFactoryType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (KeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(arg0);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType keyFactoryType() {
		return MethodType.methodType(KeyFactory.class, Object.class);
	}

	/**
	 * Cells 6 and 8 link void targets; the receiver is passed as Object and the mode as int to
	 * match initCipherType and initCipherIvType.
	 */
	private static void initCipher(Object arg0, int arg1, Object arg2) throws InvalidKeyException {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initCipherType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType initCipherType() {
		return MethodType.methodType(void.class, Object.class, int.class, Object.class);
	}

	private static PublicKey generatePublic(Object arg0, Object arg1) throws InvalidKeySpecException {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", generatePublicType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (PublicKey) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType generatePublicType() {
		return MethodType.methodType(PublicKey.class, Object.class, Object.class);
	}

	private static void initCipherIv(Object arg0, int arg1, Object arg2, Object arg3)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initCipherIvType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType initCipherIvType() {
		return MethodType.methodType(void.class, Object.class, int.class, Object.class, Object.class);
	}

	/**
	 * Resolves a call site: the encoded target descriptor is deciphered with a key taken from the site name.
	 */
	private static Object bootstrap(Object lookup, Object name, Object type, Object encoded) {
		MethodHandle handle;
		try {
			int state0 = 0;
			int state1 = 0;
			int state2 = 0;
			int state3 = 0;
			int[] key = new int[4];
			char[] keyChars;
			// A String name fails the char[] cast with ClassCastException, so the fallback copies
			// its chars; a char[] name is used directly.
			try {
				keyChars = (char[]) name;
			} catch (Exception e) {
				keyChars = ((String) name).toCharArray();
			}
			// The name needs at least eight chars, and each pair is packed into one int with the
			// odd-index char in the high half. For example, chars 0x0041 and 0x0042 give key[0] =
			// 0x00420041. A shorter name throws ArrayIndexOutOfBoundsException, which ends up as
			// BootstrapMethodError.
			key[0] = keyChars[1] << 16 | keyChars[0];
			key[1] = keyChars[3] << 16 | keyChars[2];
			key[2] = keyChars[5] << 16 | keyChars[4];
			key[3] = keyChars[7] << 16 | keyChars[6];
			char[] data;
			// A char[] argument is deciphered in place and so is altered for the caller; a String
			// is first copied by toCharArray.
			try {
				data = (char[]) encoded;
			} catch (Exception e) {
				data = ((String) encoded).toCharArray();
			}
			int length = data.length;
			// The four states carry over between blocks, so each group of eight chars gets fresh
			// keystream from 48 more mixing rounds. Each position XORs its char with one state:
			// even positions take the upper 16 bits, and odd positions take the lower 16 bits
			// through the char cast.
			for (int l = 0; l < length; l++) {
				if (l % 8 == 0) {
					for (int j = 0; j <= 47; j++) {
						state1 += state0 + (state0 << 6 ^ state0 >> 8) + (key[j % 4] + j);
						state0 += state1 + (state1 << 6 ^ state1 >> 8) + (key[j % 4] + j);
						state3 += state2 + (state2 << 6 ^ state2 >> 8) + (key[j % 4] + j);
						state2 += state3 + (state3 << 6 ^ state3 >> 8) + (key[j % 4] + j);
					}
				}
				switch (l % 8) {
				case 0:
					data[l] = (char) (state0 >> 16 ^ data[l]);
					break;
				case 1:
					data[l] = (char) (state1 ^ data[l]);
					break;
				case 2:
					data[l] = (char) (state2 >> 16 ^ data[l]);
					break;
				case 3:
					data[l] = (char) (state3 ^ data[l]);
					break;
				case 4:
					data[l] = (char) (state0 >> 16 ^ data[l]);
					break;
				case 5:
					data[l] = (char) (state1 ^ data[l]);
					break;
				case 6:
					data[l] = (char) (state2 >> 16 ^ data[l]);
					break;
				case 7:
					data[l] = (char) (state3 ^ data[l]);
					break;
				default:
					break;
				}
			}
			// layout: kind, class name length, class name, method name length, method name, descriptor
			Class<?> clas = Class.forName(new String(data, 2, data[1]));
			// With a class name of length 5, the name fills indices 2 to 6 and its method-name
			// length sits at 7. The method name then starts at 8, and the descriptor runs from its
			// end to the end of the array.
			int methodStart = data[1] + 3;
			int methodLength = data[data[1] + 2];
			int descriptorStart = methodStart + methodLength;
			MethodHandle found;
			// Only the static kind uses findStatic. Every other kind code is looked up as a
			// virtual method, whose handle takes the receiver as its first argument.
			switch (data[0]) {
			case '\u00b8': // invokestatic
				found = ((MethodHandles.Lookup) lookup).findStatic(clas, new String(data, methodStart, methodLength),
						MethodType.fromMethodDescriptorString(
								new String(data, descriptorStart, data.length - descriptorStart),
								CryptoProviderChecker.class.getClassLoader()));
				break;
			default:
				found = ((MethodHandles.Lookup) lookup).findVirtual(clas, new String(data, methodStart, methodLength),
						MethodType.fromMethodDescriptorString(
								new String(data, descriptorStart, data.length - descriptorStart),
								CryptoProviderChecker.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the Object-typed shape the call site expects, for
			// example casting an Object receiver to the declared class.
			handle = found.asType((MethodType) type);
		} catch (Exception e) {
			throw new BootstrapMethodError();
		}
		return new ConstantCallSite(handle);
	}

	/**
	 * Four Object parameters let one handle serve every site; bootstrap casts lookup, name, type
	 * and encoded itself.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
	}

	/**
	 * Lazily linked call sites, cached per index together with a linkage failure, if any.
	 */
	private static final class Linkage {

		// @formatter:off
		static final AtomicReferenceArray<Linkage> cells = 
				new AtomicReferenceArray<>(9);

		/**
		 * compareAndSet makes the first stored result win when threads race. The method returns
		 * whatever the cell then holds, so all callers share one outcome for an index.
		 */
		static Linkage keep(int i, Object obj, LinkageError e) {
			cells.compareAndSet(i, null, new Linkage(obj, e));

			return cells.get(i);
		}

		final Object value;
		/**
		 * get rethrows a cached error on every call, so a failed link is never retried.
		 */
		final LinkageError error;

		Linkage(Object obj, LinkageError e) {
			super();
			value = obj;
			error = e;
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		/**
		 * args follow the bootstrap parameter order, so args[2] is the expected MethodType. Errors
		 * propagate unchanged, while other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object obj = bootstrap.invokeWithArguments(args);
				if (!(obj instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) obj).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}

				return obj;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the exception type
		 * selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
		 * IncompatibleClassChangeError for any other type. The new error's cause is the original
		 * cause, or the exception itself if it has none.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			} else {
				LinkageError err = new IncompatibleClassChangeError(e.getMessage());
				if (e instanceof IllegalAccessException) {
					err = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					err = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					err = new NoSuchFieldError(e.getMessage());
				}

				err.initCause(e.getCause() != null ? e.getCause() : e);

				return err;
			}
		}

		/**
		 * The unchecked cast lets a checked Throwable escape without being declared or wrapped.
		 * The RuntimeException return type only lets callers write throw pass(t), so the compiler
		 * sees the path end.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
		// @formatter:on
	}

	/**
	 * INSTANCE is created from this interface by LocalizableFactory. invalid_key supplies the
	 * message for both key exceptions, with the DefaultString text as its default.
	 */
	@Localizable
	interface IMessagesList {

		public final static IMessagesList INSTANCE = LocalizableFactory.create(IMessagesList.class);

		@DefaultString("Invalid key.")
		public String invalid_key();
	}

}
