/*
 * Exposes the remote push actions object through one read-only property.
 */
package evlaria.providers

import evlaria.RemotePushActions

interface RemotePushActionsProvider {
    val pushActions: RemotePushActions
}
