package telvabex.catdv.server.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telvabex.util.Util;

/**
 * Finds a clip's media on this server. A clip keeps the path its media had on the machine that
 * imported it. The setting catdv.mediapaths maps such paths to this server's, as a list of
 * "from=to" path prefixes separated by ';'. The setting catdv.proxypath names the folder holding
 * proxy copies, which have the media's file name with any extension. Settings are read on every
 * call.
 */
public class MediaLocator {

	/**
	 * @return the paths on this server the media may have, one for each mapping that applies
	 */
	public String[] getCandidatePaths(String path) {
		List<String> paths = new ArrayList<String>();
		String mappings = System.getProperty("catdv.mediapaths");
		if (mappings != null) {
			for (String mapping : mappings.split(";")) {
				int p = mapping.indexOf('=');
				if (p > 0 && path.startsWith(mapping.substring(0, p))) {
					String rest = path.substring(p).replace(Util.guessSeparatorChar(path), File.separatorChar);
					paths.add(mapping.substring(p + 1) + rest);
				}
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * @return the proxy copy of the media, or null if there is none
	 */
	public File locateProxyMedia(String path) {
		String proxyFolder = System.getProperty("catdv.proxypath");
		if (proxyFolder == null)
			return null;
		String name = path.substring(path.lastIndexOf(Util.guessSeparatorChar(path)) + 1);
		int dot = name.lastIndexOf('.');
		String baseName = dot > 0 ? name.substring(0, dot) : name;
		File[] files = new File(proxyFolder).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().equals(baseName) || file.getName().startsWith(baseName + "."))
					return file;
			}
		}
		return null;
	}
}
