/*
 * Hashes the prefix followed by the URL as UTF-8 bytes, hex-encodes the digest and appends the
 * result as a query parameter. If hashing fails, the URL is returned unsigned.
 */
package com.symetia.products.telstraone.util;

import android.net.Uri;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a link with a token under the token_prefix that the server sends with it: the URL gets a
 * "token" parameter made of the prefix and the SHA-1 of the prefix and the URL.
 */
public class UrlSigner {

	private static final String TAG = UrlSigner.class.getSimpleName();

	/**
	 * @return the signed URL; null for a null URL, and the URL itself when there is no prefix
	 */
	public static String signUrl(String url, String tokenPrefix) {
		if (url == null || tokenPrefix == null || tokenPrefix.isEmpty()) {
			return url;
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			byte[] buffer = messageDigest.digest((tokenPrefix + url).getBytes("UTF-8"));
			StringBuilder token = new StringBuilder(tokenPrefix);
			for (byte b : buffer) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the first, leaving
				// two lowercase digits per byte. For example, 0x0a becomes "10a" then "0a", and -1
				// becomes "1ff" then "ff".
				token.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
			}
			return Uri.parse(url).buildUpon().appendQueryParameter("token", token.toString()).build().toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			Log.e(TAG, "Unable to sign the URL - leaving it unsigned");
			return url;
		}
	}
}
