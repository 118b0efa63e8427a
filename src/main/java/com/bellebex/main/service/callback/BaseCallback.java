/*
 * Abstract base for Callback implementations that adds no members of its own.
 */
package com.bellebex.main.service.callback;

public abstract class BaseCallback implements Callback {

}
