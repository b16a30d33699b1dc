/*
 * Holds a deposit amount together with the ids of the tasks it covers, built either from JSON or
 * from given values.
 */
package evlaria.models.tasks;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NextDepositData {
    public BigDecimal amount;
    public List<Long> taskIds;

    public NextDepositData(@NonNull JSONObject jsonObject) {
        // A missing or non-numeric deposit_amount becomes 0. BigDecimal.valueOf uses the double's
        // string form, so 12.5 stays 12.5.
        amount = BigDecimal.valueOf(jsonObject.optDouble("deposit_amount", 0));
        JSONArray jIds = jsonObject.optJSONArray("task_ids");
        // When task_ids is absent, taskIds stays null. A non-numeric entry is read by optLong as
        // 0.
        if (jIds != null) {
            taskIds = new ArrayList<>(jIds.length());
            for (int i = 0; i < jIds.length(); i++) {
                taskIds.add(jIds.optLong(i));
            }
        }
    }

    public NextDepositData(@NonNull BigDecimal amount, List<Long> taskIds) {
        this.amount = amount;
        this.taskIds = taskIds;
    }
}
