/*
 * Holds a question and its answer choices, each a text plus a go-to id, read from JSON or restored
 * from a Parcel. The Parcel constructor first runs the JSON constructor on an empty object, then
 * overwrites both fields. writeToParcel and that constructor must keep the same field order:
 * question, then answers.
 */
package evlaria.models

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ParcelCreator")
open class QuestionActionData(json: JSONObject) : Parcelable {
    var question = json.optString(PARAM_NAME_QUESTION)
    var answers = parseAnswers(json.optJSONArray(PARAM_NAME_ANSWERS))

    fun parseAnswers(json: JSONArray?): List<Answer> {
        val results = arrayListOf<Answer>()
        if (json == null) return results
        val length = json.length()
        // opt returns null for an index past the end, so that index is skipped; a non-object entry
        // makes the cast throw.
        for (i in 0..length) {
            json.opt(i)?.let {
                results.add(Answer(it as JSONObject))
            }
        }

        return results
    }

    @Parcelize
    data class Answer(val text: String, val goToId: Long) : Parcelable {
        constructor(json: JSONObject) : this(json.optString(PARAM_NAME_TEXT), json.optLong(PARAM_NAME_GO_TO_ID))

        companion object {
            const val PARAM_NAME_TEXT = "text"
            const val PARAM_NAME_GO_TO_ID = "go_to_id"
        }
    }

    companion object CREATOR : Parcelable.Creator<QuestionActionData> {
        const val PARAM_NAME_QUESTION = "question"
        const val PARAM_NAME_ANSWERS = "answers"

        override fun createFromParcel(parcel: Parcel): QuestionActionData {
            return QuestionActionData(parcel)
        }

        override fun newArray(size: Int): Array<QuestionActionData?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this(JSONObject()) {
        question = parcel.readString()
        // readList refills answers in the order writeList wrote them, using Answer's class loader
        // to rebuild each one.
        answers = arrayListOf<Answer>().apply {
            parcel.readList(this, Answer::class.java.classLoader)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(question);
        dest.writeList(answers);
    }

    override fun describeContents(): Int {
        return 0
    }
}
