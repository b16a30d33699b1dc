package evlaria.location.speedDetection

import evlaria.models.configuration.ActivityDetectionConfig

/**
 * Provide information user speed.
 */
interface UserSpeedProvider {

    /**
     * @return the current user speed.
     */
    fun getUserSpeed(): UserSpeed

    /**
     * @return the configuration of the speed activity detection manager
     */
    fun getActivityDetectionConfig(): ActivityDetectionConfig
}
