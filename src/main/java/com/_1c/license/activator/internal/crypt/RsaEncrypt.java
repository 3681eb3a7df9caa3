/*
 * Builds an RSA public key from a key string and uses it to decrypt a byte array; encoding is
 * refused. decode drives the work: it parses the key string, takes out the modulus and exponent
 * bytes, builds a key spec, gets a KeyFactory and a Cipher, and runs the cipher once over the
 * input. Each of those helper steps goes through a call site that bootstrap links on first use and
 * that is cached in a slot of the shared Linkage.cells array: slots 0 and 2 to 8 hold the steps
 * and slot 1 holds the bootstrap handle. Checked exceptions from the linked targets pass through
 * unchanged, which is why decode can catch the cryptography exceptions by name.
 */
package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;
import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RsaEncrypt implements ICryptEncoder {
  private static final Logger LOG = LoggerFactory.getLogger(RsaEncrypt.class);
  /**
   * Raw key description, kept unparsed and parsed again on every decode call, so no parsed key
   * state is shared between calls.
   */
  private final String keyData;

  public RsaEncrypt(final String keyData) {
    this.keyData = keyData;
  }

  @Override
  public final byte[] encode(final byte[] array) throws CryptException {
  	// Always throws, so this encoder works in one direction only.
  	throw new CryptException(Messages.IMessagesList.INSTANCE.internal_not_support());
  }

  @Override
  public final byte[] decode(final byte[] array) throws CryptException {
    try {
      final BaseEncoding hex = BaseEncoding.base16();
      final Instructs instructs = RsaEncrypt.parseInstructs(this.keyData);
      final byte[] moduleBlob = (byte[]) RsaEncrypt.getModulus(instructs);
      final byte[] exponentBlob = (byte[]) RsaEncrypt.getExponent(instructs);
      // The bytes are hex-encoded and read back in base 16 so the number is never negative: a blob
      // {0x80, 0x01} becomes "8001" and 32769, whereas new BigInteger(byte[]) would read the
      // leading 1 bit as a sign and give a negative value.
      final BigInteger moduleInt = new BigInteger(hex.encode(moduleBlob), 16);
      final BigInteger exponentInt = new BigInteger(hex.encode(exponentBlob), 16);
      // The guard skips the hex encoding work when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), hex.encode(moduleBlob));
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), hex.encode(exponentBlob));
      }
      final RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(moduleInt, exponentInt);
      final KeyFactory factory = RsaEncrypt.getKeyFactory(KeyExtractor$Aes256cbcEncrypt.D(""));
      final PublicKey pubKey = RsaEncrypt.makePublicKey(factory, pubKeySpec);
      final Cipher cipher = RsaEncrypt.getCipher(KeyExtractor$Aes256cbcEncrypt.D(""));
      // The public key is used in DECRYPT_MODE, and this init must come before doFinal or the
      // Cipher throws IllegalStateException.
      RsaEncrypt.initCipher(cipher, Cipher.DECRYPT_MODE, pubKey);

      if (LOG.isDebugEnabled()) {
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), BaseEncoding.base16().encode(array));
      }

      // The linked call site is typed to return Object, so the result is cast back to byte[].
      return (byte[]) RsaEncrypt.doFinal(cipher, array);
    } catch (final InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException
        | IllegalBlockSizeException | BadPaddingException cause) {
      // Only the listed checked exceptions become CryptException; runtime exceptions and linkage
      // errors propagate as they are.
      throw new CryptException(Messages.IMessagesList.INSTANCE.cant_decode(), cause);
    }
  }

  @Override
  public final String getAlgorithmKeySpec() {
    return KeyAesException$BinUint32Convertor.A("");
  }

  @Override
  public final String getAlgorithmCipher() {
    return KeyExtractor$Aes256cbcEncrypt.D("");
  }

  // Decodes the call-site descriptor (owner class, member name, method type) and links it.
  private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object descriptor) {
    // state is set to 2 before any work, so an exception that reaches continue re-tests the loop,
    // leaves it and ends in BootstrapMethodError; the body never runs twice.
    int state = 0;
    while (state == 0) {
      MethodHandle mh;
      try {
        state = 2;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        // The key packs the first eight chars of name two per int, with the even-indexed char in
        // the low 16 bits; a shorter name throws inside the try and so ends in
        // BootstrapMethodError.
        final int[] key = new int[4];
        char[] chars = (name instanceof char[] ? (char[]) name : ((String) name).toCharArray());
        key[0] = chars[1] << 16 | chars[0];
        key[1] = chars[3] << 16 | chars[2];
        key[2] = chars[5] << 16 | chars[4];
        key[3] = chars[7] << 16 | chars[6];
        chars = (descriptor instanceof char[] ? (char[]) descriptor : ((String) descriptor).toCharArray());
        for (int j = 0, length = chars.length; j < length; j++) {
          // At the start of each group of eight chars, 48 mixing rounds advance four running
          // values, and each char is then XORed with the upper 16 bits of h0 or h2 or the low 16
          // bits of h1 or h3. A char[] argument is changed in place, while a String gets a fresh
          // array.
          if (j % 8 == 0) {
            for (int i = 0; i <= 47; i++) {
              h1 += h0 + (h0 << 6 ^ h0 >> 8) + (key[i % 4] + i);
              h0 += h1 + (h1 << 6 ^ h1 >> 8) + (key[i % 4] + i);
              h3 += h2 + (h2 << 6 ^ h2 >> 8) + (key[i % 4] + i);
              h2 += h3 + (h3 << 6 ^ h3 >> 8) + (key[i % 4] + i);
            }
          }
          switch (j % 8) {
            case 0: chars[j] = (char) (h0 >> 16 ^ chars[j]); break;
            case 1: chars[j] = (char) (h1 ^ chars[j]); break;
            case 2: chars[j] = (char) (h2 >> 16 ^ chars[j]); break;
            case 3: chars[j] = (char) (h3 ^ chars[j]); break;
            case 4: chars[j] = (char) (h0 >> 16 ^ chars[j]); break;
            case 5: chars[j] = (char) (h1 ^ chars[j]); break;
            case 6: chars[j] = (char) (h2 >> 16 ^ chars[j]); break;
            case 7: chars[j] = (char) (h3 ^ chars[j]); break;
            default: break;
          }
        }
        // After decoding, chars[0] is the kind and chars[1] is the owner name length n, with the
        // name in chars 2 to n+1. For n = 5, chars[7] holds the member name length m, the member
        // name starts at 8 and the method descriptor takes the rest from 8+m.
        final Class owner = Class.forName(new String(chars, 2, chars[1]));
        // 184 is the invokestatic opcode value and selects findStatic; any other kind selects
        // findVirtual, where the receiver becomes the first parameter.
        switch (chars[0]) {
          case 184://static
            mh = ((MethodHandles.Lookup) lookup).findStatic(owner,
              new String(chars, chars[1] + 3, chars[chars[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                RsaEncrypt.class.getClassLoader()));
            break;
          default://virtual
            mh = ((MethodHandles.Lookup) lookup).findVirtual(owner,
              new String(chars, chars[1] + 3, chars[chars[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                RsaEncrypt.class.getClassLoader()));
            break;
        }
        // asType adapts the handle to the call site's declared type, such as Object parameters, so
        // the wrappers can pass Object; a mismatch throws WrongMethodTypeException and ends in
        // BootstrapMethodError.
        mh = mh.asType((MethodType) type);
      } catch (final Exception e) {
        continue;
      }
      return new ConstantCallSite(mh);
    }
    throw new BootstrapMethodError();
  }

  /**
   * The first call links the site and caches it in slot 0. A link failure is cached as an error
   * that every later call rethrows without linking again.
   */
  private static Object getModulus(final Object instructs) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Linkage.site calls bootstrap with the lookup, name, requested type and descriptor, and
        // checks the site it gets back.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
    } catch (Throwable throwable) {
      // pass rethrows a checked exception from the target unwrapped, so a caller sees the original
      // type.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Returns the cached handle to bootstrap, which every wrapper needs before it can link its own
   * site.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // A reflective failure is turned into a LinkageError by failure so that it can be stored
        // in the slot and rethrown.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RsaEncrypt.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType objectType() {
    return MethodType.methodType(Object.class, new Class[]{Object.class});
  }

  /**
   * Four Object parameters returning Object, matching bootstrap's own signature.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
  }

  private static Instructs parseInstructs(final Object keyData) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", instructsType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (Instructs) ((CallSite) linked.get()).getTarget().invokeExact(keyData);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType instructsType() {
    return MethodType.methodType(Instructs.class, new Class[]{Object.class});
  }

  /**
   * Same type as getModulus, but slot 3 gives this step its own call site.
   */
  private static Object getExponent(final Object instructs) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(instructs);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static PublicKey makePublicKey(final Object factory, final Object pubKeySpec) throws InvalidKeySpecException {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", publicKeyType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      return (PublicKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, pubKeySpec);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType publicKeyType() {
    return MethodType.methodType(PublicKey.class, new Class[]{Object.class, Object.class});
  }

  private static KeyFactory getKeyFactory(final Object algorithm) throws NoSuchAlgorithmException {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", keyFactoryType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (KeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType keyFactoryType() {
    return MethodType.methodType(KeyFactory.class, new Class[]{Object.class});
  }

  /**
   * mode stays a primitive int, matching int.class in initCipherType, because invokeExact needs
   * exact types.
   */
  private static void initCipher(final Object cipher, final int mode, final Object pubKey) throws InvalidKeyException {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", initCipherType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, pubKey);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType initCipherType() {
    return MethodType.methodType(void.class, new Class[]{Object.class, int.class, Object.class});
  }

  private static Cipher getCipher(final Object transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", cipherType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType cipherType() {
    return MethodType.methodType(Cipher.class, new Class[]{Object.class});
  }

  /**
   * Slot 8 links the step that runs the cipher over the whole input.
   */
  private static Object doFinal(final Object cipher, final byte[] array) throws IllegalBlockSizeException, BadPaddingException {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", doFinalType(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return ((CallSite) linked.get()).getTarget().invokeExact(cipher, array);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType doFinalType() {
    return MethodType.methodType(Object.class, new Class[]{Object.class, byte[].class});
  }

  private static final class Linkage {
    /**
     * Nine slots, one per index 0 to 8 used by the wrappers; null means the slot is not linked
     * yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int i, final Object value, final LinkageError error) {
      // compareAndSet keeps the first stored result when two threads link at once; the losing
      // entry is discarded and both callers return the winner's entry.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      // A cached failure throws the same error instance on every use.
      if (error != null) throw error;
      return value;
    }

    static Object site(final MethodHandle recipe, final Object... args) {
      try {
        final Object o = recipe.invokeWithArguments(args);
        if (!(o instanceof CallSite))
          throw new ClassCastException();
        // The site's target type must equal the requested type in args[2]; otherwise a
        // WrongMethodTypeException is raised and wrapped as BootstrapMethodError, while Errors
        // pass through unwrapped.
        if (!((CallSite) o).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return o;
      } catch (Error err) {
        throw err;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(final MethodHandle recipe, final Object... args) {
      try {
        if (recipe.type().parameterCount() < 2 || recipe.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(recipe.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException cause) {
      // A wrapped LinkageError is returned as it is. Otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError and anything else to IncompatibleClassChangeError, with the inner cause
      // attached when there is one.
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError) cause.getCause();
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        e = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException)
        e = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException)
        e = new NoSuchFieldError(cause.getMessage());
      e.initCause(cause.getCause() == null ? cause : cause.getCause());
      return e;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      // T erases to Throwable, so the cast does nothing at run time and any checked exception
      // escapes undeclared; the RuntimeException return type lets callers write throw pass(...) so
      // their methods compile without a return.
      throw (T) throwable;
    }
  }

}
