/*
 * Holds two mutable static strings naming the API endpoint and development host.
 */
package com.obnevo.simplus.config;

public class AboutConfig {

    public static String apiUrl = "http://appapi.vendor.example:5678";
    public static String devApiHost = "devapi.vendor.example";
}
