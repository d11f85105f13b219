/*
 * Player kinds; STREAM is the only constant.
 */
package com.syvazo.mestrino;

enum PlayerType {
    STREAM
}
