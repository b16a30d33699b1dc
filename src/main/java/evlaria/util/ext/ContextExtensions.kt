package evlaria.util.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.Locale

object ContextExtensions {

    /** Opens the dialer with [phoneNumber] filled in; the driver confirms the call. */
    @JvmStatic
    fun dialEmergency(context: Context, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

/** The first locale of the current configuration. */
val Context.locale: Locale
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales.get(0)
    } else {
        @Suppress("DEPRECATION")
        resources.configuration.locale
    }
