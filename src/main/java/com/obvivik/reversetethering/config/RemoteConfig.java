/*
 * Gets the config text over HTTP, keeps it in preferences and turns it into plain text with
 * RsaDecryptor and a key embedded as a string. resolveKey prefers a fresh download and stores it,
 * falling back to the stored copy. getPublicKey reads only the stored copy, and clearConfig blanks
 * it.
 */
package com.obvivik.reversetethering.config;

import android.content.Context;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.Preferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteConfig {
    private static String fetchRemoteConfig() {
        HttpURLConnection con=null;
        InputStream in=null;
        try {
            // The URL comes from the reversetethering.config.url system property, or else the
            // built-in default.
            con=(HttpURLConnection) new URL(System.getProperty("reversetethering.config.url","https://www.dropbox.com/s/YOUR_FILE_ID/config.txt?dl=1")).openConnection();

            // getDate is 0 when the response has no Date header, and such responses are discarded.
            long now=con.getDate();
            if (now==0)
                return null;
            
            // Reject responses whose server date is more than an hour off
            if (Math.abs(System.currentTimeMillis()-now) > 1000*60*60)
                return null;

            in=new BufferedInputStream(con.getInputStream(),1024);
            BufferedReader reader=new BufferedReader(new InputStreamReader(in),1024);

            String line;
            StringBuilder config=new StringBuilder();
            // Lines are joined by single newlines, so a trailing newline is dropped.
            while ((line=reader.readLine())!=null) {
                if (config.length()>0)
                    config.append('\n');
                config.append(line);
            }
            try { in.close(); } catch (Exception ex) { }
            return config.toString();
        } catch(Exception ex) {
            if (in!=null)
                try { in.close(); } catch (Exception iex) { }

            return null;
        }
    }

    public static String getPublicKey(Context ctx) {
        // Null when nothing is stored; otherwise the stored text is decrypted with the same
        // embedded key that resolveKey uses.
        String rcc=loadStoredConfig(ctx);
        if (rcc==null)
            return null;

        String decrypted=RsaDecryptor.decrypt("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCC1ftqxUCxjFjXsMcvaV0qTpI976F5VUg8GxdFbLo37vy1XHmFtMQo2ABGgHxvEOgSeA4ZnozaGvKkq1Ssxc2XGb0NIyoPF9LUiNcyiSJnf6Il3dNDVhFRkd5TJOE4gemZPa77Ca9VI9gnMvl1KW8uLqkMsAdhbROJUBnRhDhZywIDAQAB",rcc);
        return decrypted;
    }

    private static void saveConfig(Context ctx, String config) {
        Preferences prefs=new Preferences(ctx);
        prefs.setString(R.string.pref_key_rcc,config);
    }

    private static String fallbackKey() {
        return null;
    }

    public static String resolveKey(Context ctx) {
        // Only a successful download replaces the stored copy; after a failure the text stored
        // earlier is used.
        String rcc=fetchRemoteConfig();
        if (rcc==null)
            rcc=loadStoredConfig(ctx);
        else
            saveConfig(ctx,rcc);

        // fallbackKey returns null, so with neither a download nor a stored copy the result is
        // null.
        String decrypted=RsaDecryptor.decrypt("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCC1ftqxUCxjFjXsMcvaV0qTpI976F5VUg8GxdFbLo37vy1XHmFtMQo2ABGgHxvEOgSeA4ZnozaGvKkq1Ssxc2XGb0NIyoPF9LUiNcyiSJnf6Il3dNDVhFRkd5TJOE4gemZPa77Ca9VI9gnMvl1KW8uLqkMsAdhbROJUBnRhDhZywIDAQAB",rcc!=null ? rcc : fallbackKey());
        return decrypted;
    }

    public static void clearConfig(Context ctx) {
        saveConfig(ctx,"");
    }

    /**
     * Trimmed so whitespace around the stored text does not reach the decoder.
     */
    private static String loadStoredConfig(Context ctx) {
        Preferences prefs=new Preferences(ctx);
        String config=prefs.getStringPref(R.string.pref_key_rcc);
        return config!=null ? config.trim() : null;
    }
}
