/*
 * Encrypts and decrypts strings with a key derived from a password and a random salt, and
 * rearranges token strings. encrypt derives the key, encrypts the UTF-8 bytes and returns the
 * Base64 salt and Base64 ciphertext joined by "[". decrypt splits that string, derives the same
 * key from the same password and salt, and reverses the cipher. Both return null on null input, or
 * when any of the listed checked exceptions occurs; those are only printed.
 */
package com.symetia.products.telstraone.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class StringCipher {
	
	public static String encrypt(String password, String cleartext) {
	   	String result = null;
	    
	   	if (cleartext != null) {
	       // salt
	       SecureRandom random = new SecureRandom();
	       // A new 32-byte salt on each call means the same cleartext and password give a
	       // different result every time. The salt travels with the output so decrypt can rebuild
	       // the key.
	       byte salt[] = new byte[32];
	       random.nextBytes(salt);
	       
	       // decrypt repeats these two values; they must stay equal in both methods or existing
	       // ciphertext can no longer be decrypted.
	       final int pbeIterationCount = 320;
	       final int pbeKeyLength = 256;
	       
		   try {
		       // A null password throws NullPointerException here, which is not among the caught
		       // exception types.
		       PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, pbeIterationCount, pbeKeyLength);
		       
		       SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
		       SecretKey key = keyFactory.generateSecret(keySpec);
		       
		       Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		       PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, pbeIterationCount);
		       cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
		       
		       byte[] encVal = cipher.doFinal(cleartext.getBytes("UTF-8"));
		       String encryptedValue = Base64.encodeToString(encVal, Base64.DEFAULT);
		       
		       //return salt
		       String saltString = Base64.encodeToString(salt, Base64.DEFAULT);
		       // "[" is outside the Base64 alphabet, so it cannot appear in either part and
		       // decrypt can split on it unambiguously. Base64.DEFAULT adds line breaks to both
		       // parts, and decoding skips them.
		       result = saltString + "[" + encryptedValue;
		   } catch (UnsupportedEncodingException e) {
		       e.printStackTrace();
		   } catch (IllegalBlockSizeException e) {
		       e.printStackTrace();
		   } catch (BadPaddingException e) {
		       e.printStackTrace();
		   } catch (InvalidKeySpecException e) {
		       e.printStackTrace();
		   } catch (NoSuchAlgorithmException e) {
		       e.printStackTrace();
		   } catch (NoSuchPaddingException e) {
		       e.printStackTrace();
		   } catch (InvalidKeyException e) {
		       e.printStackTrace();
		   } catch (InvalidAlgorithmParameterException e) {
			   e.printStackTrace();
		   }
	   	}
	
	    return result;
	}
	
	public static String decrypt(String password, String encryptedvalue) {
	    String result = null;
	
	   	if (encryptedvalue != null) {
	       // get salt and encrypted string
	       String[] parts = encryptedvalue.split("\\[");
	       
	       // Input without "[" leaves parts with one element, and reading parts[1] then throws
	       // ArrayIndexOutOfBoundsException; malformed Base64 makes decode throw
	       // IllegalArgumentException. No catch below handles either.
	       try {
	           // salt
	           byte[] salt = Base64.decode(parts[0], Base64.DEFAULT);

	           // encrypted string
	           byte[] encrypted = Base64.decode(parts[1], Base64.DEFAULT);
	           
	           final int pbeIterationCount = 320;
	           final int pbeKeyLength = 256;
	           
	           PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, pbeIterationCount, pbeKeyLength);
	
	           SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBCQohuQJA076Ddo992UnhNDE-GGL-SY");
	           SecretKey key = keyFactory.generateSecret(keySpec);
	           
	           Cipher cipher = Cipher.getInstance(key.getAlgorithm());
	           PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, pbeIterationCount);
	           
	           cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
	           
	           // A failure here throws one of the caught exceptions, so result stays null and null
	           // is returned.
	           byte[] clearText = cipher.doFinal(encrypted);
	            
	           result = new String(clearText, "UTF-8");
	       } catch (UnsupportedEncodingException e) {
	           e.printStackTrace();
	       } catch (IllegalBlockSizeException e) {
	           e.printStackTrace();
	       } catch (BadPaddingException e) {
	           e.printStackTrace();
	       } catch (InvalidKeySpecException e) {
	           e.printStackTrace();
	       } catch (NoSuchAlgorithmException e) {
	           e.printStackTrace();
	       } catch (NoSuchPaddingException e) {
	           e.printStackTrace();
	       } catch (InvalidKeyException e) {
	           e.printStackTrace();
	       } catch (InvalidAlgorithmParameterException e) {
	    	   e.printStackTrace();
	       }
	    }
	    
	    return result;
	}

	public static String reorderTokenString(String token)
	{
	    // Tokens of 1 to 10 characters make the substrings below throw
	    // StringIndexOutOfBoundsException, so at least 11 are needed. For "ABCDEFGHIJKLMN" the
	    // parts are "ABC", "IJ", "LMN" and "DEFGH", giving "ABCIJyesLMNDEFGH".
	    if(!TextUtils.isEmpty(token))
	    {
	        String firstPart = token.substring(0, 3);      // 0-2
	        String secondPart = token.substring(8, 10);    // 8-9
	        String thirdPart = token.substring(11, token.length());    // 11-remaining
	        String fourthPart = token.substring(3, 8);    // 3-7
	        
	        // the character at index 10 is dropped and "yes" is inserted in its place
	        return firstPart + secondPart + "yes" + thirdPart + fourthPart;
	    }
	    
	    // Null or empty input gives null, not an empty string.
	    return null;
	}
}
