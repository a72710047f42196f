package com.taldelor.live.player;

/**
 * The qualities that a room is played in, in the order that GLRoomPlayer lists them.
 */
public enum VideoQuality {
    /**
     * The list order is the constants' order, so a new one goes where GLRoomPlayer lists it.
     */
    Original,
    High,
    Medium,
    Low
}
