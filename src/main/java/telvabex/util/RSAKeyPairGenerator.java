package telvabex.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Random;

public class RSAKeyPairGenerator {
	
	public static void main(String[] args) {
		try {
			Encryption.RSAKeyPair keypair = generateKeys();
			System.out.println("server.keypair=" + keypair.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Randomly Generate RSA keypair
	public static Encryption.RSAKeyPair generateKeys() throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		// Modulus size in bits. Only the modulus and the two exponents go into the returned pair.
		keyGen.initialize(2048);
		KeyPair keypair = keyGen.genKeyPair();
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		
		PrivateKey privateKey = keypair.getPrivate();
		RSAPrivateKeySpec priv = keyFactory.getKeySpec(privateKey, RSAPrivateKeySpec.class);

		PublicKey publicKey = keypair.getPublic();
		RSAPublicKeySpec pub = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
		
		return new Encryption.RSAKeyPair(new Encryption.RSAPrivateKey(priv.getModulus(), priv.getPrivateExponent()), 
					new Encryption.RSAPublicKey(pub.getModulus(),pub.getPublicExponent()));
	}
	
	// manually generate key values, printing each step
	public static void generateKey() {
		int NBITS = 83;
		
		// Values below 36^32 fit in 32 base-36 digits. Two 83-bit primes give a 165- or 166-bit
		// product, and 36^32 lies between 2^165 and 2^166, so some draws are retried.
		BigInteger max = new BigInteger("36").pow(32);
		System.out.println("max:" + max);
		
		Random random = new SecureRandom();
		// Step 1: generate two random primes whose product is below max
		BigInteger p,q,n;
		do {
			p = BigInteger.probablePrime(NBITS, random);
			q = BigInteger.probablePrime(NBITS, random);
			System.out.println("p:" + p);
			System.out.println("q:" + q);
			n = p.multiply(q);
			System.out.println("n:" + n);
		} while (n.compareTo(max) >= 0);

		// Step 2: compute the totient
		BigInteger p1q1 = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
		System.out.println("(p-1).(q-1):" + p1q1);
		
		// Step 3: pick a random probable prime d and show its gcd with the totient
		BigInteger d = new BigInteger(2* NBITS - 2, 32, random);
		System.out.println("d:" + d);
		
		System.err.println("GCD " + d.gcd(p1q1));
		
		// Step 4: compute h as the inverse of d mod p1q1
		BigInteger h = d.modInverse(p1q1);
		System.out.println("h:" + h);
	}
}
