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
  private final String keyData;

  public RsaEncrypt(final String keyData) {
    this.keyData = keyData;
  }

  @Override
  public final byte[] encode(final byte[] array) throws CryptException {
  	throw new CryptException(Messages.IMessagesList.a.internal_not_support());
  }

  @Override
  public final byte[] decode(final byte[] array) throws CryptException {
    try {
      final BaseEncoding hex = BaseEncoding.base16();
      final Instructs instructs = RsaEncrypt.parseInstructs(this.keyData);
      final byte[] moduleBlob = (byte[]) RsaEncrypt.getModulus(instructs);
      final byte[] exponentBlob = (byte[]) RsaEncrypt.getExponent(instructs);
      final BigInteger moduleInt = new BigInteger(hex.encode(moduleBlob), 16);
      final BigInteger exponentInt = new BigInteger(hex.encode(exponentBlob), 16);
      if (LOG.isDebugEnabled()) {
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), hex.encode(moduleBlob));
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), hex.encode(exponentBlob));
      }
      final RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(moduleInt, exponentInt);
      final KeyFactory factory = RsaEncrypt.getKeyFactory(KeyExtractor$Aes256cbcEncrypt.D(""));
      final PublicKey pubKey = RsaEncrypt.makePublicKey(factory, pubKeySpec);
      final Cipher cipher = RsaEncrypt.getCipher(KeyExtractor$Aes256cbcEncrypt.D(""));
      RsaEncrypt.initCipher(cipher, Cipher.DECRYPT_MODE, pubKey);

      if (LOG.isDebugEnabled()) {
        LOG.debug(KeyExtractor$Aes256cbcEncrypt.D(""), BaseEncoding.base16().encode(array));
      }

      //noinspection UnnecessaryLocalVariable
      final byte[] install = (byte[]) RsaEncrypt.doFinal(cipher, array);
      return install;
    } catch (final InvalidKeyException | InvalidKeySpecException | NoSuchAlgorithmException | NoSuchPaddingException
        | IllegalBlockSizeException | BadPaddingException cause) {
      throw new CryptException(Messages.IMessagesList.a.cant_decode(), cause);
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
  private static Object bootstrap(final Object l, final Object s, final Object t, final Object c) {
    int state = 0;
    while (state == 0) {
      MethodHandle mh;
      try {
        state = 2;
        int h0 = 0;
        int h1 = 0;
        int h2 = 0;
        int h3 = 0;
        final int[] k = new int[4];
        char[] env = (s instanceof char[] ? (char[]) s : ((String) s).toCharArray());
        k[0] = env[1] << 16 | env[0];
        k[1] = env[3] << 16 | env[2];
        k[2] = env[5] << 16 | env[4];
        k[3] = env[7] << 16 | env[6];
        env = (c instanceof char[] ? (char[]) c : ((String) c).toCharArray());
        for (int j = 0, l1 = env.length; j < l1; j++) {
          if (j % 8 == 0) {
            for (int i = 0; i <= 47; i++) {
              h1 += h0 + (h0 << 6 ^ h0 >> 8) + (k[i % 4] + i);
              h0 += h1 + (h1 << 6 ^ h1 >> 8) + (k[i % 4] + i);
              h3 += h2 + (h2 << 6 ^ h2 >> 8) + (k[i % 4] + i);
              h2 += h3 + (h3 << 6 ^ h3 >> 8) + (k[i % 4] + i);
            }
          }
          switch (j % 8) {
            case 0: env[j] = (char) (h0 >> 16 ^ env[j]); break;
            case 1: env[j] = (char) (h1 ^ env[j]); break;
            case 2: env[j] = (char) (h2 >> 16 ^ env[j]); break;
            case 3: env[j] = (char) (h3 ^ env[j]); break;
            case 4: env[j] = (char) (h0 >> 16 ^ env[j]); break;
            case 5: env[j] = (char) (h1 ^ env[j]); break;
            case 6: env[j] = (char) (h2 >> 16 ^ env[j]); break;
            case 7: env[j] = (char) (h3 ^ env[j]); break;
            default: break;
          }
        }
        final Class cl = Class.forName(new String(env, 2, env[1]));
        switch (env[0]) {
          case 184://static
            mh = ((MethodHandles.Lookup) l).findStatic(cl,
              new String(env, env[1] + 3, env[env[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(env, env[1] + env[env[1] + 2] + 3, env.length - (env[1] + env[env[1] + 2] + 3)),
                RsaEncrypt.class.getClassLoader()));
            break;
          default://virtual
            mh = ((MethodHandles.Lookup) l).findVirtual(cl,
              new String(env, env[1] + 3, env[env[1] + 2]),
              MethodType.fromMethodDescriptorString(
                new String(env, env[1] + env[env[1] + 2] + 3, env.length - (env[1] + env[env[1] + 2] + 3)),
                RsaEncrypt.class.getClassLoader()));
            break;
        }
        mh = mh.asType((MethodType) t);
      } catch (final Exception e) {
        continue;
      }
      return new ConstantCallSite(mh);
    }
    throw new BootstrapMethodError();
  }

  private static Object getModulus(final Object instructs) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_0(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instructs);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrap_0() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RsaEncrypt.class, "", CallSiteMethodType_1()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType CallSiteMethodType_0() {
    return MethodType.methodType(Object.class, new Class[]{Object.class});
  }

  private static java.lang.invoke.MethodType CallSiteMethodType_1() {
    return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
  }

  private static Instructs parseInstructs(final Object keyData) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_2(), ""), null);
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

  private static java.lang.invoke.MethodType CallSiteMethodType_2() {
    return MethodType.methodType(Instructs.class, new Class[]{Object.class});
  }

  private static Object getExponent(final Object instructs) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_0(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instructs);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static PublicKey makePublicKey(final Object factory, final Object pubKeySpec) throws InvalidKeySpecException {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_3(), ""), null);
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

  private static java.lang.invoke.MethodType CallSiteMethodType_3() {
    return MethodType.methodType(PublicKey.class, new Class[]{Object.class, Object.class});
  }

  private static KeyFactory getKeyFactory(final Object algorithm) throws NoSuchAlgorithmException {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_4(), ""), null);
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

  private static java.lang.invoke.MethodType CallSiteMethodType_4() {
    return MethodType.methodType(KeyFactory.class, new Class[]{Object.class});
  }

  private static void initCipher(final Object cipher, final int mode, final Object pubKey) throws InvalidKeyException {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_5(), ""), null);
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

  private static java.lang.invoke.MethodType CallSiteMethodType_5() {
    return MethodType.methodType(void.class, new Class[]{Object.class, int.class, Object.class});
  }

  private static Cipher getCipher(final Object transformation) throws NoSuchPaddingException, NoSuchAlgorithmException {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_6(), ""), null);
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

  private static java.lang.invoke.MethodType CallSiteMethodType_6() {
    return MethodType.methodType(Cipher.class, new Class[]{Object.class});
  }

  private static Object doFinal(final Object cipher, final byte[] array) throws IllegalBlockSizeException, BadPaddingException {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrap_0(), MethodHandles.lookup(), "", CallSiteMethodType_7(), ""), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(cipher, array);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType CallSiteMethodType_7() {
    return MethodType.methodType(Object.class, new Class[]{Object.class, byte[].class});
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int i, final Object value, final LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(final MethodHandle recipe, final Object... args) {
      try {
        final Object o = recipe.invokeWithArguments(args);
        if (!(o instanceof CallSite))
          throw new ClassCastException();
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
      throw (T) throwable;
    }
  }

}
