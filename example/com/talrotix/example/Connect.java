/*
 * Splits each argument at its first '=' into a setting name and value, and opens a connection by
 * going from driver to environment to connection. If connect fails, it prints the error and exits
 * with status 1. Otherwise it prints three connection properties and closes the connection.
 */
package com.talrotix.example;

import com.simba.dsi.core.impl.DSIConnection;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;
import com.talrotix.jdbc.core.KiDriver;

// Does the JDBC host's part: settings from the arguments, Key=Value, then a connection through the
// driver, printing who and where it is connected.
public class Connect {
    public static void main(String[] args) throws Exception {
        ConnSettingRequestMap settings = new ConnSettingRequestMap();
        for (String arg : args) {
            int split = arg.indexOf('=');
            // Only the first '=' splits, so "PWD=a=b" gives key PWD and value "a=b".
            settings.put(arg.substring(0, split), new Variant(0, arg.substring(split + 1)));
        }
        DSIConnection connection = new KiDriver().createEnvironment().createConnection();
        try {
            connection.connect(settings);
        } catch (ErrorException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        System.out.println("User: " + connection.getProperty(139).getString());
        System.out.println("Server version: " + connection.getProperty(42).getString());
        System.out.println("Schema: " + connection.getProperty(1008).getString());
        connection.close();
    }
}
