/*
 * A public class with an empty body, declaring no members.
 */
package com.bellebex.picture.storage;

public class EmptyHolder {
}
