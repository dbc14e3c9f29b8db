/*
 * Stand-in for the Vuforia AR engine's trackable (not served by any registry): its user data is
 * the target's name.
 */
package com.vuforia;

public class Trackable {

    private final String name;

    Trackable(String name) {
        this.name = name;
    }

    public Object getUserData() {
        return name;
    }
}
