package evlaria

import android.content.Context
import androidx.annotation.Keep
import evlaria.customer.ActiveCustomerActionsFactory
import evlaria.customer.ActiveCustomerClient
import evlaria.customer.ActiveCustomerTransportTypeListener
import evlaria.providers.NotificationProvider
import evlaria.tasks.TaskEventListener

/**
 * The start of the "customer as a driver" client: the host app calls [init] once, then
 * [activeCustomerClient]. It shares the SDK's one client of the process with [DriverSdkProvider].
 */
@Keep
object ActiveCustomerSdkProvider {
    private var activeCustomerClient: ActiveCustomerClient? = null

    @Keep
    @JvmStatic
    fun activeCustomerClient(): BringgSdkActiveCustomerClient {
        return activeCustomerClient ?: throw RuntimeException("Sdk must be initialized before getting instance")
    }

    @Keep
    @JvmStatic
    fun init(
        context: Context,
        notificationProvider: NotificationProvider
    ) {
        // Builds the SDK's client the first time, whichever start comes first; later calls reuse it.
        DriverSdkProvider.init(context, notificationProvider)
        if (activeCustomerClient == null) {
            val sdk = DriverSdkProvider.sdkClient!!
            lateinit var client: ActiveCustomerClient
            val actions = ActiveCustomerActionsFactory.getActiveCustomerActions(
                sdk,
                sdk,
                sdk,
                sdk.getTaskActions(),
                sdk.getWaypointActions(),
                sdk.getLoginApi(),
                sdk,
                sdk,
                sdk.getTaskProvider(),
                sdk,
                // every change of the active task reaches the client
                TaskEventListener { task -> client.onActiveTaskUpdate(task) },
                ActiveCustomerTransportTypeListener(sdk.getActivityController()),
                sdk.getSdkExecutors()
            )
            client = ActiveCustomerClient(
                sdk.isLoggedInLiveData(),
                sdk.isShiftActive(),
                sdk,
                actions,
                sdk.getSdkDbStorage()
            )
            // the client's current location follows the SDK's location fixes
            sdk.setLocationListener(client)
            activeCustomerClient = client
        }
    }
}
