/*
 * Computes a file's MD5 digest as a 32-character lowercase hex string, reading the file in 8 KB
 * chunks and returning null when it cannot be read or MD5 is unavailable.
 */
package com.privomex.jetcam2.DVRServer;

import com.privomex.jetcam2.Log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Calculator {

    public static String calculateMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            FileInputStream fis = new FileInputStream(file);
            byte[] byteArray = new byte[8192];
            int bytesCount;
            // read returns -1 at end of file, which ends the loop.
            while ((bytesCount = fis.read(byteArray)) > 0) {
                digest.update(byteArray, 0, bytesCount);
            }

            fis.close();

            byte[] bytes = digest.digest();
            // Signum 1 treats the digest as non-negative, so toString(16) has no minus sign but
            // drops leading zeros. For example, a digest starting with byte 0x0f yields 31 digits,
            // which the padding below restores to 32.
            BigInteger bigInt = new BigInteger(1,bytes);
            // Left-pad the hex digest with zeros to 32 characters
            String output = String.format("%32s", bigInt.toString(16)).replace(' ', '0');
            Log.d("MD5Calculator", "output = " + output);
            return output;
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
