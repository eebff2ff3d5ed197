/*
 * Constants for the framework version, build and protocol version.
 */
package ru.pelraro.mrgservice;

public class MRGSRecommendationsVersion {

    public static final String FRAMEWORK_VERSION = "4.13.0";
    public static final String FRAMEWORK_BUILD = "11332";

    public static final String PROTOCOL_VERSION = "5.0";
}
