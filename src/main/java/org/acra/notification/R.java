package org.acra.notification;

public final class R {

   private R(){
   }

   public static final class bool {

       private bool(){
       }

       public static int acra_enable_notification_activity = 2131034116;
   }

   public static final class id {

        private id(){
       }

       public static int button_discard = 2131296590;
       public static int button_send = 2131296601;
       public static int text = 2131297301;
       public static int title = 2131297331;
   }

   public static final class layout {

        private layout(){
       }

       public static int notification_big = 2131493004;
       public static int notification_small = 2131493007;
    }
}
