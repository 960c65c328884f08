package com.brinerex.mobizines.j2me.display;

/**
 * Takes the number typed on a PhoneNumberScreen.
 */
public interface KeyHandler {
    void onNumberEntered(String number);
}
