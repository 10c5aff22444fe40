/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belrorix.gamepad.service;

class ShutdownManager {

}
