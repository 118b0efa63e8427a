/*
 * Builds CDCommonAddressData lists from three services obtained through ServiceFactory in init.
 * HelloDoc supplies sent and received hello identities and per-user hello counts, LuckyDoc
 * supplies friends, and LuckyDocApi supplies a per-user document count. Each getter copies
 * identity fields into a new CDCommonAddressData, adds name and position for BUSINESS identities,
 * and attaches the three counts. init must run before any getter, because the services stay null
 * until then.
 */
package com.bellebex.main.service.address;

import android.content.Context;

import com.bellebex.main.data.BaseService;
import com.bellebex.main.data.ServiceFactory;
import com.bellebex.main.d.hello.HelloDoc;
import com.bellebex.main.d.lucky.LuckyDoc;
import com.bellebex.main.docstore.LuckyDocApi;
import com.bellebex.main.dataobject.CDCommonAddressData;
import com.bellebex.main.dataobject.CIBusinessIdentityData;
import com.bellebex.main.dataobject.CICommonIdentityData;
import com.couchbase.lite.Database;

import info.calraro.modules.CouchbaseManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddressServiceImpl  extends BaseService implements AddressService {

    private static final String TAG = "HelloDocImpl";


    private Database iHello;
    private Database allHello;

    private HelloDoc identityService;
    private LuckyDoc callService;

    private LuckyDocApi meetingService;

    private Context context;

    /**
     * Caps only getFriendAddresses; for example 55 friends give 40 entries, while both hello lists
     * are returned in full.
     */
    private static final int MAX_ITEMS = 40;


    public AddressServiceImpl() {
    }


    /**
     * Returns an empty list, not null, when LuckyDoc returns null or no friends. Friend entries
     * carry the small photo path and friend_doc_id but no hello_doc_id.
     */
    @Override
    public List<CDCommonAddressData> getFriendAddresses() {
        List<CDCommonAddressData> callAddresses = new ArrayList<>();
        List<CICommonIdentityData> callIdentityDatas = callService.getFriends();
        if (callIdentityDatas != null && !callIdentityDatas.isEmpty()) {
            Iterator<CICommonIdentityData> iterator = callIdentityDatas.iterator();
            // at most MAX_ITEMS entries are taken
            for (int i = 0; i < MAX_ITEMS && iterator.hasNext(); i++) {
                CICommonIdentityData callIdentityData = iterator.next();
                CDCommonAddressData cdCommonAddressData = new CDCommonAddressData();
                cdCommonAddressData.setUser_id(callIdentityData.getUser_id());
                cdCommonAddressData.setIdentityid(callIdentityData.getIdentityid());
                cdCommonAddressData.setBigphotopathsmall(callIdentityData.getBigphotorespathsmall());
                cdCommonAddressData.setFriend_doc_id(callIdentityData.getFriend_docid());
                CICommonIdentityData.IDENTITY_TYPE identity_type = callIdentityData.getIdentity_type();
                // Switching on the enum needs a non-null identity type. Only BUSINESS identities
                // get calling and description set, and the cast relies on BUSINESS entries being
                // CIBusinessIdentityData.
                switch (identity_type) {
                    case BUSINESS:
                        CIBusinessIdentityData cIBusinessIdentityData = (CIBusinessIdentityData) callIdentityData;
                        cdCommonAddressData.setCalling(cIBusinessIdentityData.getName());
                        cdCommonAddressData.setDescription(cIBusinessIdentityData.getCompanyposition());
                        break;
                }

                // Each entry costs three lookups keyed by user_id: meetingnum from getDocCount,
                // calltonum from countHellos and callmenum from countHellosReceived. The work
                // therefore grows with the number of entries.
                cdCommonAddressData.setMeetingnum(meetingService.getDocCount(callIdentityData.getUser_id()));
                cdCommonAddressData.setCalltonum(identityService.countHellos(callIdentityData.getUser_id()));
                cdCommonAddressData.setCallmenum(identityService.countHellosReceived(callIdentityData.getUser_id()));

                callAddresses.add(cdCommonAddressData);
            }
        }
        return callAddresses;
    }


    /**
     * Produces one entry per sent hello with no cap. Entries get hello_doc_id but no photo path,
     * and the list is empty when there are none.
     */
    @Override
    public List<CDCommonAddressData> getHelloAddresses() {
        List<CDCommonAddressData> hellos = new ArrayList<>();
        List<CICommonIdentityData> sentHellos = identityService.getSentHellos();
        if (sentHellos != null && !sentHellos.isEmpty()) {
            for (CICommonIdentityData sentHello : sentHellos) {
                CDCommonAddressData cdCommonAddressData = new CDCommonAddressData();
                cdCommonAddressData.setUser_id(sentHello.getUser_id());
                cdCommonAddressData.setIdentityid(sentHello.getIdentityid());
                CICommonIdentityData.IDENTITY_TYPE identity_type1 = sentHello.getIdentity_type();
                // Comparing with == lets a null type fall through without setting name or
                // position.
                if (CICommonIdentityData.IDENTITY_TYPE.BUSINESS == identity_type1) {
                    CIBusinessIdentityData cIBusinessIdentityData = (CIBusinessIdentityData) sentHello;
                    cdCommonAddressData.setCalling(cIBusinessIdentityData.getName());
                    cdCommonAddressData.setDescription(cIBusinessIdentityData.getCompanyposition());
                }
                cdCommonAddressData.setMeetingnum(meetingService.getDocCount(sentHello.getUser_id()));
                cdCommonAddressData.setCalltonum(identityService.countHellos(sentHello.getUser_id()));
                cdCommonAddressData.setCallmenum(identityService.countHellosReceived(sentHello.getUser_id()));
                cdCommonAddressData.setHello_doc_id(sentHello.getHello_docid());

                hellos.add(cdCommonAddressData);
            }
        }
        return hellos;
    }

    @Override
    public List<CDCommonAddressData> getPeerAddresses() {
        List<CDCommonAddressData> peers = new ArrayList<>();
        List<CICommonIdentityData> receivedHellos = identityService.getReceivedHellos();
        if (receivedHellos != null && !receivedHellos.isEmpty()) {
            for (CICommonIdentityData receivedHello : receivedHellos) {
                CDCommonAddressData cdCommonAddressData = new CDCommonAddressData();
                cdCommonAddressData.setUser_id(receivedHello.getUser_id());
                cdCommonAddressData.setIdentityid(receivedHello.getIdentityid());
                cdCommonAddressData.setBigphotopathsmall(receivedHello.getBigphotorespathsmall());
                CICommonIdentityData.IDENTITY_TYPE identity_type = receivedHello.getIdentity_type();
                if (CICommonIdentityData.IDENTITY_TYPE.BUSINESS == identity_type) {
                    CIBusinessIdentityData cIBusinessIdentityData = (CIBusinessIdentityData) receivedHello;
                    cdCommonAddressData.setCalling(cIBusinessIdentityData.getName());
                    cdCommonAddressData.setDescription(cIBusinessIdentityData.getCompanyposition());
                }
                cdCommonAddressData.setMeetingnum(meetingService.getDocCount(receivedHello.getUser_id()));
                cdCommonAddressData.setCalltonum(identityService.countHellos(receivedHello.getUser_id()));
                cdCommonAddressData.setCallmenum(identityService.countHellosReceived(receivedHello.getUser_id()));
                cdCommonAddressData.setHello_doc_id(receivedHello.getHello_docid());
                peers.add(cdCommonAddressData);
            }
        }
        return peers;
    }


    /**
     * Each backing service is created fresh by ServiceFactory and opens its own databases from the
     * given Context; LuckyDocApi uses openDatabase where the others use initDatabases.
     */
    @Override
    public void init(Context context) {
        this.context = context;
        iHello = CouchbaseManager.getInstance(this.context).getiHello();
        allHello = CouchbaseManager.getInstance(this.context).getAllHello();

        this.identityService = ServiceFactory.create(HelloDoc.class);
        identityService.initDatabases(context);

        this.callService = ServiceFactory.create(LuckyDoc.class);
        callService.initDatabases(context);

        this.meetingService = ServiceFactory.create(LuckyDocApi.class);
        meetingService.openDatabase(context);

    }
}
