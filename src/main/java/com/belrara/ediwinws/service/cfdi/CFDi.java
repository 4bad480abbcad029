/*
 * Declares the remote operations of a CFDi SOAP service. It covers requesting and stamping
 * documents from byte payloads, test variants of those two calls, cancellation either by UUID list
 * or by a pre-signed cancellation payload, acknowledgement and document retrieval by UUID, and
 * password change. Every operation takes a user and password pair. Each may throw RemoteException
 * for transport failures or CFDiException for errors reported by the service.
 */
package com.belrara.ediwinws.service.cfdi;

import java.rmi.Remote;

public interface CFDi extends Remote {
    public boolean changePassword(java.lang.String oldUser, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getCfdi(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getTimbreCfdi(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    /**
     * Takes the RFC, the UUIDs to cancel, certificate bytes and a separate password0 alongside the
     * account credentials. It returns a structured CancelaResponse rather than raw bytes.
     */
    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDi(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids, byte[] cert, java.lang.String password0) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getCfdiTest(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getTimbreCfdiTest(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    /**
     * The signed variants receive the whole cancellation as one byte payload, so no certificate or
     * UUID list is passed separately.
     */
    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiRetencionesSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getCfdiAck(java.lang.String user, java.lang.String password, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
    public byte[] getCfdiFromUUID(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException;
}
