package evlaria.account

/**
 * Stored credentials were found without the encryption data (the IV) needed to read them back.
 */
class DataNotEncryptedException(message: String) : Exception(message)
