/*
 * Each address is built once, when the class loads, by putting AppUtility.webServiceUrl in front
 * of a path. A later change to webServiceUrl does not reach these constants. Some addresses carry
 * placeholders to replace and others end with a parameter whose value is appended.
 */
package com.garlerex.util;

import com.garlerex.AppUtility;

/**
 * Addresses of the backend calls made from several screens, all under AppUtility.webServiceUrl.
 * Callers replace the %PLACEHOLDER%s or append the value a URL ends with.
 */
public class Connections {

    /**
     * The device type is fixed at 1 in the query.
     */
    public static final String CHECK_VERSION_URL = AppUtility.webServiceUrl + "/api/Setting/GetVersion?pDeviceTypeId=1";

    public static final String CONTACTS_LOAD_URL = AppUtility.webServiceUrl + "/api/UserContacts/GetContacts?pUserId=";

    /**
     * These two placeholders are lower case while the others are upper case, and a text replace
     * must match that case exactly.
     */
    public static final String CONTACTS_SEARCH_URL = AppUtility.webServiceUrl + "/api/UserContacts/SearchContacts?pSearchText=%query%&pUserId=%id%";

    public static final String CONTACTS_ADD_REMOVE_URL = AppUtility.webServiceUrl + "/api/UserContacts/PostAddRemove?pUserId=%CID%&pSupplierId=%SID%&pAddRemove=%ADDREMOVE%";

    public static final String REPORT_SPAM_URL = AppUtility.webServiceUrl + "/api/OrderServices/PostReportSpam";

    public static final String CONFIRM_FINISH_URL = AppUtility.webServiceUrl + "/api/OrderServices/PostFinishOrder";

    public static final String POST_ORDER_URL = AppUtility.webServiceUrl + "/api/UserOrder/PostBroadcastOrder";

    /**
     * saveKey=1 is fixed, so only the user, the service and the key are filled in.
     */
    public static final String POST_PRIVATE_KEY_URL = AppUtility.webServiceUrl + "/api/ServicesCategories/PostPrivateKey?userId=%USER_ID%&serviceId=%SERVICE_ID%&privateKey=%PRIVATE_KEY%&saveKey=1";

    /**
     * Uses both styles: %CITY% is replaced in place, and the country value is appended after
     * pCountry=.
     */
    public static final String TOP_BRANDS_URL = AppUtility.webServiceUrl + "/api/ResponseService/GetTopBrands?pCity=%CITY%&pCountry=";

    public static final String VENDOR_SERVICES_URL = AppUtility.webServiceUrl + "/api/ServicesCategories/GetVendorServices?pSupplierId=";

    /**
     * The industry id is fixed at 0 in the query.
     */
    public static final String MARKET_STATUS_URL = AppUtility.webServiceUrl + "/api/marketstatus/GetMarketIndustryStatus?pIndustryid=0";
}
