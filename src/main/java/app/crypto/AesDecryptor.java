package app.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the AES Decryptor class. It is provided to allow the decryption of
 * Base64-encoded encrypted strings.
 */
public abstract class AesDecryptor {

    /**
     * This method decrypts an incoming encrypted string.
     * @param strToDecrypt The encrypted string to decrypt.
     * @param key The encryption key to be used.
     * @return null in case of error, else the decrypted string is returned.
     */
    static public String decrypt (String strToDecrypt, String key) {
        byte[] fin = null;
        String decryptedString = null;

        try
        {
            SecretKeySpec secretKey = new SecretKeySpec (key.getBytes(), "AES");// generating AES key//
            Cipher cipher = Cipher.getInstance ("AES/ECB/PKCS5Padding");// getting AES/ECB/PKCS5Padding cipher instance//
            cipher.init (Cipher.DECRYPT_MODE, secretKey);// decrypting data with key//
            fin = cipher.doFinal (Base64.decode (strToDecrypt, Base64.NO_WRAP));
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            System.out.println (e.toString ());
        }

        if (fin != null) {
            decryptedString = new String (fin);
        }

        return( decryptedString);// returning string//
    }
}
