package com.bellebex.main.dataobject;

/**
 * Invite Action on Activity Card
 */

public class CAAInviteSomebodyData extends CACommonActionData {

}
