package com.android.billingclient;

public final class R {
    private R() {}

    public static final class raw {
        public static int com_android_billingclient_heterodyne_info;
        public static int com_android_billingclient_registration_info;

        private raw() {}

        static {
            com_android_billingclient_heterodyne_info = 2131755011;

            com_android_billingclient_registration_info = 2131755012;

        }
    }

    public static final class xml {
        public static int com_android_billingclient_phenotype;

        private xml() {}

        static {
            com_android_billingclient_phenotype = 2132017158;

        }
    }

}
