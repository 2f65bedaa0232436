/*
 * Network contract: request returns a URI's response as a String, and the two post overloads send
 * either a map plus a Bitmap or name-value pairs.
 */
package com.welvatix.dao;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public interface INetworkDAO {

	public String request(String uri) throws IOException;

	public void post(String uri, HashMap<String, String> map, Bitmap picture)
			throws IOException;

	public void post(String uri, List<NameValuePair> params);

}
