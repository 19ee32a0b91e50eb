/*
 * Gives the app a per-install identifier. The first call on a device writes a random UUID to a
 * file named INSTALLATION in the app's files directory and reports the install through
 * MixPanelManager. The id is then read back from that file once per process and kept in a static
 * field.
 */
package com.cyrotro.picplaypost.utils;

import android.content.Context;

import com.cyrotro.picplaypost.utils.analytics.MixPanelManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {

    private static String installationId = null;

    /**
     * Synchronized so concurrent first calls cannot both create the file; any IO or other failure
     * is rethrown as RuntimeException.
     */
    public synchronized static String getInstallationId(Context context) {

        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeNewInstallationId(installation);

                    // Tracking when app was installed
                    MixPanelManager.getInstance(context).trackAppInstalled(context);
                }

                installationId = readInstallationFile(installation);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return installationId;
    }



    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }



    private static void writeNewInstallationId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
