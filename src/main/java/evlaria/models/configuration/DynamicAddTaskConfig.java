/*
 * Keeps an ordered list of field keys for adding a task. The list is filled in one of three ways:
 * with the two defaults (zip code, then scheduled time), copied item by item from a JSON array, or
 * read back from a Parcel. writeToParcel and the Parcel constructor must stay symmetric, because
 * writeList and readList carry the list in the same order.
 */
package evlaria.models.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DynamicAddTaskConfig implements Parcelable {
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_SCHEDULED_AT = "scheduled_at";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_CUSTOMER_NAME = "customer_name";
    public static final String FIELD_CUSTOMER_ID = "customer_id";
    public static final String FIELD_EXTERNAL_ID = "external_id";
    public static final String FIELD_ZIP_CODE = "zipcode";
    public static final String FIELD_SCAN_CODE = "scan";
    public static final String FIELD_PICKUP_DROP_OFF = "pickup_dropoff_option";
    public static final String FIELD_TIME_WINDOW = "time_window";
    public static final String FIELD_SERVICE_PLAN = "service_plan";
    private List<String> fieldsList;

    public static final Creator<DynamicAddTaskConfig> CREATOR = new Creator<DynamicAddTaskConfig>() {
        @Override
        public DynamicAddTaskConfig createFromParcel(Parcel in) {
            return new DynamicAddTaskConfig(in);
        }

        @Override
        public DynamicAddTaskConfig[] newArray(int size) {
            return new DynamicAddTaskConfig[size];
        }
    };

    public DynamicAddTaskConfig() {
        fieldsList = new ArrayList<>();
        addDefaultFields();
    }


    /**
     * A null array falls back to the defaults, but an empty array gives an empty list with no
     * defaults added. Each item is stored as its string form from optString, so the order and any
     * duplicates in the array are kept.
     */
    public DynamicAddTaskConfig(JSONArray jsonArray) {
        fieldsList = new ArrayList<>();

        if (jsonArray == null){
            addDefaultFields();
            return;
        }

        for (int i=0; i < jsonArray.length(); i++){
            fieldsList.add(jsonArray.optString(i));
        }
    }

    public DynamicAddTaskConfig(Parcel in) {
        fieldsList = new ArrayList<String>();
        in.readList(fieldsList, String.class.getClassLoader());
    }

    /**
     * Appends without checking what is already there, so calling this on a list that already holds
     * the defaults adds both keys a second time. Being final, it cannot be overridden, so the
     * constructor call always runs this body.
     */
    public final void addDefaultFields() {
        fieldsList.add(FIELD_ZIP_CODE);
        fieldsList.add(FIELD_SCHEDULED_AT);
    }


    /**
     * Returns the live list, so a caller's changes alter this config and what it later writes to a
     * Parcel.
     */
    public List<String> getFieldsList() {
        return fieldsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(fieldsList);
    }
}
