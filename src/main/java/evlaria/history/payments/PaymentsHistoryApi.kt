package evlaria.history.payments

import androidx.annotation.WorkerThread
import evlaria.history.payments.models.PaymentsHistoryResponse

/**
 * Fetches the driver's payments history, grouped by day, week or month. Each call blocks and
 * returns null when the request failed.
 */
internal interface PaymentsHistoryApi {
    @WorkerThread
    fun getDailyPaymentsHistory(): PaymentsHistoryResponse?

    @WorkerThread
    fun getWeeklyPaymentsHistory(): PaymentsHistoryResponse?

    @WorkerThread
    fun getMonthlyPaymentsHistory(): PaymentsHistoryResponse?
}
