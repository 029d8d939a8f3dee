package com.ixrilio.android.player.media

/**
 * Something a player can be prepared with: hosted media (IxrilioMedia) or media given by URL
 * (ExternalMedia).
 */
interface Media
