package com.nortetec.adclient;

import common.MessagingIntentService;

/**
 * Intent service for Google Cloud Messaging
 */
public class GCMIntentService extends MessagingIntentService {
    
    /**
     * Same sender ID that the receiver checks incoming messages against.
     */
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }
}
