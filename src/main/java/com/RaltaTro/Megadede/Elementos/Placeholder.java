/*
 * Declares an empty class with no fields or methods.
 */
package com.RaltaTro.Megadede.Elementos;

public class Placeholder {
}
