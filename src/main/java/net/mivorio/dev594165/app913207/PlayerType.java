/*
 * Lists the ways podcast episodes can be played; streaming is the only one.
 */
package net.mivorio.dev594165.app913207;

/**
 * How podcast episodes are played: streamed from their address.
 */
public enum PlayerType {
    STREAM
}
