/*
 * Subclass of u2148 whose no-argument constructor passes one fixed string upward.
 */
package com.nortetec.hebdate;

import o.u2148;

public class GCMIntentService extends u2148 {

   public GCMIntentService() {
      // GCM sender id
      super("YOUR_GCM_SENDER_ID");
   }
}
