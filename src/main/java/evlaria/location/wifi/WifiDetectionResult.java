/*
 * Holds one snapshot of a Wi-Fi check for a single place. The caller passes in scan records
 * already split into groups, along with the settings and timestamps, and the constructor derives
 * counts and flags from them once. getResult walks those stored values in a fixed priority order
 * to pick a WifiDetection, and toJson and toString both call it to report the outcome next to the
 * raw figures. The last time seen, location and home distance stay writable so callers can attach
 * them after construction. compareTo orders results newest first.
 */
package evlaria.location.wifi;

import app.parsing.json.WifiDetectionSerializer;

import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.logging.BringgLog;
import evlaria.models.WifiDetectionConfig;
import evlaria.models.WifiNetworkScanHistory;
import evlaria.util.TimeUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess"})
public class WifiDetectionResult implements Comparable<WifiDetectionResult>
{
    @NonNull
    public final String placeId;
    @NonNull
    public final Collection<WifiNetworkScanHistory> lastScanNetworks;
    // The counts are read from collection sizes once, in the constructor, so they do not follow
    // later changes to those collections. toJson and toString, by contrast, read
    // placeMatchingNetworks.size() at call time.
    public final int lastScanNetworksCount;
    public final long createdAtMillis;
    // True only for the no-argument constructor, and getResult checks it before anything else.
    public final boolean isEmpty;
    // Null only on an empty result; the full constructor always sets it.
    @Nullable
    public final WifiDetectionConfig config;
    @NonNull
    public final Collection<WifiNetworkScanHistory> connectedScans;
    @NonNull
    public final Collection<WifiNetworkScanHistory> inRangeScans;
    @NonNull
    public final Collection<WifiNetworkScanHistory> notWithinValidLevelRangeScans;
    @NonNull
    public final Collection<WifiNetworkScanHistory> notFoundInLastScan;
    @NonNull
    public final Collection<WifiNetworkScanHistory> expiredPlaceMatchingScans;
    @NonNull
    public final Collection<WifiNetworkScanHistory> placeMatchingNetworks;
    @Nullable
    public final Long oldestScanTimestamp;
    @Nullable
    public final Long mostRecentScanResultTimestamp;
    @Nullable
    public final Long lastDeviceScanTs;
    // Neither constructor sets this, so it stays null until setLastTimeSeen is called. It is the
    // first key compareTo sorts on.
    @Nullable
    public Long lastTimeSeen;

    public final int weakTimesSeenFilteredOutScansCount;
    public final int everConnectedPlaceNetworkCount;
    public final int lastScanKnownNetworksCount;

    public final boolean hasPlaceMatchingNetworks;
    public final boolean allScanResultsExpired;
    public final int inRangeNetworksCount;
    public final int connectedNetworksCount;
    public final long decisionProcessDurationMillis;

    @Nullable
    public Location currentLocation;

    // Left null when the config's regex is empty, and getResult then skips the name check
    // entirely.
    @Nullable
    public Pattern networkNamePattern;

    // Stays -1 until setHomeDistance is called.
    public float homeDistance = -1f;

    // Each result builds its own serializer; toJson uses its gson instance and networksType to
    // turn scan collections into JSON strings.
    @NonNull
    public final WifiDetectionSerializer networkSerializer = new WifiDetectionSerializer();

    // Keeps the passed collections by reference and derives the summary fields from them.
    // rejectedMatchingScans is used only for its size, and expiredScanResultsCount is only
    // compared against the number of last-scan networks.
    public WifiDetectionResult(@NonNull String placeId,
                        @NonNull WifiDetectionConfig config,
                        @NonNull Collection<WifiNetworkScanHistory> placeMatchingNetworks,
                        @NonNull Collection<WifiNetworkScanHistory> connectedScans,
                        @NonNull Collection<WifiNetworkScanHistory> inRangeScans,
                        @NonNull Collection<WifiNetworkScanHistory> notWithinValidLevelRangeScans,
                        @NonNull Collection<WifiNetworkScanHistory> notFoundInLastScan,
                        @NonNull Collection<WifiNetworkScanHistory> rejectedMatchingScans,
                        @NonNull Collection<WifiNetworkScanHistory> expiredPlaceMatchingScans,
                        @NonNull Collection<WifiNetworkScanHistory> lastScanNetworks,
                        int expiredScanResultsCount,
                        int lastScanKnownNetworksCount,
                        int everConnectedPlaceNetworkCount,
                        @Nullable final Long oldestScanTimestamp,
                        @Nullable final Long mostRecentScanResultTimestamp,
                        @Nullable final Long lastDeviceScanTs,
                        long decisionProcessDurationMillis)
    {
        this.placeId = placeId;
        this.lastScanNetworksCount = lastScanNetworks.size();
        this.lastScanNetworks = lastScanNetworks;
        this.createdAtMillis = System.currentTimeMillis();
        this.isEmpty = false;
        this.config = config;
        this.placeMatchingNetworks = placeMatchingNetworks;
        this.connectedScans = connectedScans;
        this.inRangeScans = inRangeScans;
        this.notWithinValidLevelRangeScans = notWithinValidLevelRangeScans;
        this.notFoundInLastScan = notFoundInLastScan;
        this.expiredPlaceMatchingScans = expiredPlaceMatchingScans;
        this.oldestScanTimestamp = oldestScanTimestamp;
        this.mostRecentScanResultTimestamp = mostRecentScanResultTimestamp;
        this.lastDeviceScanTs = lastDeviceScanTs;
        this.everConnectedPlaceNetworkCount = everConnectedPlaceNetworkCount;
        this.lastScanKnownNetworksCount = lastScanKnownNetworksCount;

        this.weakTimesSeenFilteredOutScansCount = rejectedMatchingScans.size();
        this.hasPlaceMatchingNetworks = placeMatchingNetworks.size() > 0;

        // Example: 4 networks in the last scan with 4 expired gives true, and 3 expired gives
        // false. An empty last scan with a count of 0 is also true, but getResult returns
        // DEVICE_SCAN_RESULTS_UNAVAILABLE before it reads this flag.
        this.allScanResultsExpired = expiredScanResultsCount == lastScanNetworks.size();
        this.inRangeNetworksCount = inRangeScans.size();
        this.connectedNetworksCount = connectedScans.size();

        this.decisionProcessDurationMillis = decisionProcessDurationMillis;

        // Pattern.compile throws PatternSyntaxException for an invalid expression, so a bad regex
        // in the config makes this constructor fail.
        String networkNameRegex = config.getNetworkNameRegex();
        if (!TextUtils.isEmpty(networkNameRegex))
        {
            this.networkNamePattern = Pattern.compile(networkNameRegex);
        }
    }

    // Builds a placeholder with placeId "empty", no config, and every collection set to the same
    // immutable empty set. Reads stay non-null, but any attempt to add to those collections
    // throws.
    public WifiDetectionResult()
    {
        this.createdAtMillis = System.currentTimeMillis();
        this.placeId = "empty";
        this.isEmpty = true;
        this.config = null;
        this.notFoundInLastScan =
                this.notWithinValidLevelRangeScans =
                        this.expiredPlaceMatchingScans =
                                this.inRangeScans =
                                        this.lastScanNetworks =
                                                this.connectedScans =
                                                        this.placeMatchingNetworks = Collections
                                                                .emptySet();

        this.oldestScanTimestamp = this.mostRecentScanResultTimestamp =
                lastDeviceScanTs = null;
        this.lastScanNetworksCount = 0;
        this.everConnectedPlaceNetworkCount = 0;
        this.lastScanKnownNetworksCount = 0;
        this.weakTimesSeenFilteredOutScansCount = 0;
        this.hasPlaceMatchingNetworks = false;
        this.allScanResultsExpired = false;
        this.inRangeNetworksCount = 0;
        this.connectedNetworksCount = 0;
        this.decisionProcessDurationMillis = 0;
    }

    @NonNull
    public static WifiDetectionResult empty()
    {
        return new WifiDetectionResult();
    }

    // The checks run in a fixed order and the first one that holds wins, so moving a check changes
    // the outcome whenever several hold at once. Example: connected scans together with an empty
    // last scan return MATCHING_CONNECTED_NETWORK_FOUND, because the connected check comes first.
    @NonNull
    public WifiDetection getResult()
    {
        if (isEmpty || config == null)
        {
            return WifiDetection.SCANNING_UNAVAILABLE;
        }

        boolean foundMatchingWithName = false;
        if (config != null && networkNamePattern != null)
        {
            // The union goes into a HashSet so a record present in both lists is checked once.
            // Null entries are skipped, and only records seen within the config's maximum age are
            // tested.
            Collection<WifiNetworkScanHistory> all = new HashSet<>(lastScanNetworks);
            all.addAll(connectedScans);

            for (WifiNetworkScanHistory scan : all)
            {
                if (scan != null && scan.seenWithTimeRange(config.getMaxTimeMillisSinceLastSeenToConsiderValid()))
                {
                    // find() matches anywhere in the SSID, so an unanchored pattern such as "home"
                    // also matches "my-home-5G".
                    if (networkNamePattern.matcher(scan.getSSID()).find())
                    {
                        foundMatchingWithName = true;
                        break;
                    }
                }
            }
        }
        // A name match outranks every later check, including a place that has no matching
        // networks.
        if (foundMatchingWithName)
        {
            return WifiDetection.MATCHING_NETWORKS_FOUND_BY_REGEX;
        }

        if (!hasPlaceMatchingNetworks)
        {
            return WifiDetection.PLACE_HAS_NO_MATCHING_NETWORKS;
        }

        if (connectedNetworksCount > 0)
        {
            return WifiDetection.MATCHING_CONNECTED_NETWORK_FOUND;
        }

        // Reached only when there are no connected scans; an empty last scan leaves nothing recent
        // to judge by.
        if (lastScanNetworksCount == 0)
        {
            return WifiDetection.DEVICE_SCAN_RESULTS_UNAVAILABLE;
        }

        if (connectedNetworksCount == 0)
        {
            if (allScanResultsExpired)
            {
                return WifiDetection.ALL_SCAN_RESULTS_OUTDATED;
            }
        }

        // The last scan had networks, but none of them are ones the place knows.
        if (lastScanKnownNetworksCount == 0)
        {
            return WifiDetection.NOT_IN_RANGE_ALL_SCANNED_NETWORKS_ARE_DIFFERENT;
        }

        // Example: with a minimum of 2, two in-range networks give
        // MATCHING_NETWORKS_FOUND_IN_RANGE and one gives
        // NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE. A minimum of 0 makes this hold even when
        // nothing is in range.
        if (inRangeNetworksCount >= config.getMinInRangeNetworksForInRangeDetection())
        {
            return WifiDetection.MATCHING_NETWORKS_FOUND_IN_RANGE;
        }

        if (inRangeNetworksCount > 0)
        {
            return WifiDetection.NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE;
        }

        // With nothing in range, known networks heard only outside the valid signal level still
        // get their own outcome instead of plain NOT_IN_RANGE.
        if (notWithinValidLevelRangeScans.size() > 0)
        {
            return WifiDetection.MATCHING_NETWORKS_FOUND_IN_RANGE_BUT_NOT_IN_LEVEL;
        }

        return WifiDetection.NOT_IN_RANGE;
    }

    @NonNull
    public Collection<WifiNetworkScanHistory> getConnectedScans()
    {
        return connectedScans;
    }

    @NonNull
    public Collection<WifiNetworkScanHistory> getInRangeNetworks()
    {
        return inRangeScans;
    }

    @NonNull
    public Collection<WifiNetworkScanHistory> getPlaceMatchingNetworks()
    {
        return placeMatchingNetworks;
    }

    public int getInRangeNetworksCount()
    {
        return inRangeNetworksCount;
    }

    public int getConnectedNetworksCount()
    {
        return connectedNetworksCount;
    }

    public int getWeakTimesSeenFilteredOutScans()
    {
        return weakTimesSeenFilteredOutScansCount;
    }

    public int getLastScanKnownNetworksCount()
    {
        return lastScanKnownNetworksCount;
    }

    public long getDecisionProcessDurationMillis()
    {
        return decisionProcessDurationMillis;
    }

    public int getLastScanNetworksCount()
    {
        return lastScanNetworksCount;
    }

    @Nullable
    public Long getLastTimeSeen()
    {
        return lastTimeSeen;
    }

    // Changing this changes how compareTo ranks the result.
    public void setLastTimeSeen(@Nullable Long ts)
    {
        this.lastTimeSeen = ts;
    }

    public void setCurrentLocation(@Nullable Location currentLocation)
    {
        this.currentLocation = currentLocation;
    }

    @Nullable
    public Long getMostRecentScanResultTimestamp()
    {
        return mostRecentScanResultTimestamp;
    }

    @Nullable
    public Long getLastDeviceScanTs()
    {
        return lastDeviceScanTs;
    }

    public void setHomeDistance(float homeDistanceInMeters)
    {
        this.homeDistance = homeDistanceInMeters;
    }

    @Nullable
    public Location getLocation()
    {
        return currentLocation;
    }

    public float getHomeDistance()
    {
        return this.homeDistance;
    }

    @NonNull
    public JsonObject toJson()
    {
        JsonObject resultObj = new JsonObject();
        // The outcome is recomputed on every call from the pattern and the counts stored at
        // construction.
        WifiDetection detection = getResult();

        resultObj.addProperty("in_region", detection.isWithinWifiRange());
        resultObj.addProperty("detection", detection.name());
        if (lastTimeSeen != null)
        {
            // Date.toString formats in the device's default time zone, so the same timestamp reads
            // differently across zones.
            resultObj.addProperty("last_time_seen", new Date(lastTimeSeen).toString());
        }
        resultObj.addProperty("matching_networks_count", placeMatchingNetworks.size());
        resultObj.addProperty("last_scan_place_networks_count", lastScanKnownNetworksCount);
        resultObj.addProperty("all_results_expired", allScanResultsExpired);
        resultObj.addProperty("scan_duration_millis", decisionProcessDurationMillis);
        resultObj.addProperty("place_connected_network_count", everConnectedPlaceNetworkCount);
        resultObj.addProperty("connected_networks_count", connectedNetworksCount);
        resultObj.addProperty("in_range_network_counts", inRangeNetworksCount);
        resultObj.addProperty("expired_matching_results_count", expiredPlaceMatchingScans.size());
        resultObj.addProperty("known_unseen_on_last_scan_count", notFoundInLastScan.size());

        resultObj.addProperty("created_at", new Date(createdAtMillis).toString());

        if (oldestScanTimestamp != null)
        {
            resultObj.addProperty("oldest_scan", new Date(oldestScanTimestamp).toString());
        }

        if (mostRecentScanResultTimestamp != null)
        {
            resultObj.addProperty("recent_scan", new Date(mostRecentScanResultTimestamp).toString());
        }

        if (lastDeviceScanTs != null)
        {
            resultObj.addProperty("last_device_scan", new Date(lastDeviceScanTs).toString());
        }

        // homeDistance appears only inside this location string, so it is left out whenever no
        // location has been set.
        if (currentLocation != null)
        {
            String currentLoc = currentLocation.getLatitude() + "," + currentLocation.getLongitude() +
                    " ,homeDistance=" + homeDistance +
                    ", accuracy=" + currentLocation.getAccuracy() +
                    ", speed=" + currentLocation.getSpeed();
            resultObj.addProperty("location", currentLoc);
        }

        // serialization failures are logged and stored as null
        String connectedScansJson;
        try
        {
            // Any Throwable is caught, so one collection that fails does not stop the rest of the
            // object being built. Both collections log the same message.
            connectedScansJson = networkSerializer.gson.toJson(connectedScans, networkSerializer.networksType);
        }
        catch (Throwable e)
        {
            BringgLog.error("WifiDetectionSerializer", "error parsing valid networks to json");
            connectedScansJson = null;
        }
        resultObj.addProperty("connected_scans", connectedScansJson);

        String inRangeScansJson;
        try
        {
            inRangeScansJson = networkSerializer.gson.toJson(inRangeScans, networkSerializer.networksType);
        }
        catch (Throwable e)
        {
            BringgLog.error("WifiDetectionSerializer", "error parsing valid networks to json");
            inRangeScansJson = null;
        }
        resultObj.addProperty("in_region_scans", inRangeScansJson);

        return resultObj;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Calls getResult, so it reports the same outcome as toJson. The last device scan is
        // printed with Date formatting, while the other timestamps use TimeUtil.getTimeForLog.
        return "WifiDetectionResult{" +
                "placeId=" + placeId +
                ", result=" + getResult().name() +
                ", lastScan=" + (lastDeviceScanTs == null ? "null" : new Date(lastDeviceScanTs)) +
                ", isEmpty=" + isEmpty +
                ", expired=" + allScanResultsExpired +
                ", placeNetworks=" + placeMatchingNetworks.size() +
                ", lastScanKnownNetworks=" + lastScanKnownNetworksCount +
                ", took=" + decisionProcessDurationMillis +
                ", inRange=" + inRangeNetworksCount +
                ", connected=" + connectedNetworksCount +
                ", everConnected=" + everConnectedPlaceNetworkCount +
                ", ignoredMatching=" + weakTimesSeenFilteredOutScansCount +
                ", created=" + TimeUtil.getTimeForLog(createdAtMillis) +
                ", lastTimeSeen=" + (lastTimeSeen == null ? "null" : TimeUtil.getTimeForLog(lastTimeSeen)) +
                ", oldestScan=" + (oldestScanTimestamp == null ? "null" : TimeUtil.getTimeForLog(oldestScanTimestamp)) +
                ", recentResult=" + (mostRecentScanResultTimestamp == null ? "null" : TimeUtil.getTimeForLog(mostRecentScanResultTimestamp)) +
                '}';
    }

    // Sorts newest first. A result with lastTimeSeen comes before one without, and two that both
    // have it are ordered larger value first. Only when both lack lastTimeSeen does it fall back
    // to mostRecentScanResultTimestamp, using the same rules. Two equal non-null lastTimeSeen
    // values return 0 without consulting the fallback.
    @Override
    public int compareTo(@NonNull WifiDetectionResult wifiDetectionResult)
    {
        // comparator sort in a desc order
        if ((lastTimeSeen == null) && wifiDetectionResult.lastTimeSeen != null)
        {
            return 1;
        }
        else if (wifiDetectionResult.lastTimeSeen == null && lastTimeSeen != null)
        {
            return -1;
        }
        else if (lastTimeSeen != null)
        {
            // Example: 5000 against 3000 gives -Long.compare(5000, 3000) = -1, so the later result
            // sorts first.
            return -Long.compare(lastTimeSeen, wifiDetectionResult.lastTimeSeen);
        }

        // fallback to last time for scan result
        if ((mostRecentScanResultTimestamp == null) && wifiDetectionResult.mostRecentScanResultTimestamp != null)
        {
            return 1;
        }
        else if (wifiDetectionResult.mostRecentScanResultTimestamp == null && mostRecentScanResultTimestamp != null)
        {
            return -1;
        }
        else if (mostRecentScanResultTimestamp != null)
        {
            return -Long.compare(mostRecentScanResultTimestamp, wifiDetectionResult.mostRecentScanResultTimestamp);
        }
        // Reached when both timestamps are null on both sides, or when the recent-scan timestamps
        // are equal.
        return 0;
    }
}
