/*
 * Creates SOAP binding stubs for the CFDi port on top of the Axis client Service. The mutable
 * address and WSDD service name fields feed every stub it builds, whether through getCFDi or the
 * generic getPort lookups. setEndpointAddress changes the address used by stubs built afterwards.
 * Only the single port named CFDi is known.
 */
package com.belrara.ediwinws.service.cfdi;

public class CFDiServiceLocator extends org.apache.axis.client.Service implements com.belrara.ediwinws.service.cfdi.CFDiService {

    public CFDiServiceLocator() {
    }


    public CFDiServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public CFDiServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for CFDi
    private java.lang.String CFDi_address = "https://timbrado.example/EdiwinWS/services/CFDi";

    public java.lang.String getCFDiAddress() {
        return CFDi_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String CFDiWSDDServiceName = "CFDi";

    public java.lang.String getCFDiWSDDServiceName() {
        return CFDiWSDDServiceName;
    }

    public void setCFDiWSDDServiceName(java.lang.String name) {
        CFDiWSDDServiceName = name;
    }

    /**
     * Parses the current address on each call, so a change made through setCFDiEndpointAddress
     * applies to the next stub; a malformed address surfaces as ServiceException.
     */
    public com.belrara.ediwinws.service.cfdi.CFDi getCFDi() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(CFDi_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getCFDi(endpoint);
    }

    /**
     * Builds the stub against this service and names its port after the WSDD service name.
     */
    public com.belrara.ediwinws.service.cfdi.CFDi getCFDi(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.belrara.ediwinws.service.cfdi.CFDiSoapBindingStub _stub = new com.belrara.ediwinws.service.cfdi.CFDiSoapBindingStub(portAddress, this);
            _stub.setPortName(getCFDiWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault during construction yields null rather than an exception, which callers
            // such as CFDiProxy must check.
            return null;
        }
    }

    public void setCFDiEndpointAddress(java.lang.String address) {
        CFDi_address = address;
    }


    // Use to get a proxy class for CFDi
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Matches by assignability, so CFDi itself or any subinterface of it gets a stub, and
            // any other interface falls through to the exception below. Failures while building,
            // including a malformed address, are wrapped in ServiceException.
            if (com.belrara.ediwinws.service.cfdi.CFDi.class.isAssignableFrom(serviceEndpointInterface)) {
                com.belrara.ediwinws.service.cfdi.CFDiSoapBindingStub _stub = new com.belrara.ediwinws.service.cfdi.CFDiSoapBindingStub(new java.net.URL(CFDi_address), this);
                _stub.setPortName(getCFDiWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface. The local part CFDi selects the
        // default stub, and any other name gets the interface stub renamed to that QName; for
        // example, a QName with local part Other yields a CFDi stub whose port name is Other.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        if ("CFDi".equals(inputPortName)) {
            return getCFDi();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://cfdi.service.ediwinws.belrara.com", "CFDiService");
    }

    /**
     * Built on the first call to getPorts and then reused, holding the one CFDi port QName in the
     * same namespace as getServiceName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://cfdi.service.ediwinws.belrara.com", "CFDi"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the port name CFDi is accepted; any other name, such as Other, raises ServiceException and
// leaves the address unchanged.
if ("CFDi".equals(portName)) {
            setCFDiEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
