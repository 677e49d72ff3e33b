/*
 * Stand-in for the phone's Nokia UI API (no registry serves it): the game only declares this
 * type, so it has no members.
 */
package com.nokia.mid.sound;

/**
 * A Nokia phone sound.
 */
public class Sound {
}
