package evlaria.models

/**
 * Data that expires once the given number of milliseconds has passed since it was created.
 */
class TimeExpiringData<T>(data: T, private val expirationMillis: Long) : ExpiringData<T>(data) {
	private val createdAt = System.currentTimeMillis()

	/**
	 * Elapsed time equal to expirationMillis already counts as expired; a zero or negative value
	 * expires at once.
	 */
	override val isExpired: Boolean
		get() = System.currentTimeMillis() - createdAt >= expirationMillis
}
