/*
 * Verifies that the installed Java crypto providers support the ciphers used by the activator, and
 * turns each unsupported case into a CryptException whose localized message names the provider.
 * checkEncryption runs a CryptoProviderChecker for an AES encoder and then an RSA encoder. Every
 * call to another method goes through a private static helper. On first use, the helper gets a
 * CallSite from the bootstrap method aF and stores it, or the LinkageError it raised, at a fixed
 * index of the shared Linkage.cells array, so later calls reuse it. aF rebuilds an owner class,
 * method name and descriptor by XOR-ing its data with a keystream derived from the key.
 */
package com._1c.license.activator.crypt;

import com._1c.license.activator.internal.crypt.Aes256cbcEncrypt;
import com._1c.license.activator.internal.crypt.CryptoProviderChecker;
import com._1c.license.activator.internal.crypt.ICryptEncoder;
import com._1c.license.activator.internal.crypt.KeyAesException;
import com._1c.license.activator.internal.crypt.KeyRsaException;
import com._1c.license.activator.internal.crypt.RsaEncrypt;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Внутренний класс для проверки поддержки алгоритмов шифрования.
 */
public final class EncryptChecker
{
	/**
	 * The AES check runs first, and its first failure ends the method with a CryptException, so
	 * RSA is checked only when AES passes.
	 */
	public final void checkEncryption()
		throws CryptException
	{
		check(new Aes256cbcEncrypt());
		check(new RsaEncrypt(""));
	}

	/**
	 * The inner catches build key messages through providerDescription, which can itself throw
	 * NoSuchAlgorithmException or NoSuchPaddingException. The outer catches handle those. They
	 * also handle the same exceptions when runChecker rethrows them unchanged through
	 * Linkage.pass.
	 */
	private void check(ICryptEncoder crypt)
	{
		CryptoProviderChecker checker = new CryptoProviderChecker(crypt);
		try
		{
			try
			{
				EncryptChecker.runChecker(checker);
			}
			catch (KeyAesException e)
			{
				throw new CryptException(IMessagesList.messages.invalid_key_aes(
					IMessagesList.messages.example_jce(), EncryptChecker.providerDescription(crypt)), e);
			}
			catch (KeyRsaException e)
			{
				throw new CryptException(IMessagesList.messages.invalid_key_rsa(
					IMessagesList.messages.example_jce(), EncryptChecker.providerDescription(crypt)), e);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CryptException(IMessagesList.messages.no_such_algorithm(crypt.getAlgorithmCipher(),
				IMessagesList.messages.example_jce()), e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new CryptException(IMessagesList.messages.no_such_padding(crypt.getAlgorithmCipher(),
				IMessagesList.messages.example_jce()), e);
		}
	}
	
	/**
	 * Gets a Cipher for the encoder's algorithm and then its Provider. Into a new StringBuilder it
	 * appends, in nesting order, the provider's text, a separator string and the text form of a
	 * double taken from the provider.
	 */
	private static String providerDescription(ICryptEncoder crypt)
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher = EncryptChecker.cipherOf(crypt.getAlgorithmCipher());
		Provider provider = EncryptChecker.providerOf(cipher);
		StringBuilder builder = EncryptChecker.appendDetail(
			EncryptChecker.appendSeparator(
				EncryptChecker.appendProviderName(new StringBuilder(), EncryptChecker.nameOf(provider)),
				StreamException$EncryptChecker.o("")),
			EncryptChecker.doubleText(EncryptChecker.versionOf(provider)));
		return EncryptChecker.textOf(builder);
	}
	
	// Bootstrap for the call sites: decodes owner class, method name and descriptor from the encoded data
	private static Object aF(Object caller, Object key, Object type, Object data)
	{
		MethodHandle handle;
		try
		{
			// The four states start at zero on every call, so the same key and data always give
			// the same output.
			int stateA = 0, stateB = 0, stateC = 0, stateD = 0;
			// key and data come either as char[] or as String
			char[] keys;
			try
			{
				keys = (char[]) key;
			}
			catch (Exception e)
			{
				keys = ((String) key).toCharArray();
			}
			// Packs the first eight key chars into four ints, low char first: chars 0x0001 and
			// 0x0002 give 0x00020001. The key must hold at least eight chars.
			int[] k = new int[4];
			for (int j = 0; j < k.length; j++)
			{
				k[j] = (keys[j * 2 + 1] << 16) | keys[j * 2];
			}
			char[] argsArray;
			try
			{
				argsArray = (char[]) data;
			}
			catch (Exception e)
			{
				argsArray = ((String) data).toCharArray();
			}
			// The data is processed in blocks of eight chars. At each block start (i = 0, 8, 16…)
			// the states advance through 48 mixing rounds. Each char is then XORed with 16 bits of
			// one state, and the char cast keeps only the low 16 bits. Positions 0 and 4 of a
			// block use the same value, as do 1 and 5, 2 and 6, and 3 and 7.
			for (int i = 0; i < argsArray.length; i++)
			{
				if (i % 8 == 0)
				{
					for (int j = 0; j <= 47; j++)
					{
						stateB += stateA + (stateA << 6 ^ stateA >> 8) + (k[j % 4] + j);
						stateA += stateB + (stateB << 6 ^ stateB >> 8) + (k[j % 4] + j);
						stateD += stateC + (stateC << 6 ^ stateC >> 8) + (k[j % 4] + j);
						stateC += stateD + (stateD << 6 ^ stateD >> 8) + (k[j % 4] + j);
					}
				}
				switch(i % 8)
				{
					case 0: argsArray[i] = (char)(argsArray[i] ^ stateA >> 16);
						break;
					case 1: argsArray[i] = (char)(argsArray[i] ^ stateB);
						break;
					case 2: argsArray[i] = (char)(argsArray[i] ^ stateC >> 16);
						break;
					case 3: argsArray[i] = (char)(argsArray[i] ^ stateD); 
						break;
					case 4: argsArray[i] = (char)(argsArray[i] ^ stateA >> 16);
						break;
					case 5: argsArray[i] = (char)(argsArray[i] ^ stateB);
						break;
					case 6: argsArray[i] = (char)(argsArray[i] ^ stateC >> 16);
						break;
					case 7: argsArray[i] = (char)(argsArray[i] ^ stateD); 
						break;
					default:
						break;
				}
			}
			MethodHandle target;
			// The decoded layout is: [0] call kind; [1] owner name length n; the owner name from
			// 2; method name length m at n+2; the name from n+3; and the descriptor for the rest.
			// With n=3 and m=2, the owner is chars 2–4, m is at 5, the name is 6–7 and the
			// descriptor starts at 8.
			Class<?> owner = Class.forName(new String(argsArray, 2, argsArray[1]));
			// Any kind other than the static one is looked up as a virtual method.
			switch (argsArray[0])
			{
				// static
				case 0xb8: target = ((MethodHandles.Lookup) caller).findStatic(owner,
						new String(argsArray, argsArray[1] + 2 + 1, argsArray[argsArray[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(argsArray, argsArray[1]+argsArray[argsArray[1]+2]+3, argsArray.length-(argsArray[1]+argsArray[argsArray[1]+2]+3)), EncryptChecker.class.getClassLoader())
						);
					break;
				// virtual
				case 0xb6: 
				default: 
					target = ((MethodHandles.Lookup) caller).findVirtual(owner,
						new String(argsArray, argsArray[1] + 2 + 1, argsArray[argsArray[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(argsArray, argsArray[1]+argsArray[argsArray[1]+2]+3, argsArray.length-(argsArray[1]+argsArray[argsArray[1]+2]+3)), EncryptChecker.class.getClassLoader())
						);
					break;
			}
			// Adapts the found handle to the call site type, for example from an Object parameter
			// to the real receiver class. A mismatch throws, and the catch below turns it into a
			// BootstrapMethodError.
			handle = target.asType((MethodType) type);
		}
		catch (Exception e)
		{
			// Any failure here becomes a BootstrapMethodError with no cause, including a key or
			// data that is neither a char[] nor a String.
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite never changes its target, so caching the site once is enough.
		return new ConstantCallSite(handle);
	}
	
	/**
	 * Uses cell 0. The first call links the site, and every later call reads the cached Linkage.
	 */
	private static void runChecker(Object o)
	{
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
		{
			try
			{
				// Because keep uses compareAndSet, threads that race here all end up using
				// whichever linkage was stored first.
				linkage = Linkage.keep(0,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.runCheckerType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				// The error is cached, so each later call rethrows this same error without trying
				// to link again.
				linkage = Linkage.keep(0, null, ee);
			}
		}
		try
		{
			((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			// Rethrows any Throwable as it is, checked ones included, with no wrapping.
			throw Linkage.pass(t);
		}
		
	}
	
	/**
	 * Uses cell 1 to cache a handle to a static method of this class with bootstrapType's
	 * signature, the same shape as aF.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(1, MethodHandles.lookup().
					findStatic(EncryptChecker.class, "",
						EncryptChecker.bootstrapType()), null);
			}
			catch (ReflectiveOperationException roe)
			{
				// Reflective lookup failures are converted to the matching LinkageError before
				// caching.
				linkage = Linkage.keep(1, null, Linkage.failure(roe));
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(1, null, ee);
			}
		}
		return (MethodHandle) linkage.get();
	}
	
	private static MethodType bootstrapType()
	{
		return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object.class, Object.class});
	}
	
	/**
	 * This type must equal the call site's target type exactly, or Linkage.site throws
	 * WrongMethodTypeException.
	 */
	private static MethodType runCheckerType()
	{
		return MethodType.methodType(void.class, new Class<?>[]{Object.class});
	}
	
	/**
	 * Uses cell 2 and returns the target's result cast to Provider.
	 */
	private static Provider providerOf(Object o)
	{
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(2,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.providerOfType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(2, null, ee);
			}
		}
		try
		{
			// invokeExact needs the cast to Provider so the call's signature matches
			// providerOfType exactly.
			return (Provider) ((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType providerOfType()
	{
		return MethodType.methodType(Provider.class, new Class<?>[]{Object.class});
	}
	
	/**
	 * Uses cell 3 and has the same shape as providerOf.
	 */
	private static Cipher cipherOf(Object o)
	{
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(3,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.cipherOfType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(3, null, ee);
			}
		}
		try
		{
			return (Cipher) ((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType cipherOfType()
	{
		return MethodType.methodType(Cipher.class, new Class<?>[]{Object.class});
	}
	
	/**
	 * Uses cell 4. It shares textType with nameOf, but each keeps its own cell and therefore its
	 * own call site.
	 */
	private static String textOf(Object o)
	{
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(4,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.textType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(4, null, ee);
			}
		}
		try
		{
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType textType()
	{
		return MethodType.methodType(String.class, new Class<?>[]{Object.class});
	}
	
	/**
	 * Uses cell 5. appendDetail, appendSeparator and appendProviderName share appendType but link
	 * separately through cells 5, 6 and 7.
	 */
	private static StringBuilder appendDetail(Object o, Object o1)
	{
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(5,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.appendType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(5, null, ee);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(o, o1);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType appendType()
	{
		return MethodType.methodType(StringBuilder.class, new Class<?>[]{Object.class, Object.class});
	}
	
	private static StringBuilder appendSeparator(Object o, Object o1)
	{
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(6,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.appendType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(6, null, ee);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(o, o1);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static StringBuilder appendProviderName(Object o, Object o1)
	{
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(7,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.appendType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(7, null, ee);
			}
		}
		try
		{
			return (StringBuilder) ((CallSite) linkage.get()).getTarget().invokeExact(o, o1);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	/**
	 * Uses cell 8.
	 */
	private static String nameOf(Object o)
	{
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(8,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.textType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(8, null, ee);
			}
		}
		try
		{
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	/**
	 * Uses cell 9. The argument stays a primitive double because invokeExact does no boxing, so
	 * the call must match doubleTextType exactly.
	 */
	private static String doubleText(double v)
	{
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(9,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.doubleTextType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(9, null, ee);
			}
		}
		try
		{
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(v);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType doubleTextType()
	{
		return MethodType.methodType(String.class, new Class<?>[]{double.class});
	}
	
	/**
	 * Uses cell 10. The (double) cast on invokeExact's result is needed for an exact signature
	 * match.
	 */
	private static double versionOf(Object o)
	{
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null)
		{
			try
			{
				linkage = Linkage.keep(10,
					Linkage.site(EncryptChecker.bootstrapHandle(), MethodHandles.lookup(),
						"",
						EncryptChecker.versionOfType(),
						""),
					null);
			}
			catch (LinkageError ee)
			{
				linkage = Linkage.keep(10, null, ee);
			}
		}
		try
		{
			return (double) ((CallSite) linkage.get()).getTarget().invokeExact(o);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
		
	}
	
	private static MethodType versionOfType()
	{
		return MethodType.methodType(double.class, new Class<?>[]{Object.class});
	}
	
	/**
	 * Each cell holds either a linked value or the LinkageError raised while linking it. The
	 * helpers use indices 0–10, so a new helper needs a larger array.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		/**
		 * Only the first writer to an empty cell succeeds, and every caller gets back the stored
		 * entry rather than its own.
		 */
		static Linkage keep(int cell, Object value, LinkageError error)
		{
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}
		
		/**
		 * Rethrows the cached error on every call when linking failed.
		 */
		Object get()
		{
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * args are the lookup, the name, the expected type and the data, in that order. The result
		 * must be a CallSite whose target type equals args[2]. Errors pass through unchanged, and
		 * any other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrapHandle, Object... args)
		{
			Object callSite;
			try
			{
				callSite = bootstrapHandle.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) callSite).getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
			return callSite;
		}
		
		/**
		 * Requires a bootstrap handle with at least two parameters whose first is a Lookup. It
		 * passes the bootstrap's result through an identity handle of the class in args[2], which
		 * casts it to that class.
		 */
		static Object constant(MethodHandle bootstrapHandle, Object... args)
		{
			try
			{
				if (!(bootstrapHandle.type().parameterCount() >= 2)
					|| bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(
					bootstrapHandle.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}
		
		/**
		 * A LinkageError cause is returned as it is. Otherwise the default is
		 * IncompatibleClassChangeError, and a later matching check replaces it, so a
		 * NoSuchMethodException gives NoSuchMethodError. The cause is the original cause when
		 * there is one, else the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException cause)
		{
			if (cause.getCause() instanceof LinkageError)
			{
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}
		
		/**
		 * T is erased, so the cast does nothing at run time and any Throwable is thrown without
		 * being declared. The RuntimeException return type lets callers write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T
		{
			throw (T) x;
		}
	}
}
