package com.zaldatia.callsdk;

public final class R {
    public static final class drawable {
        public static final int ic_action_search  = 0x7f020150;
        public static final int ic_launcher       = 0x7f020151;
    }
    public static final class string {
        public static final int app_name           = 0x7f050035;
        public static final int app_source         = 0x7f050037;
        public static final int DEFAULT_STUN_SERVER= 0x7f05001b;
        public static final int DEFAULT_LOG_LEVEL  = 0x7f050019;
        public static final int DEFAULT_SIP_PORT   = 0x7f05001a;
        public static final int should_disable_all_logs  = 0x7f050246;
        public static final int should_enable_sip_logs   = 0x7f050249;
    }
}
