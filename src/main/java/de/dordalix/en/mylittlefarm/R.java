package de.dordalix.en.mylittlefarm;

public final class R {
}
