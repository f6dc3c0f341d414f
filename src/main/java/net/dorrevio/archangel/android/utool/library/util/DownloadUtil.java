package net.dorrevio.archangel.android.utool.library.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipInputStream;

import net.dorrevio.archangel.android.utool.library.control.UtoolLog;

public class DownloadUtil {
	private static final String TAG = "DownloadUtil";
	private static final boolean DEBUG = true;

	/**
	 * Downloads url to a temporary "zip_dl" file in the app files dir, then extracts only the
	 * first archive entry into filename. Returns false if reading the archive or closing a stream
	 * fails, or the extracted file is absent afterwards. If the download left no temporary file,
	 * nothing is extracted and false is returned.
	 */
	public static boolean downloadZipFile(Context context, String url,
			String filename) {
		UtoolLog.LogD(DEBUG, TAG, "filename=" + filename + " url=" + url);
		File path = context.getFilesDir();
		File dlfile = new File(path.getPath() + "/zip_dl");
		// Stale files are removed first so the existence checks below reflect only this call.
		if (dlfile.exists()) {
			dlfile.delete();
		}
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
		// ignoreFileSize is true, so a response without Content-Length is accepted. The return
		// value is not used; the temporary file's existence decides.
		downloadFile(url, dlfile.getPath(), true);
		if (dlfile.exists()) {
			ZipInputStream zis = null;
			BufferedOutputStream bos = null;

			byte[] buffer = new byte[4096];
			try {
				zis = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(dlfile)));
				bos = new BufferedOutputStream(new FileOutputStream(file));

				// only the first entry of the archive is extracted
				zis.getNextEntry();
				while (true) {
					int readSize = zis.read(buffer);
					if (readSize == -1) {
						break;
					}
					bos.write(buffer, 0, readSize);
				}

			} catch (Exception e) {
				// a failed extraction removes the partial file, so the check below returns false
				file.delete();
			} finally {
				if (zis != null) {
					try {
						zis.close();
					} catch (IOException e) {
						return false;
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						return false;
					}

				}
			}
			// The temporary archive is removed once extraction ends, whether or not it succeeded.
			if (dlfile.exists()) {
				dlfile.delete();
			}
			if (!file.exists()) {
				return false;
			}
		}
		return file.exists();
	}

	public static boolean downloadFile(String url, String filename) {
		return downloadFile(url, filename, false);
	}

	/**
	 * Fetches url with GET, following redirects, and writes the body to filename. A status other
	 * than 200 or an I/O error returns false and removes the file. Unless ignoreFileSize is set, a missing
	 * Content-Length (-1) also returns false, after the file has been written.
	 */
	public static boolean downloadFile(String url, String filename,
			boolean ignoreFileSize) {
		URL fileurl = null;
		InputStream is = null;
		DataOutputStream dos = null;
		HttpURLConnection connection = null;
		try {
			fileurl = new URL(url);
			UtoolLog.LogD(DEBUG, TAG, "filename=" + filename + " url=" + url);
			connection = (HttpURLConnection) fileurl.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.connect();
			int response = connection.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new IOException();
			}
			int contentLength = connection.getContentLength();
			is = connection.getInputStream();

			File file = new File(filename);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int readSize = 0;
			int total_byte = 0;
			DataInputStream dis = new DataInputStream(is);
			dos = new DataOutputStream(
					new BufferedOutputStream(fos));
			while (-1 != (readSize = dis.read(buffer))) {
				dos.write(buffer, 0, readSize);
				total_byte += readSize;
			}
			dis.close();
			dos.close();
			if (!ignoreFileSize && (contentLength < 0)) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a cut-off file would pass as complete later
			new File(filename).delete();
			return false;
		} finally {
			// Releases the streams when an exception skipped the closes above.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {

				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {

				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return true;
	}

}
