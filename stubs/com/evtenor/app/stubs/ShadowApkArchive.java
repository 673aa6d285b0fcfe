package com.evtenor.app.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stands in for Android's reading of an APK's signing certificates (PackageManager.getPackageArchiveInfo with
 * GET_SIGNATURES), which Robolectric's package manager does not do: the archive is parsed as Robolectric parses it,
 * and its signatures are the certificates that verify every entry of its JAR (v1) signature; none if unsigned.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkArchive extends ShadowApplicationPackageManager {

    @Override
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0)
            return info;
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] signers = null;
            byte[] buf = new byte[8192];
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
                    continue;
                try (InputStream in = jar.getInputStream(entry)) { // reading verifies the entry
                    while (in.read(buf) > 0) { }
                }
                Certificate[] certs = entry.getCertificates();
                if (certs == null)
                    return info; // an entry no one signed: no signatures
                signers = certs;
            }
            if (signers != null) {
                List<Signature> list = new ArrayList<>();
                for (Certificate c : signers)
                    list.add(new Signature(c.getEncoded()));
                info.signatures = list.toArray(new Signature[0]);
            }
        } catch (Exception broken) {
            return null;
        }
        return info;
    }
}
