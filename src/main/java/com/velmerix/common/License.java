/*
 * Licence check outcomes, each holding a fixed int code from -99 to 1 that getStatus returns;
 * PartsUtils.computeStatus starts from error's -9.
 */
package com.velmerix.common;

import com.yworks.util.annotation.Obfuscation;

@Obfuscation
public enum License{
    exception(-99),
    error(-9),
    wsExist(-3),
    wsCreated(-2),
    unknow(-1),
    noSubscription(0),
    licensed(1);

    final int status;
    public int getStatus(){
        return status;
    }

    License(int status) {
        this.status = status;
    }
}
