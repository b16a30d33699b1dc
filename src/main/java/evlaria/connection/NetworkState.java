/*
 * Takes a one-time snapshot of the device's active network and exposes it as immutable public
 * fields. The constructor locates the active Network through findActiveNetwork, reads that
 * network's NetworkInfo and NetworkCapabilities, and derives every field from those two objects.
 * When there is no ConnectivityManager, no active network, or the network is not connected, fields
 * fall back to -1, null, false, UNKNOWN or FAILED. The derived flags build on each other, so
 * resolveConnectionType has to run after connected, wifi and mobile are assigned. toString and
 * toJson render the finished snapshot as text and as a Gson JsonObject.
 */
package evlaria.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class NetworkState {

    /**
     * True only when a NetworkInfo was found and reports isConnected; most other fields take their
     * fallback values when this is false.
     */
    public final boolean connected;

    /**
     * A ConnectivityManager TYPE_* constant, or -1 when not connected.
     */
    public final int networkType;

    @Nullable
    public final String networkTypeName;

    /**
     * A TelephonyManager NETWORK_TYPE_* value for mobile networks, or -1 when not connected.
     */
    public final int networkSubtype;

    @Nullable
    public final String subtypeName;

    /**
     * Read straight from the capabilities without checking connected, so it can be true for a
     * network that is not connected.
     */
    public final boolean trustedNetwork;

    /**
     * Boxed so it can be null below API 23 (M), where the validated check is skipped.
     */
    @Nullable
    public  final Boolean networkValidated;

    public final boolean internetAccess;

    /**
     * True when capabilities exist and lack NOT_METERED; with no capabilities at all it is false.
     */
    public final boolean meteredNetwork;

    public final boolean wifi;

    public final boolean mobile;

    /**
     * Heuristic from isFastNetworkInfo: all connected Wi-Fi counts as fast, and mobile counts as
     * fast only for the listed 3G-and-up subtypes.
     */
    public final boolean fastConnection;

    /**
     * Present only for a connected Wi-Fi network when the WifiManager service is available.
     */
    @Nullable
    public final WifiInfo wifiInfo;

    @Nullable
    public final String wifiSsid;

    @NonNull
    public final NetworkInfo.State networkState;

    /**
     * FAILED whenever not connected, including when no network exists at all.
     */
    @NonNull
    public final NetworkInfo.DetailedState detailedNetworkState;

    @Nullable
    public final String extraInfo;

    @NonNull
    public final ConnectionType connectionType;

    public NetworkState(
            @NonNull Context context,
            @Nullable ConnectivityManager connectivityManager
    ) {
        // Each lookup runs only if the previous one produced something, so a null manager or no
        // active network leaves both info and capabilities null.
        Network theNetwork = connectivityManager == null ? null : findActiveNetwork(connectivityManager);
        NetworkInfo defaultNetworkInfo = theNetwork == null ? null : connectivityManager.getNetworkInfo(theNetwork);
        NetworkCapabilities networkCapabilities = theNetwork == null ? null : connectivityManager.getNetworkCapabilities(theNetwork);

        this.connected = defaultNetworkInfo != null && defaultNetworkInfo.isConnected();
        // Every ternary here relies on connected being true only when defaultNetworkInfo is
        // non-null.
        this.networkType = this.connected ? defaultNetworkInfo.getType() : -1;
        this.networkTypeName = this.connected ? defaultNetworkInfo.getTypeName() : null;
        this.networkSubtype = this.connected ? defaultNetworkInfo.getSubtype() : -1;
        this.subtypeName = this.connected ? defaultNetworkInfo.getSubtypeName() : null;
        this.extraInfo = this.connected ? defaultNetworkInfo.getExtraInfo() : null;
        this.networkState = this.connected ? defaultNetworkInfo.getState() : NetworkInfo.State.UNKNOWN;
        this.detailedNetworkState = this.connected ? defaultNetworkInfo.getDetailedState() : NetworkInfo.DetailedState.FAILED;

        // a network that is not connected is not considered to have internet access
        this.internetAccess =
                this.connected && networkCapabilities != null
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Unlike internetAccess, this is not gated by connected.
        this.trustedNetwork = (networkCapabilities != null
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED));
        this.meteredNetwork = (networkCapabilities != null &&
                !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

        // The VALIDATED capability is only checked on M and newer; older releases report null
        // rather than false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.networkValidated =
                    (networkCapabilities != null &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        } else {
            this.networkValidated = null;
        }

        // These two must be assigned before resolveConnectionType runs, because that method reads
        // the fields rather than the NetworkInfo type.
        this.wifi = this.connected && (defaultNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        this.mobile = this.connected && (defaultNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        this.fastConnection = this.connected && this.isFastNetworkInfo(defaultNetworkInfo);

        // getWifiInfo repeats the null, connected and Wi-Fi checks, so passing a null NetworkInfo
        // is fine.
        this.wifiInfo = this.getWifiInfo(context, defaultNetworkInfo);
        this.wifiSsid = this.wifiInfo == null ? null : this.wifiInfo.getSSID();

        // Assigned last because it depends on connected, wifi and mobile.
        this.connectionType = this.resolveConnectionType(defaultNetworkInfo);
    }

    /**
     * Works on any NetworkInfo, not just the snapshot's own. For example, a connected LTE mobile
     * network returns true, EDGE returns false, and any non-Wi-Fi, non-mobile type returns false.
     * Subtypes numbered above LTE fall to default and report false, while resolveConnectionType
     * counts them as MOBILE_4G.
     */
    public boolean isFastNetworkInfo(@Nullable NetworkInfo networkInfo) {

        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }

        int networkType = networkInfo.getType();
        int subType = networkInfo.getSubtype();

        boolean isFastConnection = false;

        // infer the connection speed..

        if (networkType == ConnectivityManager.TYPE_WIFI) {

            // wi-fi is true only if we are connected to a wifi network

            isFastConnection = true;

        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

            isFastConnection = false;// by default

            switch (subType) {

                case TelephonyManager.NETWORK_TYPE_UMTS: // ~2000-14000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~400-1700 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA: // ~2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA: // ~700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA: // ~1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~5 Mbps

                case TelephonyManager.NETWORK_TYPE_EHRPD:  // ~1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP: // ~10-20 Mbps

                case TelephonyManager.NETWORK_TYPE_LTE: // ~10+ Mbps (can be faster)

                    isFastConnection = true;

                    break;

                // These 2G subtypes fall through to default and stay false.
                case TelephonyManager.NETWORK_TYPE_GPRS: // ~100 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE: // ~50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA: // ~14-64 kbps
                case TelephonyManager.NETWORK_TYPE_1xRTT: // ~50-100 kbps

                default:
                    // defaults to false, with unknown connection type...
                    break;

            }
        }
        return isFastConnection;

    }

    /**
     * Uses the application context to fetch WifiManager. It returns null for a null, disconnected
     * or non-Wi-Fi network, or when the service is unavailable.
     */
    @Nullable
    public WifiInfo getWifiInfo(@NonNull Context context, @Nullable NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                return wifiManager.getConnectionInfo();
            }
        }

        return null;
    }

    /**
     * On M and newer this delegates to getActiveNetwork. Below M it matches the active NetworkInfo
     * against each network's NetworkInfo by extra-info string and returns the first match. It
     * returns null when there is no active info, the active extra info is null, or nothing
     * matches.
     */
    @Nullable
    public final Network findActiveNetwork(@NonNull ConnectivityManager connectivityManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                final Network[] allNetworks = connectivityManager.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null) {
                        String activeExtraInfo = activeNetworkInfo.getExtraInfo();
                        if (activeExtraInfo != null && activeExtraInfo.equals(networkInfo.getExtraInfo())) {
                            return network;
                        }
                    }
                }
            }
            return null;
        }
        return connectivityManager.getActiveNetwork();
    }

    @NonNull
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public boolean hasInternetAccess() {
        return internetAccess;
    }

    public boolean isFastConnection() {
        return fastConnection;
    }

    public boolean isMeteredNetwork() {
        return meteredNetwork;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field, including nulls.
        return "NetworkStateProvider{" +
                "isConnected=" + connected +
                ", connectionType=" + connectionType +
                ", mobile=" + mobile +
                ", wifi=" + wifi +
                ", networkType=" + networkType +
                ", networkTypeName=" + networkTypeName +
                ", networkSubType=" + networkSubtype +
                ", subTypeName=" + subtypeName +
                ", isTrustedNetwork=" + trustedNetwork +
                ", isNetworkValidated=" + networkValidated +
                ", hasInternetAccess=" + internetAccess +
                ", isFastConnection=" + fastConnection +
                ", isMeteredNetwork=" + meteredNetwork +
                ", networkState=" + networkState +
                ", detailedNetworkState=" + detailedNetworkState +
                ", extraInfo=" + extraInfo +
                ", wifiInfo=" + wifiInfo +
                ", wifiSSID=" + wifiSsid +
                '}';
    }

    /**
     * Holds only a subset of the fields. Gson stores null string values as JSON null, so a
     * disconnected snapshot still has every key.
     */
    @NonNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("connected", connected);
        json.addProperty("internet_access", internetAccess);
        json.addProperty("connection_type", connectionType.name());
        json.addProperty("fast_connection", fastConnection);
        json.addProperty("metered", meteredNetwork);
        json.addProperty("net_state", networkState.name());
        json.addProperty("detailed_net_state", detailedNetworkState.name());
        json.addProperty("net_type", networkTypeName);
        json.addProperty("net_subtype", subtypeName);
        json.addProperty("net_info", extraInfo);
        // The ternary boxes to Integer, so the Number overload is used; a non-Wi-Fi snapshot
        // writes null and Wi-Fi writes the link speed in Mbps.
        json.addProperty("wifi_mbps", wifiInfo == null ? null : wifiInfo.getLinkSpeed());

        return json;
    }

    /**
     * Reads the connected, wifi and mobile fields, so it is only meaningful once they are set.
     * Checks run in order: not connected, then Wi-Fi, then mobile subtype buckets. A connected
     * network that is neither Wi-Fi nor mobile is UNKNOWN. 1xRTT and IDEN count as 3G here even
     * though isFastNetworkInfo treats 1xRTT as slow.
     */
    @NonNull
    public final ConnectionType resolveConnectionType(@Nullable NetworkInfo networkInfo) {
        if (networkInfo == null || !connected) {
            return ConnectionType.NOT_CONNECTED;
        }

        if (wifi) {
            return ConnectionType.WIFI;
        }

        if (mobile) {
            int subtype = networkInfo.getSubtype();

            switch (subtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return ConnectionType.MOBILE_2G;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return ConnectionType.MOBILE_3G;

                case TelephonyManager.NETWORK_TYPE_LTE:
                    return ConnectionType.MOBILE_4G;

                default:
                    // For example, a subtype numbered above LTE becomes MOBILE_4G, while
                    // NETWORK_TYPE_UNKNOWN (0) falls through to plain MOBILE.
                    if (subtype >= TelephonyManager.NETWORK_TYPE_LTE) {// subtypes from LTE upwards count as 4g
                        return ConnectionType.MOBILE_4G;
                    }

                    return ConnectionType.MOBILE;
            }
        }

        return ConnectionType.UNKNOWN;
    }

    /**
     * MOBILE is a mobile network with an unrecognised subtype; UNKNOWN is connected but neither
     * Wi-Fi nor mobile.
     */
    public enum ConnectionType {UNKNOWN, NOT_CONNECTED, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE, WIFI}

}
