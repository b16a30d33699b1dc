/*
 * Defines how a password is stored encrypted under a named key and how stored credentials are read
 * back after fingerprint authentication. Both crypto methods need API level M and declare their
 * checked crypto and keystore exceptions with @Throws, so Java callers must handle them.
 */
package evlaria.account

import android.os.Build
import android.util.Pair

import androidx.annotation.RequiresApi

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

@Suppress("unused")
interface CredentialsActionsProvider {

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(
        BadPaddingException::class,
        UnsupportedEncodingException::class,
        IllegalBlockSizeException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class
    )
    /**
     * Returns a Boolean success flag, and the callback is used when the keystore requires the user
     * to authenticate.
     */
    fun encryptAndStorePassword(email: String, passwordKeyName: String, plainPassword: String, callback: KeyStoreUtils.OnUserNotAuthenticatedCallback): Boolean

    /**
     * Reports whether smart-login credentials are stored.
     */
    fun hasSmartLoginCredentials(): Boolean

    @RequiresApi(Build.VERSION_CODES.M)
    @Throws(
        IOException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        InvalidKeyException::class,
        DataNotEncryptedException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchPaddingException::class,
        BadPaddingException::class,
        KeyStoreException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Returns a pair of strings read back using passwordKeyName, and may throw
     * DataNotEncryptedException besides the keystore and cipher errors.
     */
    fun getCredentialsWithFingerprint(passwordKeyName: String, callback: KeyStoreUtils.OnUserNotAuthenticatedCallback): Pair<String, String>
}
