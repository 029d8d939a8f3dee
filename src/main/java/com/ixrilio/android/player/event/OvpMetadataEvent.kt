package com.ixrilio.android.player.event

import com.ixrilio.android.player.network.model.Metadata

data class OvpMetadataEvent(val metadata: Metadata)
