/*
 * Runs command-line main methods with System.out redirected to a buffer and checks what they
 * print. run restores the real stream in finally, even when main throws.
 */
package telvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** The command-line programs, run through their main methods. */
class ProgramsTest
{
	private static String run(Runnable main)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void smartComparatorSelfTestSeemsOk()
	{
		assertTrue(run(() -> SmartComparator.main(new String[0])).endsWith("999\nSeems ok\n"));
	}

	@Test
	void keyPairGeneratorPrintsAMatchingPair()
	{
		String line = run(() -> RSAKeyPairGenerator.main(new String[0])).trim();
		// The key pair prints as n:d,n:e in base 36. The test checks that both moduli match, that
		// n has 2048 bits, and that a number encrypted with e and decrypted with d comes back
		// unchanged.
		assertTrue(line.matches("server\\.keypair=[0-9a-z]+:[0-9a-z]+,[0-9a-z]+:[0-9a-z]+"), line);
		String[] numbers = line.substring(line.indexOf('=') + 1).split("[:,]");
		BigInteger n = new BigInteger(numbers[0], 36), d = new BigInteger(numbers[1], 36), e = new BigInteger(numbers[3], 36);
		assertEquals(n, new BigInteger(numbers[2], 36));
		assertEquals(2048, n.bitLength());
		BigInteger message = new BigInteger("123456789");
		assertEquals(message, message.modPow(e, n).modPow(d, n));
	}
}
