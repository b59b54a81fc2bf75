/*
 * Empty class with no fields or methods.
 */
package com.renvario.bike.ble;

public class Reserved {
}
