/*
 * Holds no fields and its constructor does nothing, so an instance carries only its type.
 */
package com.rennedor.casacomodo;

public class ReloadEvent {

    public ReloadEvent() {
    }

}
