/*
 * Stand-in for ftp4j's FTPFile (no registry serves ftp4j): the one member DownLoad reads.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {
	private final String name;

	FTPFile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
