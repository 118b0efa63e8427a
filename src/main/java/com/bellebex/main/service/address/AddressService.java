/*
 * Defines three lookups that each return a list of CDCommonAddressData; the implementation needs
 * init with a Context before any of them runs.
 */
package com.bellebex.main.service.address;

import android.content.Context;

import com.bellebex.main.data.ServiceContract;
import com.bellebex.main.dataobject.CDCommonAddressData;

import java.util.List;

public interface AddressService extends ServiceContract{

    /**
     * Must run first, since AddressServiceImpl creates and opens its backing services here.
     */
    void  init(Context context);
    /**
     * 自己打电话的人名
     * @return
     */
    List<CDCommonAddressData> getHelloAddresses();

    /**
     * 好友的名单
     * @return
     */
    List<CDCommonAddressData> getFriendAddresses();

    /**
     * 被大电话的人名
     * @return
     */
    List<CDCommonAddressData> getPeerAddresses();
}
