package com.talrotix.jdbc.core;

public class Version {
    // The version in pom.xml; change both together.
    public static final String versionString = "1.0.0";
}
