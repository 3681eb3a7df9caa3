/*
 * Declares the localized error texts used by EncryptChecker. LocalizableFactory creates the
 * implementation stored in messages, and each method returns its text with {0} and {1} filled from
 * the arguments in order.
 */
package com._1c.license.activator.crypt;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * класс текстовок для ошибок
 */
@Localizable
interface IMessagesList
{
	/**
	 * поле сообщений error-ошибки
	 */
	IMessagesList messages = LocalizableFactory.create(IMessagesList.class);

	/**
	 * {0} takes the note from example_jce and {1} takes the provider description.
	 */
	@DefaultString(
		"This key is not supported by this crypto provider. You must install the crypto provider that supports the AES 256 CBC mode encryption with PKCS5Padding {0}. Currently used crypto provider: {1}")
	String invalid_key_aes(String note, String crypt_provider);

	@DefaultString(
		"This key is not supported by this crypto provider. You must install the crypto provider that supports the algorithm RSA ECB mode encryption with NoPadding {0}. Currently used crypto provider: {1}")
	String invalid_key_rsa(String note, String crypt_provider);

	/**
	 * {0} takes the encoder's cipher algorithm name and {1} takes the note.
	 */
	@DefaultString("Not Found algorithm {0} according to the crypto provider. You must install the crypto provider that supports the algorithm {1}")
	String no_such_algorithm(String algorithm_cipher, String note);

	@DefaultString("Not Found encryption mode {0} according to the crypto provider. You must install the crypto provider that supports this encryption mode {1}")
	String no_such_padding(String algorithm_cipher, String note);

	@DefaultString("(eg Unlimited Strength Java(TM) Cryptography Extension (JCE) Policy Files for the Java(TM) Platform, Standard Edition (Java SE) Runtime Environment 8)")
	String example_jce();

}
