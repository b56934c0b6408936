/*
 * Declares an empty class with no fields or methods.
 */
package com.mimetra.h5;

public class GameConfig {
}
