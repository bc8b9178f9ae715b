/*
 * Static helpers that keep no state between calls: zero-digit pattern and join builders, parsers
 * that fall back to a caller's default, a 64-bit value taken from an MD5 digest, a cursor column
 * reader, a storage check, and posting a Runnable to ApplicationLoader's handler. The two
 * DispatchQueue statics are created when the class loads.
 */
package com.fenlabex.cloud;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.fenlabex.view.ApplicationLoader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class Utilities {
	private static final String TAG = "Utilities";

	private static final Integer lock = Integer.valueOf(1);
	public static DispatchQueue globalQueue = new DispatchQueue("globalQueue");
	public static DispatchQueue mediaQueue = new DispatchQueue("mediaQueue");

	/**
	 * Appends integerlen zeros, then a point and fractionlen zeros only if fractionlen is
	 * positive: (3, 2) gives "000.00" and (2, 0) gives "00".
	 */
	public static String patternString(int integerlen, int fractionlen) {
		String pattern = "";
		for (int i = 0; i < integerlen; i++) {
			pattern += "0";
		}
		if (fractionlen > 0) {
			pattern += ".";
			for (int i = 0; i < fractionlen; i++) {
				pattern += "0";
			}
		}
		return pattern;
	}
	
	/**
	 * Joins the strings with glue between them.
	 */
	public static String implode(String glue, String[] pieces) {
		String out = "";
		// An empty array yields "" and one element yields itself with no glue; (",", {"a","b"})
		// gives "a,b".
		if (pieces.length > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(pieces[0]);
			for (int i = 1; i < pieces.length; i++) {
				sb.append(glue).append(pieces[i]);
			}
			out = sb.toString();
		}
		return out;
	}
	
	/**
	 * Joins the integers with glue between them.
	 */
	public static String implode(String glue, ArrayList<Integer> pieces) {
		String out = "";
		if (!pieces.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			Integer tempFriendId = pieces.get(0);
			sb.append(tempFriendId);
			// subList(1, size) is empty for one element, so [7] gives "7"; null elements append as
			// "null".
			for (Integer id : pieces.subList(1, pieces.size())) {
				sb.append(glue).append(id);
			}
			out = sb.toString();
		}
		return out;
	}
	
	public static String parseString( String s, String Default ) {
		if( s != null ) {
			return s;
		}
		return Default;
	}
	
	/**
	 * Null or unparsable text returns Default; unlike the other parsers here, this one logs
	 * nothing.
	 */
	public static long parseLong( String s, long Default ) {
		if( s != null ) {
			try {
				return Long.valueOf( s );
			} catch( NumberFormatException exception ) {}
		}
		return Default;
	}
	
	public static int parseInt( String s, int Default ) {
		if( s != null ) {
			try {
				return Integer.valueOf( s );
			} catch( NumberFormatException exception ) {
				Log.e( TAG, exception.toString() );
			}
		}
		return Default;
	}
	
	public static double parseDouble( String s, double Default ) {
		if( s != null ) {
			try {
				return Double.valueOf( s );
			} catch( NumberFormatException exception ) {
				Log.e( TAG, exception.toString() );
			}
		}
		return Default;
	}
	
	/**
	 * Out-of-range text also falls back: "40000" exceeds 32767, so Short.valueOf throws and
	 * Default is returned.
	 */
	public static short parseShort( String s, short Default ) {
		if( s != null ) {
			try {
				return Short.valueOf( s );
			} catch( NumberFormatException exception ) {
				Log.e( TAG, exception.toString() );
			}
		}
		return Default;
	}
	
	/**
	 * First 8 bytes of the MD5 digest as a big-endian long.
	 */
	public static long get64BitMD5( String s ) {
		long result = 0L;
		try {
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			// getBytes() uses the platform default charset, so non-ASCII input hashes by that
			// charset; a null s throws.
			md.update( s.getBytes() );
			byte[] digest = md.digest();
            int end = 8; 
            for( int index = 0; index < end; ++index ) {
                result <<= 8; 
                // Masking with 0xFFL stops negative bytes from sign-extending: bytes 0x01, 0xFF
                // give 0x01FF after two steps, and eight steps fill all 64 bits.
                result |= ( digest[ index ] & 0xFFL ); 
            }//for
		} catch( NoSuchAlgorithmException exception ) {
			Log.e( TAG, exception.toString() );
		}//try
		return result;
	}
	
	public static String getColumnValue( Cursor cursor, String columnName ) {
		int columnIndex = cursor.getColumnIndex( columnName );
		// getColumnIndex gives -1 for an unknown column, so the caller receives null and must
		// check for it.
		if( columnIndex != -1 ) {
			return cursor.getString( columnIndex );
		} else {
			Log.e( TAG, "Invaild column name: " + columnName );
			return null;
		}
	}
	
	public static boolean hasStorage() {
		boolean ret = false;
		String state = Environment.getExternalStorageState();
		// Read-only media also counts, so true does not mean writable.
		if( Environment.MEDIA_MOUNTED.equals(state) ) {
			ret = true;
		} else if( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {	
			ret = true;
		} 
		return ret;
	}
	 
    public static void RunOnUIThread( Runnable runnable ) {
        // post queues the Runnable and returns at once; it runs later on the thread of
        // ApplicationLoader.applicationHandler, not inside this call.
        synchronized( lock ) {
            ApplicationLoader.applicationHandler.post( runnable );
        }
    }
}
