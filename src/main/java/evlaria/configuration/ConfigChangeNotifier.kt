/*
 * Publishes configuration changes as LiveData for observers reached through the
 * IConfigChangeNotifier accessors. Each onConfigUpdate posts the old and new pair. It also posts
 * the new team ids, but only when they differ from the old ones.
 */
package evlaria.configuration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.logging.BringgLog
import evlaria.models.configuration.Configuration
import evlaria.util.annotations.Mockable

@Mockable
internal class ConfigChangeNotifier : IConfigChangeNotifier
{
    private val configUpdates = MutableLiveData<ConfigUpdate>()
    private val teamIdsUpdates = MutableLiveData<Collection<Long>>()

    override fun teamIdsUpdateLiveData(): LiveData<Collection<Long>> = teamIdsUpdates
    override fun configurationUpdateLiveData(): LiveData<ConfigUpdate> {return configUpdates}

    fun onConfigUpdate(oldConfig: Configuration, newConfig: Configuration)
    {
        // postValue hands off to the main thread, so rapid successive updates may reach observers
        // only as the latest value.
        configUpdates.postValue(ConfigUpdate(oldConfig, newConfig))
        if (oldConfig.teamIds != newConfig.teamIds)
        {
            val ids = newConfig.teamIds
            BringgLog.info("ConfigChangeNotifier", "teamIdsUpdateLiveData, ids: $ids")
            teamIdsUpdates.postValue(ids)
        }
    }
}
