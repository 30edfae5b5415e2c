/*
 * Has one constant, so every valid stored player type is STREAM.
 */
package com.brabevik.djkhaled2020;

/** How tracks are played; PLAYER_TYPE extras carry the ordinal. */
public enum PlayerType {
    STREAM
}
