/*
 * Exports calendars and, for a full backup, also preferences and locations into one JSON object.
 * It writes that object compressed and AES-CBC encrypted, behind a header with the IV and a masked
 * copy of the random key. readBackup reads the same layout in reverse, imports whichever sections
 * are present and builds a readable summary per section. Sections succeed or fail one by one, but
 * a failed stream step makes either call return null.
 */
package app.core;

import android.content.ContextWrapper;

import com.crashlytics.android.Crashlytics;
import com.nortetec.hebdate.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsBackup {

    /**
     * Applied byte by byte to the key on write and again on read; both sides must use the same
     * table for a backup to open.
     */
    private static final byte[] XOR_MASK = new byte[]{
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0};

    // Writes the backup as GZIP'd JSON, AES encrypted.
    // Returns null if writing failed, otherwise the parts that failed (empty when all succeeded)
    public static String writeBackup(ContextWrapper context, OutputStream destinationStream, boolean isCalendarsOnly) {
        // Export failures only add text here; the JSON still holds the sections that succeeded and
        // is written anyway.
        String retVal = "";
        if (destinationStream == null)
            return null;
        final JSONObject backupObject = new JSONObject();

        // EXPORT CALENDARS
        try {
            CalendarBackup backup = new CalendarBackup();
            JSONObject calendarsBackup = backup.exportCalendars(context, isCalendarsOnly);
            backupObject.put("key_calendars", calendarsBackup);
        } catch (JSONException e) {
            retVal += "Failed: Backup Calendar\n";
            Crashlytics.logException(e);
        }

        if (!isCalendarsOnly) { // always full if not calendars only
            try {
                PrefsBackup backup = new PrefsBackup();
                JSONObject prefsBackup = backup.exportPrefs(context);
                backupObject.put("key_prefs", prefsBackup);
            } catch (JSONException e) {
                retVal += "Failed: Backup Prefs\n";
                Crashlytics.logException(e);
            }

            try {
                LocationBackup backup = new LocationBackup();
                JSONObject locationsBackup = backup.exportLocations();
                backupObject.put("key_locations", locationsBackup);
            } catch (JSONException e) {
                retVal += "Failed: Backup Locations\n";
                Crashlytics.logException(e);
            }
        }

        // stream layout: GZIP(CIP(destination))

        CipherOutputStream cipherOutputStream = null;
        GZIPOutputStream gzOutputStream = null;

        try {
            // A fresh 128-bit key and IV are drawn for every backup, so two backups of the same
            // data differ.
            SecureRandom random = new SecureRandom();

            byte[] gKey = new byte[16];
            random.nextBytes(gKey);

            byte[] iv = new byte[16];
            random.nextBytes(iv);

            SecretKeySpec secretKeySpec = new SecretKeySpec(gKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            // the IV and the masked key are stored ahead of the encrypted data

            byte[] gKeyComplement = new byte[16]; // c = k ^ MASK, reversed
            // Byte i of the masked key is stored at position 15 - i, e.g. key byte 0 is stored
            // last; readBackup reads it back from the mirrored index.
            for (int i = 0; i < 16; ++i) {
                byte key = gKey[i];
                byte mask = XOR_MASK[i];
                byte xor = (byte) (key ^ mask); // lowest 8 bits
                gKeyComplement[(gKeyComplement.length - i) - 1] = xor;
            }

            // File layout: 16 IV bytes, 16 masked key bytes, then the cipher stream; both header
            // writes go to the raw stream before any wrapper exists.
            destinationStream.write(iv);
            destinationStream.write(gKeyComplement);

            cipherOutputStream = new CipherOutputStream(destinationStream, cipher);
            gzOutputStream = new GZIPOutputStream(cipherOutputStream);

            String jsonString = backupObject.toString(); // no indent
            // getBytes uses the platform default charset, and readBackup decodes with
            // ByteArrayOutputStream.toString, also the default, so the two must agree.
            byte[] bytes = jsonString.getBytes();
            gzOutputStream.write(bytes);
            // flush does not finish the GZIP trailer or the cipher padding; the close in finally
            // completes both.
            gzOutputStream.flush();
        } catch (Exception e) {
            Crashlytics.logException(e);
            // Any failure in key setup or writing throws away the section report and returns null.
            retVal = null;
        } finally {
            try {
                // Closing the outer GZIP stream also closes the cipher stream and the destination
                // beneath it, so one close is enough.
                if (gzOutputStream != null)
                    gzOutputStream.close();
                else if (cipherOutputStream != null)
                    cipherOutputStream.close();
            } catch (IOException e) { /* failed ?! */
            }
        }
        return retVal;
    }

    public static String readBackup(android.content.ContextWrapper mainContext, InputStream sourceInputStream) {
        // Stays null unless the file decrypts, decompresses and parses and every section present
        // has been imported.
        String retVal = null;
        CipherInputStream cis = null;
        GZIPInputStream gzis = null;
        try {
            String file = null;
            {
                byte[] iv = new byte[16];
                byte[] gcKey = new byte[16];

                // The first 32 bytes are read as the IV, then the masked key, matching
                // writeBackup's header.
                sourceInputStream.read(iv);
                sourceInputStream.read(gcKey);

                byte[] gKey = new byte[16];

                // Reverses the write step: reading position 15 - i and masking again restores key
                // byte i.
                for (int i = 0; i < 16; ++i) {
                    byte key = gcKey[(gcKey.length - i) - 1];
                    byte mask = XOR_MASK[i];
                    byte uncompl = (byte) (key ^ mask);
                    gKey[i] = uncompl;
                }

                SecretKeySpec secretKeySpec = new SecretKeySpec(gKey, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

                cis = new CipherInputStream(sourceInputStream, cipher);
                // Decryption feeds decompression, the reverse of the write order; an exception
                // from either stream is caught below and leaves the result null.
                gzis = new GZIPInputStream(cis, 1024);
                ByteArrayOutputStream allResult = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int read;
                while ((read = gzis.read(bytes)) != -1) {
                    allResult.write(bytes, 0, read);
                }

                // JSON...
                StringBuilder importInfo = new StringBuilder();
                file = allResult.toString();
                JSONObject jsonObject = new JSONObject(file);

                // optJSONObject returns null for a missing section, so a calendars-only backup
                // skips locations and prefs.
                final JSONObject calendarsBackup = jsonObject.optJSONObject("key_calendars");
                ArrayList<BackupHelper.ImportStats> importStats = new ArrayList<>();
                if (calendarsBackup != null) {
                    CalendarBackup backup = new CalendarBackup();
                    // On success each ImportStats entry adds its own described paragraph; on
                    // failure a single generic calendar failure line is added instead.
                    boolean successful = backup.importCalendars(mainContext, calendarsBackup, importStats);
                    if (successful) {
                        for (BackupHelper.ImportStats importStat : importStats) {
                            String subPartDescribed = importStat.describe(mainContext.getResources());
                            importInfo.append(subPartDescribed).append("\n\n");
                        }
                    } else {
                        importInfo.append(mainContext.getString(R.string.label_calendar)).append(": \t").append(mainContext.getString(R.string.failure)).append("\n\n");
                    }
                }
                importStats.clear();

                final JSONObject locationsBackup = jsonObject.optJSONObject("key_locations");
                if (locationsBackup != null) {
                    LocationBackup backup = new LocationBackup();
                    boolean successful = backup.importLocations(mainContext, locationsBackup, importStats);
                    if (successful) {
                        for (BackupHelper.ImportStats importStat : importStats) {
                            importInfo.append(importStat.describe(mainContext.getResources())).append("\n\n");
                        }
                    } else {
                        importInfo.append(mainContext.getString(R.string.label_location)).append(": \t").append(mainContext.getString(R.string.failure)).append("\n\n");
                    }
                }
                importStats.clear();

                // Settings are imported last and report only success or failure, with no detailed
                // stats.
                final JSONObject prefsBackup = jsonObject.optJSONObject("key_prefs");
                if (prefsBackup != null) {
                    PrefsBackup backup = new PrefsBackup();
                    boolean successful = backup.importPrefs(mainContext, prefsBackup);
                    String failtext = mainContext.getString(successful ? R.string.success : R.string.failure);
                    importInfo.append(mainContext.getString(R.string.label_settings)).append(": \t").append(failtext).append("\n\n");
                }

                // Sections appear in the order calendars, locations, settings, each followed by a
                // blank line.
                retVal = importInfo.toString();
            }

        } catch (IOException e) {
            Crashlytics.logException(e);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            try {
                // Closing gzis also closes cis and the caller's source stream.
                if (gzis != null)
                    gzis.close();
                if (cis != null)
                    cis.close();
            } catch (IOException e) { /* failed ?! */
            }
        }

        return retVal;
    }
}
