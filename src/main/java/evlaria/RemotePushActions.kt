package evlaria

/**
 * Actions on remote push messages, reached through
 * [evlaria.providers.RemotePushActionsProvider.pushActions]. The first commit calls none of them.
 */
interface RemotePushActions
