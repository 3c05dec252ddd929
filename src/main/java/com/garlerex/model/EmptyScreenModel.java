/*
 * Plain holder of sixteen public string fields with no constructor or logic; every field stays
 * null until a caller assigns it, so readers must allow for null.
 */
package com.garlerex.model;

public class EmptyScreenModel {

    public String consumers;
    public String businesses;
    public String requests;
    public String revenue;
    public String opportunities;
    public String calls;
    public String voiceMessages;
    public String privateNetworkMembers;
    public String activeUsers;
    public String purcahses;
    public String coinsTransfered;
    public String requestReward;
    public String businessRegistrationReward;
    public String inviteFriendsReward;
    public String inviteAcceptanceReward;
    public String requestResponse;

}
