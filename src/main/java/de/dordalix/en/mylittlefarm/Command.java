/*
 * Pairs a short code with an optional payload; the fields have no accessors and are read and set
 * directly within the package.
 */
package de.dordalix.en.mylittlefarm;

/**
 * A message for the game loop: code picks the case in GameView.run, payload carries its argument.
 */
public final class Command {
    short code;
    Object payload;

    public Command(short code) {
        this.code = code;
    }

    public Command(short code, Object payload) {
        this.code = code;
        this.payload = payload;
    }
}
