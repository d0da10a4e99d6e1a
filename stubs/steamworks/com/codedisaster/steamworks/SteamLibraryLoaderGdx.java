/*
 * A stand-in for steamworks4j's libGDX-based library loader, which Maven Central does not serve.
 * It copies the native library that the steamworks4j jar ships (for this OS) to a temporary folder
 * and loads it from there. It is not the real loader.
 */
package com.codedisaster.steamworks;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SteamLibraryLoaderGdx implements SteamLibraryLoader {

	@Override
	public boolean loadLibrary(String libraryName) {
		boolean windows = System.getProperty("os.name").startsWith("Windows");
		boolean is64 = System.getProperty("os.arch").contains("64");
		String file = windows ? libraryName + (is64 ? "64" : "") + ".dll" : System.mapLibraryName(libraryName);
		try (InputStream in = SteamLibraryLoaderGdx.class.getResourceAsStream("/" + file)) {
			if (in == null) {
				return false;
			}
			File dir = Files.createTempDirectory("steamworks4j").toFile();
			File target = new File(dir, file);
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(target.getAbsolutePath());
			return true;
		} catch (Exception | UnsatisfiedLinkError e) {
			return false;
		}
	}
}
