/*
 * Empty marker interface that bounds the types ServiceFactory.create returns.
 */
package com.bellebex.main.data;

public interface ServiceContract {

}
