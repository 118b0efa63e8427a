/*
 * Maps a service interface class to a new implementation, testing the class against each known
 * interface in turn with equals. Each call builds a fresh object with no caching, and an unlisted
 * class yields null.
 */
package com.bellebex.main.data;

import com.bellebex.main.service.address.AddressService;
import com.bellebex.main.service.address.AddressServiceImpl;
import com.bellebex.main.card.impl.CardDocImpl;
import com.bellebex.main.card.impl.CardService;
import com.bellebex.main.service.cardaction.CardActionService;
import com.bellebex.main.service.cardaction.CardActionServiceImpl;
import com.bellebex.main.d.hello.HelloDoc;
import com.bellebex.main.d.hello.HelloDocImpl;
import com.bellebex.main.d.identity.IdentityDoc;
import com.bellebex.main.d.identity.IdentityDocImpl;
import com.bellebex.main.d.lucky.LuckyDoc;
import com.bellebex.main.d.lucky.LuckyDocImpl;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.data.business.UserSessionApi;
import com.bellebex.main.data.business.UserSessionImpl;

public class ServiceFactory {


    /**
     * Returns a new implementation of the given service interface, or null if it is unknown.
     */
    public static <T extends ServiceContract> T create(Class clazz) {

        // Stays null and is returned only when no branch matches, so callers must check the result
        // for null.
        ServiceContract contract = null;
        // The casts are unchecked, so T comes from the caller's assignment, and assigning the
        // result to a type other than the requested interface fails with ClassCastException at
        // that point.
        if (clazz.equals(IdentityDoc.class))
            return (T) new IdentityDocImpl();

        if (clazz.equals(CardService.class))
            return (T) new CardDocImpl();

        //user session
        if (clazz.equals(UserSessionApi.class))
            return (T) new UserSessionImpl();


        // LuckyDocApi maps to the LuckyDocImpl in docstore, while LuckyDoc below maps to a
        // different LuckyDocImpl in d.lucky.
        if (clazz.equals(LuckyDocApi.class))
            return (T) new com.bellebex.main.docstore.LuckyDocImpl();

        if (clazz.equals(CardActionService.class))
            return (T) new CardActionServiceImpl();

        if (clazz.equals(HelloDoc.class))
            return (T) new HelloDocImpl();

        if (clazz.equals(LuckyDoc.class))
            return (T) new LuckyDocImpl();

        //address doc
        if(clazz.equals(AddressService.class))
            return(T) new AddressServiceImpl();

        return (T) contract;
    }
}
