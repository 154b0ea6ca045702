/*
 * Manages the device's Wi-Fi and hotspot so two devices can share a network. It builds
 * WifiConfiguration objects and joins a network in one of two ways: on Android 10 and later
 * through a WifiNetworkSpecifier request, and otherwise by adding and enabling a saved
 * configuration. It starts or stops the hotspot either through hidden WifiManager methods called
 * by reflection or through the local-only hotspot API. Outcomes are reported as broadcast intents
 * with actions such as CONFIG_ADD, CONNECT_SPECIFIC_NETWORK_TRUE/FALSE and WIFI_AP_ENABLED. The
 * reservation, hotspot configuration and SSID are static, so every instance sees the hotspot that
 * any instance started, and generateQrCode depends on that shared state.
 */
package sia.filetransfer.sharefile.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import net.glxn.qrgen.android.QRCode;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;

import sia.filetransfer.sharefile.appinfo.LabelPair;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.FormatUtils;
import sia.filetransfer.sharefile.utils.Logger;

public class HotspotManager {

    private Context context;
    private WifiManager.WifiLock wifiLock;
    private WifiManager wifiManager;
    private String tag = HotspotManager.class.getSimpleName();
    /**
     * Replaced by a fresh object on every createHotspotConfig call, so a returned configuration is
     * shared with this field until the next call.
     */
    private WifiConfiguration apConfig = null;
    /**
     * The last SSID and key pair encoded by generateQrCode; it survives across calls and is reused
     * when no hotspot configuration is available.
     */
    LabelPair connectionInfo;
    /**
     * Read only by connectToFirstScanResult, which does nothing while this is null or empty.
     */
    private List<ScanResult> scanResults;
    /**
     * Set in onStarted and cleared by onStopped or releaseReservation; while it is non-null,
     * startLocalHotspot does not request another hotspot.
     */
    private static WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * Holds the configuration of whichever hotspot was started last, through startHotspot or the
     * local-only onStarted callback; generateQrCode reads its SSID and key.
     */
    private static WifiConfiguration hotspotConfig;
    private static String hotspotSsid;

    public HotspotManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("LOCK");

    }


    /**
     * Search and return configured network
     */
    private WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String networkSSID) {
        // getConfiguredNetworks can return null, for example when the app may not read saved
        // networks; that case logs a warning and yields null.
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks != null) {
            // Saved networks keep their SSID wrapped in double quotes, so MyAP is compared as
            // "MyAP", while a value that already starts with a quote is used unchanged.
            String quotedPassedSSID = networkSSID.startsWith("\"") ? networkSSID : "\"" + networkSSID + "\"";
            for (final WifiConfiguration config : networks) {
                if (config.SSID.equals(quotedPassedSSID)) {
                    return config;
                }
            }
        } else {
            Logger.w("No wifi networks found");
        }

        return null;
    }

    /**
     * Increase network priority so it attempts connection before others
     */
    private void bumpPriority(WifiConfiguration wc, WifiManager wm) {
        List<WifiConfiguration> list = wm.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration other : list) {
                // Each match raises the priority just above that network's, so after the loop it
                // exceeds every saved priority. For example, with saved priorities 3, 7 and 5 and
                // a start of 0, it becomes 4, then 8, and stays 8.
                if (wc.priority <= other.priority) {
                    wc.priority = other.priority + 1;
                }
            }
        }
    }

    /**
     * Get the IPv4 address of the wlan0 interface
     *
     * @return the address, an empty string if wlan0 has none, or the Wi-Fi connection's address if there is no wlan0 interface
     */
    public static String getWlanIpAddress() {
        Enumeration<NetworkInterface> enumeration = null;
        String wlanIp = null;
        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        StringBuilder ipv4 = new StringBuilder();
        while (enumeration.hasMoreElements()) {
            NetworkInterface networkInterface = enumeration.nextElement();
            ipv4.append(networkInterface.getName() + " ");
            // Only the first interface named wlan0 is examined; the loop stops there whether or
            // not it has an address.
            if (networkInterface.getName().equals("wlan0")) {
                boolean found = false;
                Enumeration<InetAddress> en = networkInterface.getInetAddresses();
                while (en.hasMoreElements()) {
                    InetAddress ip = en.nextElement();
                    /*Extract IPV4 only*/
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        found = true;
                        wlanIp = ip.getHostAddress();
                        break;
                    }
                }
                // An empty string marks that wlan0 exists but has no IPv4 address, so the Wi-Fi
                // connection-info fallback below is skipped.
                if (!found)
                    wlanIp = "";
                break;
            }
        }
        // Without a wlan0 interface, the address comes from the Wi-Fi connection info.
        if (wlanIp == null) {
            WifiManager wm = (WifiManager) AppUtils.getContext().getSystemService(Context.WIFI_SERVICE);
            try {
                // The connection info stores the address as an int, which FormatUtils.intToBytes
                // turns into bytes for InetAddress; if that throws, null is returned.
                wlanIp = InetAddress.getByAddress(FormatUtils.intToBytes(wm.getConnectionInfo().getIpAddress())).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return wlanIp;
    }

    private void releaseReservation() {
        if (hotspotReservation != null) {
            // The close method exists only from Oreo on, so below it the reservation is neither
            // closed nor cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hotspotReservation.close();
                hotspotReservation = null;
            }
        }
    }


    /**
     * Create WifiConfiguration for the intended network, removing any existing configuration with the same SSID
     */
    public WifiConfiguration createHotspotConfig(String ssid, String pswd, int type) {
        // The static SSID is recorded even when the configuration is built to join another
        // device's network, as connectToSsid does.
        hotspotSsid = ssid;
        apConfig = new WifiConfiguration();

        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedGroupCiphers.clear();
        apConfig.allowedKeyManagement.clear();
        apConfig.allowedPairwiseCiphers.clear();
        apConfig.allowedProtocols.clear();

        apConfig.SSID = ssid;

        Log.i("======================", apConfig.SSID);
        // Any saved network with the same SSID is removed first, so a later addNetwork stores a
        // fresh entry instead of clashing with the old one.
        WifiConfiguration con = findConfiguredNetwork(wifiManager, apConfig.SSID);


        if (con != null) {
            Logger.d(tag, "HotSpot Network is Already so Remove that");
            wifiManager.removeNetwork(con.networkId);

        } else {
            Logger.i(tag, "Not Remove Network");
        }

        apConfig.wepTxKeyIndex = 0;
        // Type 1 builds an open network and type 2 builds WPA-PSK with both CCMP and TKIP; any
        // other type leaves key management empty.
        if (type == 1) {
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            // WifiConfiguration expects an ASCII passphrase wrapped in quotes, which is why the
            // callers add them.
            apConfig.preSharedKey = pswd;
            apConfig.status = WifiConfiguration.Status.ENABLED;
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }
        return apConfig;
    }


    /**
     * Connect to a WPA2 network with the given SSID and password and broadcast the result.
     */
    public void connectToSsid(String ssidName, String password) {
        Logger.i(tag, "connetToSSID===>" + ssidName);
        final String networkSSID = ssidName;
        // The quoted SSID and password are used only by the pre-Android-10 path; the specifier
        // below takes the raw values.
        WifiConfiguration config = createHotspotConfig("\"" + networkSSID + "\"", "\"" + password + "\"",
                2);

        final Intent intent = new Intent();

        // CONFIG_ADD is broadcast before any connection attempt, so receivers learn that one has
        // begun.
        intent.setAction("CONFIG_ADD");
        context.sendBroadcast(intent);

        // On Android 10 and later, apps cannot add saved networks, so a network request with a
        // specifier is used instead, and the config above goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

            // configure the Wifi network specifier
            builder.setSsid(networkSSID);
            builder.setWpa2Passphrase(password);

            // Dropping the internet capability lets the request match a peer hotspot that gives no
            // internet access.
            final NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(builder.build())
                    .build();

            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    // Binding the process makes this app's sockets use the peer network even
                    // though the system may keep another network as default; success is not
                    // broadcast on this path.
                    connectivityManager.bindProcessToNetwork(network);
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);

                    // The same intent object is reused with a failure action, and the callback
                    // unregisters itself, so one failure ends the request.
                    intent.setAction("CONNECT_SPECIFIC_NETWORK_FALSE");
                    context.sendBroadcast(intent);
                    connectivityManager.unregisterNetworkCallback(this);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);

                    intent.setAction("CONNECT_SPECIFIC_NETWORK_FALSE");
                    context.sendBroadcast(intent);
                    connectivityManager.unregisterNetworkCallback(this);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();

                    intent.setAction("CONNECT_SPECIFIC_NETWORK_FALSE");
                    context.sendBroadcast(intent);
                    connectivityManager.unregisterNetworkCallback(this);
                }

            });
        } else {
            // Before Android 10 the configuration is saved with raised priority and enabled, and
            // the result picks the broadcast action.
            if (addAndEnableForSsid(config, ssidName)) {
                intent.setAction("CONNECT_SPECIFIC_NETWORK_TRUE");
            } else {
                intent.setAction("CONNECT_SPECIFIC_NETWORK_FALSE");
            }

            context.sendBroadcast(intent);
        }
    }


    /**
     * Disables the Mobile Hotspot; on Oreo and later releases the local-only hotspot unless status is true
     */
    public void setHotspotEnabled(boolean status) {

        try {

            // Below Oreo the status argument is ignored: a running hotspot is switched off through
            // the hidden getWifiApConfiguration and setWifiApEnabled methods, using its current
            // configuration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (isHotspotEnabled()) {
                    Method getConfigMethod = WifiManager.class.getMethod("getWifiApConfiguration");
                    getConfigMethod.setAccessible(true);
                    getConfigMethod.setAccessible(false);

                    WifiConfiguration wifiConfig = (WifiConfiguration) getConfigMethod.invoke(wifiManager);
                    Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    method.invoke(wifiManager, wifiConfig, false);
                }
            } else {
                // From Oreo on, only a false status has an effect, closing the local-only
                // reservation; true leaves everything as it is.
                if (!status) {
                    releaseReservation();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean enableNetworkId(int networkId) {
        // Disconnecting first, then enabling with attemptConnect set to true, moves the device
        // onto the chosen network.
        wifiManager.disconnect();

        return wifiManager.enableNetwork(networkId, true);
    }

    public boolean addAndEnable(WifiConfiguration config) {
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the configuration is rejected.
        if (networkId > -1) {
            if (enableNetworkId(networkId)) {
                Logger.i(tag, "Connect To Wifi");
                return true;
            }

        } else {
            Logger.i(tag, "Network ID not greater than -1");
        }

        // Remove added configuration if not successfully connected
        wifiManager.removeNetwork(networkId);
        return false;
    }

    /**
     * Raise the priority of the configuration, add it and attempt connection
     */
    public boolean addAndEnableForSsid(WifiConfiguration config, String ssid) {
        Log.v(tag, "Add Wifi Network Config");
        // The priority is raised before the add so the stored entry outranks every saved network.
        bumpPriority(config, wifiManager);
        int networkId = wifiManager.addNetwork(config);
        Logger.i(tag, "Network Id==>" + networkId);
        if (networkId != -1) {
            if (enableNetworkId(networkId)) {
                Logger.i(tag, "Connect To Wifi");
                return true;
            } else {
                Logger.i(tag, "Not Connected Wifi");
            }
            // Remove added configuration if not successfully connected
            wifiManager.removeNetwork(networkId);
        }
        return false;
    }

    public void enableWifi() {
        // The hotspot is switched off before client Wi-Fi is turned on.
        if (isHotspotEnabled()) {
            setHotspotEnabled(false);
        }
        if (!isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

    }
    public void startHotspot(WifiConfiguration config) {

        // Client Wi-Fi and any running hotspot are turned off before the hidden setWifiApEnabled
        // call starts the hotspot with the given config.
        if (isWifiEnabled()) {
            disableWifi();
        }
        if (isHotspotEnabled()) {
            setHotspotEnabled(false);
        }

        // generateQrCode reads the running hotspot from here (onStarted stores the local-only one).
        hotspotConfig = config;
        try {
            Method method = WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // Any reflection failure is only printed, so the caller gets no sign that the hotspot
            // did not start.
            method.invoke(wifiManager, config, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableWifi() {
        if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    public boolean isHotspotEnabled() {
        try {
            // isWifiApEnabled is hidden, so it is reached by reflection; any failure reads as
            // false.
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void startLocalHotspot() {
        // When a reservation is already held, no new hotspot is requested; WIFI_AP_ENABLED is
        // broadcast again after 2000 ms.
        if (hotspotReservation != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.sendBroadcast(new Intent("WIFI_AP_ENABLED"));
                }
            }, 2000);
        } else {
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    // With a null Handler, the callbacks are delivered on the main thread.
                    wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {

                        @Override
                        public void onFailed(int reason) {
                            super.onFailed(reason);
                            // A failure is only logged, and no broadcast is sent.
                            Log.v("DANG", "Local Hotspot failed to start" + reason);
                        }

                        @Override
                        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                            super.onStarted(reservation);
                            // The reservation keeps the hotspot alive until it is closed through
                            // releaseReservation.
                            hotspotReservation = reservation;
                            hotspotConfig = hotspotReservation.getWifiConfiguration();
                            Log.v("DANG", " SSID is : "
                                    + hotspotConfig.SSID);

                            hotspotSsid = hotspotConfig.SSID;
                            context.sendBroadcast(new Intent
                                    ("WIFI_AP_ENABLED"));

                        }

                        @Override
                        public void onStopped() {
                            super.onStopped();
                            // Stopped by the system: the next start asks for a new hotspot.
                            hotspotReservation = null;
                            hotspotConfig = null;

                            Log.v("DANG", "Local Hotspot Stopped");
                        }
                    }, null);
                }
            }, 2000);
        }
    }

    public Bitmap generateQrCode() {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The QR code is 250 density-independent pixels square; at a density of 2.0 it is 500 by
        // 500 pixels.
        int size = (int) (250 * scale);
        try {
            // If no hotspot has started, hotspotConfig is null. The exception is swallowed
            // and connectionInfo keeps its earlier value. If that value was never set, Gson
            // encodes it as the text null.
            connectionInfo = new LabelPair(hotspotConfig.SSID, hotspotConfig.preSharedKey);
        } catch (NullPointerException e) {

        }

        Gson json = new Gson();
        // The SSID and key pair is serialised to JSON and becomes the QR code's text, for the
        // joining device to read.
        String connectionQr = json.toJson(connectionInfo);

        return QRCode.from(connectionQr).withSize(size, size).bitmap();
    }

    /**
     * Connect to the first network in the scan results, if any, using the default password.
     */
    public void connectToFirstScanResult() {
        if (scanResults != null && scanResults.size() != 0) {
            // Only the first scan result is used, and it is joined as a WPA network with a fixed
            // quoted passphrase. addAndEnable does not raise the priority, unlike
            // addAndEnableForSsid.
            WifiConfiguration result = createHotspotConfig("\"" + scanResults.get(0).SSID + "\"",
                    "\"" + 12345678 + "\"", 2);
            Logger.e(" HOTSPOT: " + scanResults.get(0));
            addAndEnable(result);
        }

    }
}
