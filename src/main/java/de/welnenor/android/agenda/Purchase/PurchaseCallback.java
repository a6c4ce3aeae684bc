/*
 * Receives results of purchase operations: the int overload carries 0/1 outcomes, and the String
 * overload carries prices.
 */
package de.welnenor.android.agenda.Purchase;

public interface PurchaseCallback
{
    void callback(int requestCode, int result);
    void callback(int requestCode, String result);
}
