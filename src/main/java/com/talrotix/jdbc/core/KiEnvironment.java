/*
 * Each createConnection call returns a new KiConnection tied to this environment, which
 * KiDriver.createEnvironment creates.
 */
package com.talrotix.jdbc.core;

import com.simba.dsi.core.impl.DSIConnection;
import com.simba.dsi.core.impl.DSIEnvironment;
import com.simba.support.exceptions.ErrorException;

public class KiEnvironment extends DSIEnvironment {
    @Override
    public DSIConnection createConnection() throws ErrorException {
        return new KiConnection(this);
    }
}
