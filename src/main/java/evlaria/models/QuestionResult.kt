/*
 * Pairs a question id with an answer id and moves the pair between a Parcel, a compact string and
 * a Gson object. fromJson reads back the string toJsonString writes, and the Parcel constructor
 * reads the fields in the order writeToParcel writes them.
 */
package evlaria.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject
import org.json.JSONObject

open class QuestionResult(var questionId: Long, var answerId: Long) : Parcelable {
    open val isLocal: Boolean
        get() = false

    companion object {
        const val PARAM_NAME_QUESTION_ID = "questionId"
        const val PARAM_NAME_ANSWER_ID = "answerId"
        const val NO_ANSWER_ID = 0L

        @JvmField
        val CREATOR: Parcelable.Creator<QuestionResult> = object : Parcelable.Creator<QuestionResult> {
            override fun createFromParcel(parcel: Parcel): QuestionResult {
                return QuestionResult(parcel)
            }

            override fun newArray(size: Int): Array<QuestionResult?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Missing keys default to 0; malformed text makes the JSONObject constructor throw, so
         * null is never returned.
         */
        fun fromJson(json: String): QuestionResult? {
            val obj = JSONObject(json)
            val questionId = obj.optLong(PARAM_NAME_QUESTION_ID, 0)
            val answerId = obj.optLong(PARAM_NAME_ANSWER_ID, 0)
            return QuestionResult(questionId, answerId)
        }
    }

    constructor(parcel: Parcel) : this(0, 0) {
        questionId = parcel.readLong()
        answerId = parcel.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest?.writeLong(questionId)
        dest?.writeLong(answerId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Keys stay unquoted, which the org.json parser accepts: ids 5 and 7 give
     * {questionId:5,answerId:7}.
     */
    fun toJsonString(): String {
        return "{${PARAM_NAME_QUESTION_ID}:%d,${PARAM_NAME_ANSWER_ID}:%d}".format(questionId, answerId)
    }

    fun toJsonObject(): JsonObject {
        val obj = JsonObject()
        obj.addProperty("question_id", questionId)
        // An answer id of NO_ANSWER_ID (0) leaves answer_id out, so only question_id is sent.
        if (answerId != NO_ANSWER_ID) {
            obj.addProperty("answer_id", answerId)
        }

        return obj
    }
}
