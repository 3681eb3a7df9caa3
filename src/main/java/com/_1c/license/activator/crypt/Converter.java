package com._1c.license.activator.crypt;

import com._1c.license.activator.data.LicensePermit;
import com._1c.license.activator.data.LicenseRequest;
import com._1c.license.activator.internal.crypt.Aes256cbcEncrypt;
import com._1c.license.activator.internal.crypt.Base64Codec;
import com._1c.license.activator.internal.crypt.Deserializer;
import com._1c.license.activator.internal.crypt.ICryptEncoder;
import com._1c.license.activator.internal.crypt.Serializer;
import com.google.common.io.BaseEncoding;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Converter
{
    // Lazily linked call site or method handle, cached per slot together with a linkage failure
    private static final class Linkage
    {
            Linkage( Object object, LinkageError error )
            {
                value = object;
                this.error = error;
            }

            static Linkage keep( int index, Object value, LinkageError error )
            {
                cells.compareAndSet( index, null, new Linkage( value, error ) );
                return cells.get( index );
            }

            Object get( )
            {
                if ( error != null )
                    throw error;
                return value;
            }

            static Object link( MethodHandle bootstrap, Object... arguments )
            {
                try
                {
                    Object callsite = bootstrap.invokeWithArguments( arguments );
                    if ( !( callsite instanceof CallSite ) )
                        throw new ClassCastException( );
                    if ( !( (CallSite) callsite ).getTarget( ).type( ).equals( arguments[ 2 ] ) )
                        throw new WrongMethodTypeException( );
                    return callsite;
                }
                catch ( Error e )
                {
                    throw e;
                }
                catch ( Throwable b )
                {
                    throw new BootstrapMethodError( b );
                }
            }

            static Object constant( MethodHandle bootstrap, Object... arguments )
            {
                try
                {
                    if ( !( ( bootstrap.type( ).parameterCount( ) >= 2 )
                            && ( bootstrap.type( ).parameterType( 0 ) == java.lang.invoke.MethodHandles.Lookup.class ) ) )
                        throw new BootstrapMethodError( );
                    return MethodHandles.identity( (Class<?>) arguments[ 2 ] )
                            .invoke( bootstrap.invokeWithArguments( arguments ) );
                }
                catch ( Error e )
                {
                    throw e;
                }
                catch ( Throwable b )
                {
                    throw new BootstrapMethodError( b );
                }
            }

            static LinkageError failure( ReflectiveOperationException e )
            {
                if ( e.getCause( ) instanceof LinkageError )
                    return (LinkageError) e.getCause( );
                LinkageError le = new IncompatibleClassChangeError( e.getMessage( ) );
                if ( e instanceof IllegalAccessException )
                    le = new IllegalAccessError( e.getMessage( ) );
                if ( e instanceof NoSuchMethodException )
                    le = new NoSuchMethodError( e.getMessage( ) );
                if ( e instanceof NoSuchFieldException )
                    le = new NoSuchFieldError( e.getMessage( ) );
                le.initCause( e.getCause( ) == null ? e : e.getCause( ) );
                return le;
            }

            @SuppressWarnings("unchecked")
            static <T extends Throwable> RuntimeException pass( Throwable x ) throws T
            {
                throw (T) x;
            }

            final Object value;
            final LinkageError error;
            final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>( 11 );
    }

    private static final Logger logger = LoggerFactory.getLogger( Converter.class );

    private final Serializer serializer = new Serializer( );

    private final Deserializer deserializer = new Deserializer( );

    private final ICryptEncoder encrypter = new Aes256cbcEncrypt( );

    private final Base64Codec base64Codec = new Base64Codec( );

    public final LicensePermit getLicensePermitFromBase64( String base64ToDecrypt ) throws CryptException,
            StreamException
    {
        byte[] decodedData = (byte[]) Converter.decodePermitBase64( base64Codec, base64ToDecrypt );

        decodedData = encrypter.decode( decodedData );

        LicensePermit licensePermit = Converter.deserializeLicenseInfo( deserializer, decodedData );
        logger.debug( Converter$EncryptChecker.u( "" ), licensePermit.toString( ) );
        return licensePermit;
    }

    public final String getBase64FromLicenseRequest( LicenseRequest licenseRequestToEncrypt,
            boolean isOsPlatformTypeActive,
            boolean isVenChecksumActive ) throws CryptException, StreamException
    {
        byte[] dataToEncrypt = (byte[]) Converter.serializeLicenseRequest( serializer, licenseRequestToEncrypt,
                isOsPlatformTypeActive,
                isVenChecksumActive,
                true );

        if ( logger.isDebugEnabled( ) )
        {
            logger.debug( Converter$EncryptChecker.u( "" ), BaseEncoding.base16( )
                    .encode( dataToEncrypt ) );
        }

        byte[] encryptedData = encrypter.encode( dataToEncrypt );

        return Converter.encodeRequestBase64( base64Codec, encryptedData );
    }

    public final LicenseRequest getLicenseRequestFromBase64( String base64ToDecrypt ) throws CryptException,
            StreamException
    {
        byte[] decodedData = (byte[]) Converter.decodeRequestBase64( base64Codec, base64ToDecrypt );

        decodedData = encrypter.decode( decodedData );

        return Converter.deserializeLicenseRequest( deserializer, decodedData );
    }

    public final String getBase64License( LicenseRequest licenseRequest, String licenseString ) throws CryptException,
            StreamException
    {
        byte[] licenseStringDecrypted = (byte[]) Converter.decodeLicenseBase64( base64Codec, licenseString );

        licenseStringDecrypted = encrypter.decode( licenseStringDecrypted );

        if ( logger.isDebugEnabled( ) )
        {
            logger.debug( StreamException$EncryptChecker.o( "" ), BaseEncoding.base16( )
                    .encode( licenseStringDecrypted ) );
        }

        LicensePermit licensePermit = Converter.deserializeLicensePermit( deserializer, licenseRequest,
               new String( licenseStringDecrypted ) );

        byte[] licensePermitSerialized = (byte[]) Converter.serializeLicensePermit( serializer, licensePermit,
                true,
                true,
                true );

        byte[] bufferEncoded = encrypter.encode( licensePermitSerialized );

        return Converter.encodeLicenseBase64( base64Codec, bufferEncoded );
    }

    // Bootstrap method: the call site name is the key, the extra argument holds the encrypted
    // invocation kind, owner class, method name and method descriptor
    private static Object jY( Object lookup, Object name, Object type, Object descriptor )
    {
        MethodHandle handle;
        try
        {
            int stateA = 0;
            int stateB = 0;
            int stateC = 0;
            int stateD = 0;
            int[] seed = new int[4];
            char[] key;
            try
            {
                key = (char[]) name;
            }
            catch ( Exception e )
            {
                key = ( (String) name ).toCharArray( );
            }

            seed[0] = key[1] << 16 | key[0];
            seed[1] = key[3] << 16 | key[2];
            seed[2] = key[5] << 16 | key[4];
            seed[3] = key[7] << 16 | key[6];

            char[] data;
            try
            {
                data = (char[]) descriptor;
            }
            catch ( Exception e )
            {
                data = ( (String) descriptor ).toCharArray( );
            }

            int length = data.length;
            for ( int index = 0; index < length; index++ )
            {
                if ( index % 8 == 0 )
                {
                    for ( int round = 0; round <= 47; round++ )
                    {
                        stateB += stateA + ( stateA << 6 ^ stateA >> 8 ) + ( seed[round % 4] + round );
                        stateA += stateB + ( stateB << 6 ^ stateB >> 8 ) + ( seed[round % 4] + round );
                        stateD += stateC + ( stateC << 6 ^ stateC >> 8 ) + ( seed[round % 4] + round );
                        stateC += stateD + ( stateD << 6 ^ stateD >> 8 ) + ( seed[round % 4] + round );
                    }
                }

                switch ( index % 8 )
                {
                    case 0:
                        data[index] = (char) ( stateA >> 16 ^ data[index] );
                        break;
                    case 1:
                        data[index] = (char) ( stateB ^ data[index] );
                        break;
                    case 2:
                        data[index] = (char) ( stateC >> 16 ^ data[index] );
                        break;
                    case 3:
                        data[index] = (char) ( stateD ^ data[index] );
                        break;
                    case 4:
                        data[index] = (char) ( stateA >> 16 ^ data[index] );
                        break;
                    case 5:
                        data[index] = (char) ( stateB ^ data[index] );
                        break;
                    case 6:
                        data[index] = (char) ( stateC >> 16 ^ data[index] );
                        break;
                    case 7:
                        data[index] = (char) ( stateD ^ data[index] );
                        break;
                    default:
                        break;
                }
            }

            Class<?> owner = Class.forName( new String( data, 2, data[1] ) );
            MethodHandle found;
            switch ( data[0] )
            {
                case '\u00b8':
                    found = ( (MethodHandles.Lookup) lookup )
                            .findStatic( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                            MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                            data.length - ( data[1] + data[data[1] + 2] + 3 ) ), Converter.class.getClassLoader( ) ) );
                    break;
                default:
                    found = ( (MethodHandles.Lookup) lookup )
                            .findVirtual( owner, new String( data, data[1] + 3, data[data[1] + 2] ),
                            MethodType.fromMethodDescriptorString( new String( data, data[1] + data[data[1] + 2] + 3,
                            data.length - ( data[1] + data[data[1] + 2] + 3 ) ), Converter.class.getClassLoader( ) ) );
                    break;
            }
            handle = found.asType( (MethodType) type );
        }
        catch ( Exception e )
        {
            throw new BootstrapMethodError( );
        }
        return new ConstantCallSite( handle );
    }

    private static Object decodePermitBase64( Object receiver, Object argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 0 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 0,
                        Linkage.link( bootstrapHandle( ),
                                MethodHandles.lookup( ),
                                "",
                                decodeBase64Type( ),
                                "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 0, null, e );
            }
        }
        try
        {
            return ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodHandle bootstrapHandle( )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 1 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 1,
                        MethodHandles.lookup( )
                                .findStatic(
                                        Converter.class,
                                        "",
                                        bootstrapType( ) ),
                        null );
            }
            catch ( ReflectiveOperationException e )
            {
                site = Linkage.keep( 1,
                        null,
                        Linkage.failure( e ) );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 1,
                        null,
                        e );
            }
        }
        return (MethodHandle) site.get( );
    }

    private static MethodType bootstrapType( )
    {
        Class<?>[] parameterTypes = new Class<?>[] {
                java.lang.Object.class,
                java.lang.Object.class,
                java.lang.Object.class,
                java.lang.Object.class, };
        return MethodType.methodType( java.lang.Object.class, parameterTypes );
    }

    private static MethodType decodeBase64Type( )
    {
        Class<?>[] parameterTypes = new Class<?>[] {
                java.lang.Object.class,
                java.lang.Object.class, };
        return MethodType.methodType( java.lang.Object.class, parameterTypes );
    }

    private static LicensePermit deserializeLicenseInfo( Object receiver, byte[] argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 2 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 2,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", permitFromBytesType( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 2, null, e );
            }
        }
        try
        {
            return (LicensePermit) ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodType permitFromBytesType( )
    {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.Object.class, byte[].class };

        return MethodType.methodType( LicensePermit.class, parameterTypes );
    }

    private static Object serializeLicenseRequest( Object receiver, Object argument, boolean flag1, boolean flag2, boolean flag3 )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 3 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 3,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", serializeType( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 3, null, e );
            }
        }
        try
        {
            return ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument, flag1, flag2, flag3 );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodType serializeType( )
    {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.Object.class, java.lang.Object.class, Boolean.TYPE,
                Boolean.TYPE, Boolean.TYPE };

        return MethodType.methodType( java.lang.Object.class, parameterTypes );
    }

    private static String encodeRequestBase64( Object receiver, byte[] argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 4 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 4,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", encodeBase64Type( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 4, null, e );
            }
        }
        try
        {
            return (String) ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodType encodeBase64Type( )
    {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.Object.class, byte[].class };

        return MethodType.methodType( String.class, parameterTypes );
    }

    private static Object decodeRequestBase64( Object receiver, Object argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 5 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 5,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", decodeBase64Type( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 5, null, e );
            }
        }
        try
        {
            return ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static LicenseRequest deserializeLicenseRequest( Object receiver, byte[] argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 6 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 6,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", requestFromBytesType( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 6, null, e );
            }
        }
        try
        {
            return (LicenseRequest) ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodType requestFromBytesType( )
    {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.Object.class, byte[].class };

        return MethodType.methodType( LicenseRequest.class, parameterTypes );
    }

    private static Object decodeLicenseBase64( Object receiver, Object argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 7 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 7,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", decodeBase64Type( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 7, null, e );
            }
        }
        try
        {
            return ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static LicensePermit deserializeLicensePermit( Object receiver, Object first, Object second )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 8 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 8,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", permitFromRequestType( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 8, null, e );
            }
        }
        try
        {
            return (LicensePermit) ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, first, second );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static MethodType permitFromRequestType( )
    {
        Class<?>[] parameterTypes = new Class<?>[] { java.lang.Object.class, java.lang.Object.class,
                java.lang.Object.class };

        return MethodType.methodType( LicensePermit.class, parameterTypes );
    }

    private static Object serializeLicensePermit( Object receiver, Object argument, boolean flag1, boolean flag2, boolean flag3 )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 9 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 9,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", serializeType( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 9, null, e );
            }
        }
        try
        {
            return ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument, flag1, flag2, flag3 );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }

    private static String encodeLicenseBase64( Object receiver, byte[] argument )
    {
        AtomicReferenceArray<Linkage> sc = Linkage.cells;
        Linkage site = sc.get( 10 );
        if ( site == null )
        {
            try
            {
                site = Linkage.keep( 10,
                        Linkage.link( bootstrapHandle( ), MethodHandles.lookup( ), "", encodeBase64Type( ), "" ),
                        null );
            }
            catch ( LinkageError e )
            {
                site = Linkage.keep( 10, null, e );
            }
        }
        try
        {
            return (String) ( (CallSite) site.get( ) ).getTarget( ).invokeExact( receiver, argument );
        }
        catch ( Throwable t )
        {
            throw Linkage.pass( t );
        }
    }
}
