/*
 * Stands for a database whose table information cannot be read: supports() answers false, and
 * INSTANCE is a shared object.
 */
package org.ralmemex.db.information;

import org.ralmemex.db.information.spi.InformationQuerySupport;

/**
 * 不支持表信息查询
 *
 */
public class NoInformationQuerySupport implements InformationQuerySupport {

    public static final InformationQuerySupport INSTANCE = new NoInformationQuerySupport();

    @Override
    public boolean supports() {
        return false;
    }

}
