/*
 * Declares the PurchaseDatabase type, which holds no state or behaviour.
 */
package com.zaldatia.billing;

public class PurchaseDatabase {
}
