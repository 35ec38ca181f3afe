package telvabex.util;

import java.math.BigInteger;

/**
 * RSA keys as plain numbers. A key prints as its modulus and exponent in base 36, "modulus:exponent",
 * and a pair as its private and public key, "private,public", the value of a server.keypair
 * setting.
 */
public class Encryption
{
	static class RSAKey
	{
		private BigInteger modulus, exponent;

		RSAKey(BigInteger modulus, BigInteger exponent)
		{
			this.modulus = modulus;
			this.exponent = exponent;
		}

		public String toString()
		{
			return modulus.toString(36) + ":" + exponent.toString(36);
		}
	}

	public static class RSAPrivateKey extends RSAKey
	{
		public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
		{
			super(modulus, privateExponent);
		}
	}

	public static class RSAPublicKey extends RSAKey
	{
		public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
		{
			super(modulus, publicExponent);
		}
	}

	public static class RSAKeyPair
	{
		private RSAPrivateKey privateKey;
		private RSAPublicKey publicKey;

		public RSAKeyPair(RSAPrivateKey privateKey, RSAPublicKey publicKey)
		{
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}

		public String toString()
		{
			return privateKey + "," + publicKey;
		}
	}
}
