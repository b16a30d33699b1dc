/*
 * Searches a tree of inventory items, descending into sub-inventories by recursion, either for one
 * item by id or for every item whose scan string matches. The id search stops at the first hit in
 * depth-first order, checking a parent before its children. The scan searches visit the whole tree
 * and return matches in that same parent-then-children order. The four scan variants differ only
 * in exact versus suffix matching and in case sensitivity.
 */
package evlaria.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.util.ext.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class InventoryItemFinder {

    @Nullable
    public static InventoryItem findById(@NonNull Collection<InventoryItem> inventories, long id) {
        for (InventoryItem item : inventories) {
            // Null entries are skipped here at every depth, since each recursive call reuses this
            // loop.
            if (item == null) {
                continue;
            }

            if (item.getId() == id) {
                return item;
            } else if (item.hasSubInventory()) {
                // A miss in a subtree falls through to the next sibling rather than returning null
                // early.
                final InventoryItem result = findById(item.getSubInventory(), id);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    @NonNull
    public static List<InventoryItem> findByScanString(@NonNull Collection<InventoryItem> inventories, @NonNull String scanString) {
        List<InventoryItem> result = new ArrayList<>();

        for (InventoryItem item : inventories) {
            String inventoryScanString = item.getScanString();

            // When StringExtensions.hasEmptyString reports true for the pair, the item is not
            // matched, even if both strings are equal.
            if (StringExtensions.hasEmptyString(scanString, inventoryScanString) ? false : inventoryScanString.equals(scanString)) {
                result.add(item);
            }

            // Children are checked whether or not the parent matched, so a parent and its child
            // with the same scan string both appear in the result.
            if (item.hasSubInventory()) {
                result.addAll(findByScanString(item.getSubInventory(), scanString));
            }
        }

        return result;
    }

    @NonNull
    public static List<InventoryItem> findByPartialScanString(@NonNull Collection<InventoryItem> inventories, @NonNull String scanString) {
        List<InventoryItem> result = new ArrayList<>();

        for (InventoryItem item : inventories) {
            String inventoryScanString = item.getScanString();

            // Suffix match: a scanned "1234" matches an item scan string "ABC1234" but not
            // "1234ABC".
            if (StringExtensions.hasEmptyString(scanString, inventoryScanString) ? false : inventoryScanString.endsWith(scanString)) {
                result.add(item);
            }

            if (item.hasSubInventory()) {
                result.addAll(findByPartialScanString(item.getSubInventory(), scanString));
            }
        }

        return result;
    }

    @NonNull
    public static List<InventoryItem> findByScanStringCaseInsensitive(@NonNull Collection<InventoryItem> inventories, @NonNull String scanString) {
        List<InventoryItem> result = new ArrayList<>();

        for (InventoryItem item : inventories) {
            String inventoryScanString = item.getScanString();

            if (StringExtensions.hasEmptyString(scanString, inventoryScanString) ? false : inventoryScanString.equalsIgnoreCase(scanString)) {
                result.add(item);
            }

            if (item.hasSubInventory()) {
                result.addAll(findByScanStringCaseInsensitive(item.getSubInventory(), scanString));
            }
        }

        return result;
    }

    @NonNull
    public static List<InventoryItem> findByPartialScanStringCaseInsensitive(@NonNull Collection<InventoryItem> inventories, @NonNull String scanString) {
        List<InventoryItem> result = new ArrayList<>();

        for (InventoryItem item : inventories) {
            String inventoryScanString = item.getScanString();

            // Both sides are lowercased with Locale.ROOT so the device language cannot change
            // which items match; "abc12" then matches "XABC12".
            if (StringExtensions.hasEmptyString(scanString, inventoryScanString) ? false : inventoryScanString.toLowerCase(Locale.ROOT).endsWith(scanString.toLowerCase(Locale.ROOT))) {
                result.add(item);
            }

            if (item.hasSubInventory()) {
                result.addAll(findByPartialScanStringCaseInsensitive(item.getSubInventory(), scanString));
            }
        }

        return result;
    }
}
