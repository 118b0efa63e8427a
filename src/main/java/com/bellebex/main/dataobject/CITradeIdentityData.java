/*
 * Identity record with two extra public string fields, unchecked.
 */
package com.bellebex.main.dataobject;

public class CITradeIdentityData extends CICommonIdentityData {
    public String dianname;
    public String industry;
//    IDENTITY_TYPE.BUSINESS时多的两个属性
}
