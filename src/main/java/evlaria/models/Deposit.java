/*
 * Represents a deposit record, parsed from server JSON or created from a NextDepositData with only
 * its amount set. A deposit counts as done once it has a deposit time, and as valid once it has a
 * non-zero id and a uuid. Besides full equality, it offers a looser paraphrasedEquals that matches
 * external ids only by their trailing characters. It also has helpers that shorten or pad the
 * external id for display.
 */
package evlaria.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import evlaria.models.tasks.NextDepositData;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;

public class Deposit {
    private long id;
    private String uuid;
    private String externalId;
    private String depositedAt;
    private String slipImageUrl;
    private BigDecimal amount;

    /**
     * Prefix shown before an external id of up to four characters.
     */
    public static final String PARAPHRASED_ID_FILLER_START = "xxxxxxxxxxxx";
    private static final int PARAPHRASED_ID_LENGTH = 4;

    public Deposit(long id, String uuid, String externalId, String slipImageUrl, String depositTimeZ, BigDecimal amount) {
        this.id = id;
        this.uuid = uuid;
        this.externalId = externalId;
        this.slipImageUrl = slipImageUrl;
        this.depositedAt = depositTimeZ;
        this.amount = amount;
    }

    /**
     * A JSON null deposited_at becomes an empty string, so isDone reports false; other values go
     * through the time-zone adjustment. A missing deposit_amount gives zero. The amount keeps the
     * scale that BigDecimal.valueOf gives the double, not the two-decimal scale that setAmount
     * applies.
     */
    public Deposit(@NonNull JSONObject jsonObject) {
        this(
                jsonObject.optLong("id"),
                jsonObject.optString("uuid"),
                jsonObject.optString("external_id"),
                jsonObject.optString("slip"),
                jsonObject.optString("deposited_at").equals(JSONObject.NULL.toString())
                        ? ""
                        : TimeUtil.AdjustTZForServerTimeString(jsonObject.optString("deposited_at")),
                BigDecimal.valueOf(jsonObject.optDouble("deposit_amount", 0))
        );
    }

    /**
     * Only amount is set; id stays 0 and the string fields stay null, so isValid and isDone both
     * return false.
     */
    public Deposit(@NonNull NextDepositData nextDepositData) {
        this.amount = nextDepositData.amount;
    }

    public boolean isDone() {
        return !TextUtils.isEmpty(depositedAt);
    }

    public boolean isValid() {
        return id != 0 && !TextUtils.isEmpty(uuid);
    }

    public String getParaphrasedExternalId() {
        return Utils.getLastChars(externalId, PARAPHRASED_ID_LENGTH);
    }

    /**
     * Ids of one to four characters get the filler prefix, for example "1234" becomes the filler
     * followed by "1234"; longer, empty or null ids come back unchanged.
     */
    public String getExternalIdForView() {
        if(!TextUtils.isEmpty(externalId) && externalId.length() <= PARAPHRASED_ID_LENGTH){
            return PARAPHRASED_ID_FILLER_START + externalId;
        }

        return externalId;
    }

    public long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getSlipImageUrl() {
        return slipImageUrl;
    }

    public void setSlipImageUrl(String slipImageUrl) {
        this.slipImageUrl = slipImageUrl;
    }

    public String getDepositedAt() {
        return depositedAt;
    }

    public void setDepositedAt(String depositTimeZ) {
        this.depositedAt = depositTimeZ;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Rounds to two decimals half-up, for example 10.005 becomes 10.01 and 10.004 becomes 10.00.
     */
    public void setAmount(@NonNull BigDecimal amount) {
        this.amount = amount.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Matches id, amount, uuid and deposit time, but compares external ids only through
     * getParaphrasedExternalId and ignores the slip image URL. Amounts use BigDecimal.equals,
     * which checks scale, so 10.0 and 10.00 do not match.
     */
    public boolean paraphrasedEquals(Deposit obj) {
        if (obj == null) return false;

        if (this.id != obj.id)
            return false;

        if (!obj.amount.equals(amount)) {
            return false;
        }

        if (!uuid.equals(obj.uuid)) {
            return false;
        }

        if (!getParaphrasedExternalId().equals(obj.getParaphrasedExternalId())) {
            return false;
        }

        if (!depositedAt.equals(obj.depositedAt)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Deposit deposit = (Deposit) o;

        if (id != deposit.id) return false;
        if (!amount.equals(deposit.amount)) return false;
        if (!uuid.equals(deposit.uuid)) return false;
        if (!externalId.equals(deposit.externalId)) return false;
        if (!slipImageUrl.equals(deposit.slipImageUrl)) return false;
        return depositedAt.equals(deposit.depositedAt);
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + uuid.hashCode();
        result = 31 * result + externalId.hashCode();
        result = 31 * result + slipImageUrl.hashCode();
        result = 31 * result + depositedAt.hashCode();
        result = 31 * result + amount.hashCode();
        return result;
    }
}
