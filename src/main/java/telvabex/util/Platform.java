/*
 * Reads the OS name, OS version, Java version and CPU architecture system properties once, when
 * the class loads, and turns them into boolean flags that static query methods return. The flags
 * are never recomputed, so every query answers for the JVM it runs in. Several queries combine
 * flags rather than returning one directly, such as a 64-bit Mac test or an XP answer derived as
 * Windows without the Vista flag.
 */
package telvabex.util;

public class Platform
{
	private static final boolean isMacOS;
	private static final boolean isMacOSX;
	private static final boolean isMacOSX10_4;
	private static final boolean isMacOSX10_5;
	private static final boolean isMacOSX10_6;
	private static final boolean isMacOSX10_7;

	private static final boolean isWindows98;
	private static final boolean isJava14;
	private static final boolean isJava15;
	private static final boolean isIntel;
	private static final boolean isWindows;
	private static final boolean isVista;
	private static final boolean isLinux;
	private static final boolean is64Bit;

	static
	{
		// All the final flags are assigned from these four properties in this block only.
		String osname = System.getProperty("os.name");
		String osver = System.getProperty("os.version");
		String java = System.getProperty("java.version");
		String arch = System.getProperty("os.arch");

		isMacOS = osname.startsWith("Mac");
		isMacOSX = osname.equals("Mac OS X");
		// Each version flag needs the exact name "Mac OS X" and then compares the version text
		// with String.compareTo, so any other host gets false for all four.
		isMacOSX10_4 = isMacOSX && osver.compareTo("10.4") >= 0;
		isMacOSX10_5 = isMacOSX && osver.compareTo("10.5") >= 0;
		isMacOSX10_6 = isMacOSX && osver.compareTo("10.6") >= 0;
		isMacOSX10_7 = isMacOSX && osver.compareTo("10.7") >= 0;
		
		isWindows98 = osname.startsWith("Windows 9");
		isJava14 = java.compareTo("1.4") >= 0;
		isJava15 = java.compareTo("1.5") >= 0;
		// These tests read the raw os.arch text: "x86" or "i386" counts as Intel, and any value
		// containing "64", such as "amd64", counts as 64-bit.
		isIntel = arch.endsWith("86");
		isWindows = osname.startsWith("Windows");
		isVista = osver.compareTo("6.0") >= 0;
		is64Bit = arch.indexOf("64") >= 0;
		isLinux = osname.equals("Linux");
	}
	public static boolean isMacOS() { return isMacOS; }
	public static boolean isMac64() { return isMacOS && is64Bit; }
	
	/**
	 * True on Mac or Windows only when the architecture text lacks "64".
	 */
	public static boolean usesQuickTime() { return (isMacOS || isWindows) && !is64Bit; }
	
	public static boolean isMacIntel() { return isMacOS && isIntel; }
	@Deprecated public static boolean isMacCocoa() { return isMacOS && isJava14; }
	@Deprecated public static boolean isMacUnified() { return isMac10_5(); }
	@Deprecated public static boolean isMacCarbon() { return isMacOS && !isJava14; }
	public static boolean isWindows() { return isWindows; }
	
	public static boolean isWindows98() { return isWindows98; }
	public static boolean isWindowsVista() { return isVista; }
	public static boolean isWindowsXP() { return isWindows && !isVista; }
	public static boolean isLinux() { return isLinux; }
	
	@Deprecated public static boolean isMacOS9() { return isMacOS && !isMacOSX; }
	@Deprecated public static boolean isMacOsX() { return isMacOSX; }
	@Deprecated public static boolean isMac10_4() { return isMacOSX10_4; }
	public static boolean isMac10_5() { return isMacOSX10_5; }
	public static boolean isMac10_6() { return isMacOSX10_6; }
	public static boolean isMac10_7() { return isMacOSX10_7; }
	@Deprecated public static boolean isJava14() { return isJava14; }
	public static boolean isJava15() { return isJava15; }
}
