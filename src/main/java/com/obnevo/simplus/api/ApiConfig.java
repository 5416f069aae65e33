package com.obnevo.simplus.api;

import android.content.Context;

import com.obnevo.simplus.data.prefs.PreferenceStore;

public class ApiConfig {

    public static class Endpoints {
        public static String baseUrl = "https://appapi.service.example";
        public static int port = 1202;


        // Authorization
        public static String certUrl = baseUrl + "/appcer.php";
        public static String tryLoginUrl = baseUrl + "/apptrylogin.php";
        public static String loginUrl = baseUrl + "/applogin.php";
        public static String logoutUrl = baseUrl + "/applogout.php";

        public static String storeUrl = baseUrl + "/appstore.php";
        public static String bondUrl = baseUrl + "/bondremote.php";
        public static String debondUrl = baseUrl + "/debondremote.php";
        public static String devInfoUrl = baseUrl + "/devinfo.php";
        public static String setDevNameUrl = baseUrl + "/setdevname.php";
        public static String lastMsgUrl = baseUrl + "/getlastmsg.php";
        public static String syncMsgUrl = baseUrl + "/syncmsg.php";
        public static String regEmailUrl = baseUrl + "/regemail.php";
        public static String authChangeUrl = baseUrl + "/authchange.php";
        public static String uploadContactUrl = baseUrl + "/upload_contact.php";
        public static String voiceQualUrl = ApiConfig.Endpoints.baseUrl + "/voicequal.php";
        public static String localDevInfoUrl = "http://192.168.137.1:12030/getdevinfo";
        // Host of the downloadable tone lists (RingtonesActivity).
        public static String mediaUrl = "http://media.example";

        /**
         * Points the app at the server named by the appDNSSetting: "baseUrl" holds scheme, host and
         * port (e.g. http://127.0.0.1:18080), "port" the https port used when baseUrl names none.
         * Without a baseUrl setting the built-in address stays. "boxUrl" likewise points the box's
         * hotspot address (getdevinfo, and RemoteDevicesActivity's admin page) elsewhere, e.g.
         * http://127.0.0.1:18081, and "mediaUrl" the host of the tone lists. Called once at the app's start.
         */
        public static void applyAppDns(Context context) {
            String url = PreferenceStore.getInstance().getAppDnsString(context, "baseUrl");
            if (!url.isEmpty()) {
                baseUrl = url;
                port = PreferenceStore.getInstance().getAppDnsInt(context, "port");
                refreshUrls();
            }
            String boxUrl = PreferenceStore.getInstance().getAppDnsString(context, "boxUrl");
            if (!boxUrl.isEmpty()) {
                localDevInfoUrl = boxUrl + "/getdevinfo";
            }
            String media = PreferenceStore.getInstance().getAppDnsString(context, "mediaUrl");
            if (!media.isEmpty()) {
                mediaUrl = media;
            }
        }

        public static void refreshUrls(){

            certUrl = baseUrl + "/appcer.php";
            tryLoginUrl = baseUrl + "/apptrylogin.php";
            loginUrl = baseUrl + "/applogin.php";
            logoutUrl = baseUrl + "/applogout.php";

            storeUrl = baseUrl + "/appstore.php";
            bondUrl = baseUrl + "/bondremote.php";
            debondUrl = baseUrl + "/debondremote.php";
            devInfoUrl = baseUrl + "/devinfo.php";
            setDevNameUrl = baseUrl + "/setdevname.php";
            lastMsgUrl = baseUrl + "/getlastmsg.php";
            syncMsgUrl = baseUrl + "/syncmsg.php";
            regEmailUrl = baseUrl + "/regemail.php";
            authChangeUrl = baseUrl + "/authchange.php";
            uploadContactUrl = baseUrl + "/upload_contact.php";
            voiceQualUrl = baseUrl + "/voicequal.php";
        }
    }

}
