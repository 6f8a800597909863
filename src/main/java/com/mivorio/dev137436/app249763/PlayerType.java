package com.mivorio.dev137436.app249763;

/**
 * How the pages listen to their tracks. Only streaming is offered: tracks play from their uri,
 * and the cache is filled by explicit downloads.
 */
public enum PlayerType {
    STREAM
}
