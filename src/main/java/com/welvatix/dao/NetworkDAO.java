/*
 * Sends GET requests and multipart form posts to the server and returns the reply as UTF-8 text.
 * Both post methods build a field map and optional JPEG bytes, then go through postMultipart. It
 * writes each text field, then the file part, then the closing boundary. read checks the status,
 * drains the body and always disconnects.
 */
package com.welvatix.dao;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Talks to the catalogue server over HttpURLConnection, so Java's http.proxyHost and
 * http.proxyPort settings route every request.
 */
public class NetworkDAO implements INetworkDAO {

	/**
	 * Fixed separator written between parts and named in the Content-Type header.
	 */
	private static final String BOUNDARY = "WelvaTixFormBoundary";
	private static final String IMAGE = "image";

	/**
	 * Returns the reply body; a status of 400 or more throws an IOException.
	 */
	@Override
	public String request(String uri) throws IOException {
		return read((HttpURLConnection) new URL(uri).openConnection());
	}

	/**
	 * Sends the map's pairs and the picture, as a JPEG file part named "image".
	 */
	@Override
	public void post(String uri, HashMap<String, String> map, Bitmap picture) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// On this path the file part is always named image.jpg.
		postMultipart(uri, map, IMAGE + ".jpg", jpeg.toByteArray());
	}

	/**
	 * Sends each pair as a text part, except "image", whose value names a local file that is sent
	 * as a file part.
	 */
	@Override
	public void post(String uri, List<NameValuePair> params) {
		// LinkedHashMap keeps the caller's pair order in the body.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String imagePath = null;
		for (NameValuePair pair : params) {
			// If several pairs are named image, only the last one's file is sent.
			if (IMAGE.equals(pair.getName())) {
				imagePath = pair.getValue();
			} else {
				fields.put(pair.getName(), pair.getValue());
			}
		}
		try {
			// With no image pair, both the name and the bytes are null and no file part is
			// written.
			File image = imagePath == null ? null : new File(imagePath);
			postMultipart(uri, fields, image == null ? null : image.getName(),
					image == null ? null : Files.readAllBytes(image.toPath()));
		} catch (IOException e) {
			// The interface method declares no IOException, so read and send failures are rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}

	private String postMultipart(String uri, Map<String, String> fields, String fileName, byte[] file)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		// Opening the output stream starts the request, so every header must be set before this.
		OutputStream out = connection.getOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Each text part is a boundary line, a disposition header, a blank line, the value and
			// CRLF; for example name plant with value 57 gives --WelvaTixFormBoundary,
			// Content-Disposition: form-data; name="plant", an empty line, then 57.
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
					+ "\"\r\n\r\n" + field.getValue() + "\r\n");
		}
		if (file != null) {
			write(out, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + IMAGE
					+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
			out.write(file);
			write(out, "\r\n");
		}
		// The closing boundary ends with two extra dashes, marking the last part.
		write(out, "--" + BOUNDARY + "--\r\n");
		out.close();
		// The reply is read for its status check; both public post methods drop the text.
		return read(connection);
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(HttpURLConnection connection) throws IOException {
		try {
			int status = connection.getResponseCode();
			// Example: 404 or 500 throws before any body is read, while 200 or 204 goes on.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + connection.getURL());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The whole body is held in memory and decoded as UTF-8 whatever charset the reply
			// declares.
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			// Runs on success and on both thrown paths, releasing the connection.
			connection.disconnect();
		}
	}
}
