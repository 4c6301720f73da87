/*
 * Turns a string into gzip bytes and back. Both directions use the platform default charset, so
 * text compressed under one default decodes as the same text only under that same default.
 */
package app.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class Gzip {

    public static byte[] compress(String str) throws IOException {
    	ByteArrayOutputStream bytes = 
            new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(bytes));
        gzip.write(str.getBytes());
        // Closing writes the gzip trailer and flushes the buffered stream. Reading the bytes
        // before the close would give truncated data.
        gzip.close();
        return bytes.toByteArray();
     }

     public static String decompress(byte[] compressed) throws IOException {
    	 ByteArrayInputStream bytes = new ByteArrayInputStream(compressed);
         GZIPInputStream gunzip = new GZIPInputStream(bytes);
         InputStreamReader inReader = new InputStreamReader(gunzip);

         BufferedReader br = new BufferedReader(inReader);
         // Each chunk is appended to a new String, so the cost grows with output size squared.
         String decompressed = "";
         char[] chunk = new char[4096];
         int read;
         // Read in chunks, so line terminators come back as they were.
         while((read=br.read(chunk)) != -1) {
        	 decompressed+=new String(chunk, 0, read);
         }
         return decompressed;
     }

}
