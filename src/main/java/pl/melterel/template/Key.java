/*
 * Supplies the public key from AppConfig, decoding it lazily on the first getKey call and caching
 * the result in a static field.
 */
package pl.melterel.template;

import android.util.Log;

public class Key {
	private static final String TAG = "Key";
	
	private static String pkey;
	
	public static void encoode() {
		String publicKey = "";
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < publicKey.length(); i++) {
			// Writes each character's code plus 2 as hex, the inverse of the step in decode.
			res.append(Integer.toHexString((int)publicKey.charAt(i) + 2));
		}

		Log.d(TAG, res.toString());
	}
	
	private static void decode() {
        StringBuilder res = new StringBuilder();

        // Each character is stored as two hex digits, shifted by 2
        String ekey = AppConfig.getPublicKey();
        for (int i = 0; i < ekey.length(); i += 2) {
            int code = Integer.valueOf(ekey.substring(i, i + 2), 16) - 2;
            res.append((char)code);
        }
        
        pkey = res.toString();
	}
	
	public static String getKey() {
		if (pkey == null)
			decode();
		
		return pkey;
	}
}
