/*
 * Derives device identifiers and offers small package and asset helpers. getHashedDeviceId returns
 * the first line of a stored ID file unhashed; without that file it tries the telephony ID from
 * getImei, then the WiFi MAC, then the eth0 MAC, then digits built from Build field lengths, and
 * hashes the result to eight hex characters. getDeviceId returns the telephony ID or
 * getBuildSignature and records in the static permissionDenied flag whether phone-state permission
 * was refused. The asset helpers read through the application context's AssetManager.
 */
package app.geo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.files.Logger2;
import app.files.StoragePaths;

import de.dortetia.synovia.SynoVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

public class DeviceId {

    /*
     * Retrieve the hashed device ID: e.g., "1bb28650"
     *
     * If a TXT file with the old device ID exists in the configuration directory,
     * its trimmed first line is returned unhashed. An empty or unreadable file
     * yields the hash of the ID read so far.
     */
    public static String getHashedDeviceId(Context context) {
        String oldPath = StoragePaths.confDir + "nv-old-id.txt";
        File f = new File(oldPath);
        MessageDigest messagedigest = null;
        String imei = "";

        // When the file exists, the collection fallbacks below are skipped, so a file with no
        // first line, or one that fails to read, leaves imei empty and that empty string is what
        // gets hashed.
        if (f.exists()) {
            BufferedReader br;
            try {
                br = new BufferedReader(new FileReader(f));
                String line = br.readLine();
                if (line != null) {
                    imei = line.trim();
                    br.close();
                    return imei;
                }
                br.close();
            } catch (IOException e) {
                // fall through and hash what has been read so far
            }
        }
        else {
            imei = getImei(context);
            if (imei.length() == 0) {
                // Each fallback runs only while imei is still empty, so the first source that
                // yields anything wins.
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Get WiFi interface MAC address
                String macAddress = "";
                if (wm != null) {
                    if (wm.getConnectionInfo().getMacAddress() != null)
                        macAddress = wm.getConnectionInfo().getMacAddress();
                }
                // Strip ':' separator from hexadecimal MAC address
                imei = macAddress.replace(":", "");
            }
            if (imei.length() == 0) {
                // Fall back to the MAC address of the "eth0" interface
                String str = "";
                try {
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    // Only an interface named eth0, compared case-insensitively, is used; a null
                    // hardware address stops the search with str still empty.
                    for (NetworkInterface intf : interfaces) {
                        if (intf.getName().equalsIgnoreCase("eth0")) {
                            byte[] mac = intf.getHardwareAddress();
                            if (mac == null)
                                break;
                            StringBuilder buf = new StringBuilder();
                            // %02X on a byte prints two uppercase hex digits, with negative bytes
                            // shown unsigned, e.g. -1 becomes FF.
                            for (int idx = 0; idx < mac.length; idx++)
                                buf.append(String.format("%02X:", mac[idx]));
                            if (buf.length() > 0)
                                buf.deleteCharAt(buf.length() - 1);
                            str = buf.toString();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    str = "";
                }
                imei = str.replace(":", "");
            }
            if (imei.length() == 0) {
                // If there is absolutely no device ID that can be gathered from this device,
                // build one based on some device properties
                imei = "";
                // Each Build field adds one digit, its length modulo 10; a MODEL of "Pixel 5" has
                // length 7 and adds 7, while a length of 12 adds 2.
                imei = imei + (Build.BOARD.length() % 10);
                imei = imei + (Build.BRAND.length() % 10);
                imei = imei + (Build.CPU_ABI.length() % 10);
                imei = imei + (Build.DEVICE.length() % 10);
                imei = imei + (Build.MANUFACTURER.length() % 10);
                imei = imei + (Build.MODEL.length() % 10);
                imei = imei + (Build.PRODUCT.length() % 10);
            }
        }
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 or UTF-8 support the collected ID is returned unhashed.
            return imei;
        }
        messagedigest.reset();
        try {
            messagedigest.update(imei.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return imei;
        }
        // Signum 1 keeps the digest positive. toString(16) drops leading zero nibbles, so the
        // eight characters start at the first non-zero hex digit rather than at the digest's first
        // byte.
        BigInteger bigInt = new BigInteger(1, messagedigest.digest());
        String md5Msg = bigInt.toString(16);
        imei = md5Msg.substring(0, 8);
        return imei;
    }


    /**
     * The digits depend only on the lengths of the Build strings, so devices whose fields have
     * equal lengths get the same signature.
     */
    public static String getBuildSignature() {
        String imei = "35";
        imei = imei + (Build.BOARD.length() % 10);
        imei = imei + (Build.BRAND.length() % 10);
        imei = imei + (Build.CPU_ABI.length() % 10);
        imei = imei + (Build.DEVICE.length() % 10);
        imei = imei + (Build.DISPLAY.length() % 10);
        imei = imei + (Build.HOST.length() % 10);
        imei = imei + (Build.ID.length() % 10);
        imei = imei + (Build.MANUFACTURER.length() % 10);
        imei = imei + (Build.MODEL.length() % 10);
        imei = imei + (Build.PRODUCT.length() % 10);
        imei = imei + (Build.TAGS.length() % 10);
        imei = imei + (Build.TYPE.length() % 10);
        imei = imei + (Build.USER.length() % 10);
        return imei; //"35" followed by 13 digits
    }

    /**
     * Written only by getDeviceId on API 23 and later; on older versions it keeps its previous
     * value, false by default.
     */
    public static boolean permissionDenied;

    public static String getDeviceId(Context context){
        // On API 23 and later the runtime READ_PHONE_STATE grant is checked first, and a refusal
        // returns the build signature without querying telephony.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionDenied = false;
            if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
                return getBuildSignature();
            }
        }

        // An empty telephony ID, whether missing, all zeros, a dummy or the result of an
        // exception, also falls back to the build signature.
        return getImei(context).length() == 0 ? getBuildSignature() : getImei(context);
    }

    /**
     * The permission lint check is suppressed because no permission is checked here; callers such
     * as getDeviceId do that.
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return "";
        try {
            if(telephonyManager.getDeviceId() == null)
                return "";
            else if(telephonyManager.getDeviceId().equals("000000000000000"))
                return "";
            else if (!telephonyManager.getDeviceId().contains("12345678")) {
                return telephonyManager.getDeviceId();
            }else
                // IDs containing "12345678" are treated as dummy values
                return "";
        } catch (Exception e) {
            // Any exception from the telephony query yields an empty string, which callers treat
            // as no ID.
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageId) {
        // On API 30 and later the installed-application list is scanned for an exact package name
        // match; any exception is logged and reported as not installed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            try {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(packageId)) {
                        return true;
                    }
                }
                return false;
            }catch(ActivityNotFoundException e) {
                Logger2.logError("SynoVia SE", "Error " + e.getLocalizedMessage());
                return false;
            }
            catch(Exception e){
                Logger2.logError("SynoVia SE", "Error " + e.getLocalizedMessage());
                return false;
            }
        }else{
            try {
                // Below API 30, a NameNotFoundException for the requested package leads to a
                // second lookup of a fixed package name, and true is returned if either lookup
                // succeeds.
                context.getPackageManager().getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            }catch(PackageManager.NameNotFoundException cnfe) {
                //compatibility with old packages
                try{
                    context.getPackageManager().getPackageInfo("com.example.tracker.plugin.sms", PackageManager.GET_ACTIVITIES);
                }catch(PackageManager.NameNotFoundException cnfe1) {
                    return false;
                }
            }
            return true;
        }

    }

    public static String readAssetText(String path) {
        String text="";
        try {
            AssetManager am = SynoVia.getAppContext().getAssets();
            InputStream is = am.open(path);
            // The buffer is sized by available() and filled by a single read call, and the bytes
            // are decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer);
        } catch (IOException e) {
            // On an IOException the trace is printed and the empty initial text is returned.
            e.printStackTrace();
        }

        return text;
    }

    public static boolean copyAsset(String path, String tempPath){
        try {
            AssetManager am = SynoVia.getAppContext().getAssets();
            InputStream is = am.open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The bytes read from the asset are written in one call to tempPath, creating or
            // overwriting that file.
            FileOutputStream fos = new FileOutputStream(new File(tempPath));
            fos.write(buffer);
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from opening, reading or writing is printed and reported as false.
            return false;
        }

        return true;
    }
}
