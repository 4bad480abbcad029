/*
 * Wraps a SOAP stub obtained from CFDiServiceLocator and forwards each CFDi call to it, giving
 * callers a plain object whose endpoint can be read or changed. The stub is created in the
 * constructor and re-created lazily by any call that finds it null. The constructor and
 * setEndpoint keep the endpoint field and the stub's endpoint property in step.
 */
package com.belrara.ediwinws.service.cfdi;

public class CFDiProxy implements com.belrara.ediwinws.service.cfdi.CFDi {
  /**
   * Holds the caller's endpoint if one was given; otherwise initialization fills it by reading
   * back the address the locator gave the stub.
   */
  private String _endpoint = null;
  /**
   * Null when the locator could not build a stub; every public method checks this before use.
   */
  private com.belrara.ediwinws.service.cfdi.CFDi cFDi = null;
  
  public CFDiProxy() {
    _initCFDiProxy();
  }
  
  public CFDiProxy(String endpoint) {
    _endpoint = endpoint;
    _initCFDiProxy();
  }
  
  /**
   * Builds the stub and reconciles the endpoint: with new CFDiProxy(url) the stub is pointed at
   * url, while with new CFDiProxy() the field takes whatever address the locator gave the stub. A
   * ServiceException is discarded, leaving cFDi null so that a later call tries again.
   */
  private void _initCFDiProxy() {
    try {
      cFDi = (new com.belrara.ediwinws.service.cfdi.CFDiServiceLocator()).getCFDi();
      // The locator returns null instead of throwing when stub construction fails, so the cast
      // below is guarded.
      if (cFDi != null) {
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)cFDi)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)cFDi)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * Updates the field first so the value survives even when no stub exists yet; a stub built later
   * by initialization then receives this endpoint.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (cFDi != null)
      ((javax.xml.rpc.Stub)cFDi)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  public com.belrara.ediwinws.service.cfdi.CFDi getCFDi() {
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi;
  }
  
  /**
   * Each forwarding method follows the same pattern: retry initialization if needed, then pass the
   * arguments and return value through unchanged, so exceptions from the stub reach the caller as
   * they are.
   */
  public boolean changePassword(java.lang.String oldUser, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.changePassword(oldUser, oldPassword, newPassword);
  }
  
  public byte[] getCfdi(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getCfdi(user, password, requestCfd);
  }
  
  public byte[] getTimbreCfdi(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getTimbreCfdi(user, password, requestTimbre);
  }
  
  public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDi(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids, byte[] cert, java.lang.String password0) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.cancelaCFDi(user, password, rfc, uuids, cert, password0);
  }
  
  public byte[] getCfdiTest(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getCfdiTest(user, password, requestCfd);
  }
  
  public byte[] getTimbreCfdiTest(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getTimbreCfdiTest(user, password, requestTimbre);
  }
  
  public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.cancelaCFDiSigned(user, password, cancelacion);
  }
  
  public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiRetencionesSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.cancelaCFDiRetencionesSigned(user, password, cancelacion);
  }
  
  public byte[] getCfdiAck(java.lang.String user, java.lang.String password, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getCfdiAck(user, password, uuids);
  }
  
  public byte[] getCfdiFromUUID(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException{
    if (cFDi == null)
      _initCFDiProxy();
    return cFDi.getCfdiFromUUID(user, password, rfc, uuids);
  }
  
  
}
