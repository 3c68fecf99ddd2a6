/*
 * Callback that receives the client key and workstation name once registration succeeds.
 */
package com.velmerix.gui.registration;

public interface RegistrationListener
{
    public void onRegistered(String clientName, String wsName);
}
