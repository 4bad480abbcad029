/*
 * Declares the service factory contract: the default CFDi port address and two ways to obtain a
 * CFDi stub, by default address or by an explicit URL.
 */
package com.belrara.ediwinws.service.cfdi;

public interface CFDiService extends javax.xml.rpc.Service {
    public java.lang.String getCFDiAddress();

    public com.belrara.ediwinws.service.cfdi.CFDi getCFDi() throws javax.xml.rpc.ServiceException;

    public com.belrara.ediwinws.service.cfdi.CFDi getCFDi(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
