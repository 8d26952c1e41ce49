/*
 * Stand-in for ftp4j's FTPClient (no registry serves ftp4j): only the members that
 * DownLoad.loadFile and UpdateDownLoad.loadFile call, handing the work on to commons-net's FTP
 * client.
 */
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	public void connect(String host, int port) throws IOException {
		ftp.connect(host, port);
	}

	public void login(String user, String password) throws IOException {
		// A refused login throws IOException here, where ftp4j throws its own FTPException.
		if (!ftp.login(user, password)) {
			throw new IOException("login refused: " + ftp.getReplyString());
		}
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
	}

	public void setCharset(String charset) {
		ftp.setControlEncoding(charset);
	}

	public FTPFile[] list() throws IOException {
		org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles();
		FTPFile[] result = new FTPFile[files.length];
		for (int i = 0; i < files.length; i++) {
			// Only the name is carried over, while ftp4j's FTPFile also holds size, type and
			// modification date.
			result[i] = new FTPFile(files[i].getName());
		}
		return result;
	}

	public void changeDirectory(String path) throws IOException {
		if (!ftp.changeWorkingDirectory(path)) {
			throw new IOException("no such directory: " + path);
		}
	}

	public void download(String remoteFileName, File localFile, FTPDataTransferListener listener) throws IOException {
		download(remoteFileName, localFile, 0, listener);
	}

	/** Writes the remote file into localFile from restartAt on, resuming an earlier transfer. */
	public void download(String remoteFileName, File localFile, long restartAt, FTPDataTransferListener listener)
			throws IOException {
		ftp.setRestartOffset(restartAt);
		try (RandomAccessFile out = new RandomAccessFile(localFile, "rw")) {
			out.seek(restartAt);
			InputStream in = ftp.retrieveFileStream(remoteFileName);
			if (in == null) {
				throw new IOException("download refused: " + ftp.getReplyString());
			}
			// A null listener fails here, while ftp4j accepts null and skips the callbacks.
			listener.started();
			byte[] buf = new byte[8192];
			int n;
			try {
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					listener.transferred(n);
				}
			} finally {
				in.close();
			}
			if (!ftp.completePendingCommand()) {
				throw new IOException("transfer not completed: " + ftp.getReplyString());
			}
			listener.completed();
		} catch (IOException e) {
			listener.failed();
			throw e;
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (sendQuitCommand && ftp.isConnected()) {
			ftp.logout();
		}
		ftp.disconnect();
	}
}
