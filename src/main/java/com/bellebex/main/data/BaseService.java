/*
 * Empty abstract base class that the service implementations extend.
 */
package com.bellebex.main.data;

public abstract class BaseService {

}
