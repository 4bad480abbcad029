/*
 * Builds one Axis operation description per CFDi method into a static table when the class loads,
 * then serves every call the same way. A public method packs its arguments into an array in
 * declaration order and hands them to _invoke. _invoke looks up the description, gets a fresh Call
 * from createCall and sends the request. It then converts the response to the declared return
 * class. createCall copies the stub's cached settings onto each new Call, and registers the bean
 * mappings only on the stub's first call. An endpoint must be set before any operation runs, or
 * _invoke throws NoEndPointException.
 */
package com.belrara.ediwinws.service.cfdi;

/**
 * Stub de Axis del puerto CFDi, rpc/encoded en el espacio de nombres del servicio. Cada operacion
 * se describe una vez en _operations y toda llamada pasa por _invoke, que devuelve el detalle del
 * fallo del servicio como CFDiException.
 */
public class CFDiSoapBindingStub extends org.apache.axis.client.Stub implements com.belrara.ediwinws.service.cfdi.CFDi {
    /**
     * Shared by operation names, the fault element and the two bean type names, so requests,
     * faults and CancelaResponse all resolve in the same namespace.
     */
    private static final java.lang.String NAMESPACE = "http://cfdi.service.ediwinws.belrara.com";

    /**
     * Keyed by operation name and filled only in the static block below, so the names passed to
     * _invoke by the public methods must match these keys exactly.
     */
    static java.util.Hashtable _operations = new java.util.Hashtable();

    static {
        // Each name/class pair becomes one IN parameter, in this order, so the order here must
        // match the argument array the matching public method builds.
        _addOperation("changePassword", boolean.class, "oldUser", java.lang.String.class, "oldPassword", java.lang.String.class, "newPassword", java.lang.String.class);
        _addOperation("getCfdi", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "requestCfd", byte[].class);
        _addOperation("getTimbreCfdi", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "requestTimbre", byte[].class);
        // Six parameters, so twelve entries; the second password travels under the element name
        // password0, which keeps it apart from the account password.
        _addOperation("cancelaCFDi", com.belrara.ediwinws.service.cfdi.CancelaResponse.class, "user", java.lang.String.class, "password", java.lang.String.class, "rfc", java.lang.String.class, "uuids", java.lang.String[].class, "cert", byte[].class, "password0", java.lang.String.class);
        _addOperation("getCfdiTest", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "requestCfd", byte[].class);
        _addOperation("getTimbreCfdiTest", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "requestTimbre", byte[].class);
        _addOperation("cancelaCFDiSigned", com.belrara.ediwinws.service.cfdi.CancelaResponse.class, "user", java.lang.String.class, "password", java.lang.String.class, "cancelacion", byte[].class);
        _addOperation("cancelaCFDiRetencionesSigned", com.belrara.ediwinws.service.cfdi.CancelaResponse.class, "user", java.lang.String.class, "password", java.lang.String.class, "cancelacion", byte[].class);
        _addOperation("getCfdiAck", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "uuids", java.lang.String[].class);
        _addOperation("getCfdiFromUUID", byte[].class, "user", java.lang.String.class, "password", java.lang.String.class, "rfc", java.lang.String.class, "uuids", java.lang.String[].class);
    }

    /**
     * params contiene cada nombre de parametro seguido de su clase Java, en el orden del metodo de
     * CFDi del mismo nombre.
     */
    private static void _addOperation(java.lang.String name, java.lang.Class returnClass, java.lang.Object... params) {
        org.apache.axis.description.OperationDesc oper = new org.apache.axis.description.OperationDesc();
        oper.setName(name);
        // Walks params two at a time, name at i and class at i + 1, so an odd-length list would
        // throw ArrayIndexOutOfBoundsException. For getCfdi this gives user and password as
        // xsd:string and requestCfd as base64.
        for (int i = 0; i < params.length; i += 2) {
            java.lang.Class cls = (java.lang.Class) params[i + 1];
            // Parameter names have no namespace, and both trailing flags leave each parameter in
            // the body rather than in a header.
            oper.addParameter(new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", (java.lang.String) params[i]), org.apache.axis.description.ParameterDesc.IN, _getXmlType(cls), cls, false, false));
        }
        oper.setReturnType(_getXmlType(returnClass));
        oper.setReturnClass(returnClass);
        // The response element is the operation name plus "Return", for example getCfdiReturn.
        oper.setReturnQName(new javax.xml.namespace.QName("", name + "Return"));
        oper.setStyle(org.apache.axis.constants.Style.RPC);
        oper.setUse(org.apache.axis.constants.Use.ENCODED);
        // Every operation declares the same fault, a "fault" element of type CFDiException, so the
        // CFDiException mapping in createCall can turn its detail into that class.
        oper.addFault(new org.apache.axis.description.FaultDesc(
                      new javax.xml.namespace.QName(NAMESPACE, "fault"),
                      "com.belrara.ediwinws.service.cfdi.CFDiException",
                      new javax.xml.namespace.QName(NAMESPACE, "CFDiException"),
                      true
                     ));
        // A repeated name would replace the earlier description, since the table holds one entry
        // per key.
        _operations.put(name, oper);
    }

    /**
     * Picks the wire type from the Java class. boolean becomes xsd:boolean, byte[] becomes base64,
     * String[] becomes a SOAP-encoded array, and CancelaResponse becomes the service's own type.
     * Every other class, String included, falls through to xsd:string, so a new parameter type
     * needs its own branch.
     */
    private static javax.xml.namespace.QName _getXmlType(java.lang.Class cls) {
        if (cls == boolean.class)
            return org.apache.axis.Constants.XSD_BOOLEAN;
        if (cls == byte[].class)
            return org.apache.axis.Constants.XSD_BASE64;
        if (cls == java.lang.String[].class)
            return org.apache.axis.Constants.SOAP_ARRAY;
        if (cls == com.belrara.ediwinws.service.cfdi.CancelaResponse.class)
            return new javax.xml.namespace.QName(NAMESPACE, "CancelaResponse");
        return org.apache.axis.Constants.XSD_STRING;
    }

    /**
     * Delegates with a null service, so a new Axis client Service is created and no endpoint is
     * cached yet.
     */
    public CFDiSoapBindingStub() throws org.apache.axis.AxisFault {
         this(null);
    }

    /**
     * The delegating call runs first so the service is in place, and only then is the endpoint
     * cached for _invoke's check.
     */
    public CFDiSoapBindingStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         super.cachedEndpoint = endpointURL;
    }

    /**
     * A null service is replaced by a fresh Axis client Service, so super.service is never null
     * after construction.
     */
    public CFDiSoapBindingStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
    }

    /**
     * A new Call is made for every invocation, so each stub-level setting must be copied onto it
     * here. Only settings that were actually set, non-null or flagged, override the Call's
     * defaults.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Every cached property is copied by key; keys are cast to String, so only string keys
            // are expected.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            // Los mapeos de los beans quedan en el TypeMappingRegistry del servicio, por eso solo se
            // registran en la primera llamada.
            synchronized (this) {
                if (firstCall()) {
                    // must set encoding style before registering serializers
                    _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
                    _call.setEncodingStyle(org.apache.axis.Constants.URI_SOAP11_ENC);
                    // Both classes are handled by Axis bean serializers. CancelaResponse is read
                    // through its no-arg constructor and setters. CFDiException is mapped so that
                    // a fault detail comes back as that class, which _invoke then checks for.
                    _call.registerTypeMapping(com.belrara.ediwinws.service.cfdi.CancelaResponse.class, new javax.xml.namespace.QName(NAMESPACE, "CancelaResponse"),
                            org.apache.axis.encoding.ser.BeanSerializerFactory.class, org.apache.axis.encoding.ser.BeanDeserializerFactory.class, false);
                    _call.registerTypeMapping(com.belrara.ediwinws.service.cfdi.CFDiException.class, new javax.xml.namespace.QName(NAMESPACE, "CFDiException"),
                            org.apache.axis.encoding.ser.BeanSerializerFactory.class, org.apache.axis.encoding.ser.BeanDeserializerFactory.class, false);
                }
            }
            return _call;
        }
        catch (java.lang.Throwable _t) {
            // Any failure while preparing the Call, including one from the mapping registration,
            // reaches the caller as an AxisFault that carries the cause.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Sends one request and returns the response converted to the class stored in the operation's
     * description. It throws the service's CFDiException when the fault detail holds one.
     */
    private java.lang.Object _invoke(java.lang.String operationName, java.lang.Object[] args) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.description.OperationDesc oper = (org.apache.axis.description.OperationDesc) _operations.get(operationName);
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(oper);
        // A SOAPAction header is sent on every request, with an empty value.
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        // The SOAP version is set on every call, not only the first one handled in createCall.
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName(NAMESPACE, operationName));

        // These two Stub hooks attach any headers and attachments set on the stub before the
        // request is sent.
        setRequestHeaders(_call);
        setAttachments(_call);
        try {
            java.lang.Object _resp = _call.invoke(args);

            // Axis can return a RemoteException as the response value instead of throwing it, so
            // it is rethrown here before any conversion.
            if (_resp instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)_resp;
            }
            extractAttachments(_call);
            // The raw response is coerced to the declared return class, for example a Boolean for
            // changePassword or a CancelaResponse for the cancel operations.
            return org.apache.axis.utils.JavaUtils.convert(_resp, oper.getReturnClass());
        } catch (org.apache.axis.AxisFault axisFaultException) {
            // Fault detail is tried from most to least specific. A deserialized CFDiException is
            // thrown as is, so callers can read its text. A RemoteException detail comes next, and
            // otherwise the AxisFault itself is rethrown.
            if (axisFaultException.detail instanceof com.belrara.ediwinws.service.cfdi.CFDiException) {
                throw (com.belrara.ediwinws.service.cfdi.CFDiException) axisFaultException.detail;
            }
            if (axisFaultException.detail instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException) axisFaultException.detail;
            }
            throw axisFaultException;
        }
    }

    /**
     * _invoke returns a Boolean through the description's return class, which is unboxed here.
     */
    public boolean changePassword(java.lang.String oldUser, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return ((java.lang.Boolean) _invoke("changePassword", new java.lang.Object[] {oldUser, oldPassword, newPassword})).booleanValue();
    }

    public byte[] getCfdi(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getCfdi", new java.lang.Object[] {user, password, requestCfd});
    }

    public byte[] getTimbreCfdi(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getTimbreCfdi", new java.lang.Object[] {user, password, requestTimbre});
    }

    /**
     * The array order user, password, rfc, uuids, cert, password0 follows the parameter order
     * registered for cancelaCFDi.
     */
    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDi(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids, byte[] cert, java.lang.String password0) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (com.belrara.ediwinws.service.cfdi.CancelaResponse) _invoke("cancelaCFDi", new java.lang.Object[] {user, password, rfc, uuids, cert, password0});
    }

    public byte[] getCfdiTest(java.lang.String user, java.lang.String password, byte[] requestCfd) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getCfdiTest", new java.lang.Object[] {user, password, requestCfd});
    }

    public byte[] getTimbreCfdiTest(java.lang.String user, java.lang.String password, byte[] requestTimbre) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getTimbreCfdiTest", new java.lang.Object[] {user, password, requestTimbre});
    }

    /**
     * Shares the three-parameter shape of cancelaCFDiRetencionesSigned and differs only in
     * operation name, so the service decides which kind of document is cancelled.
     */
    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (com.belrara.ediwinws.service.cfdi.CancelaResponse) _invoke("cancelaCFDiSigned", new java.lang.Object[] {user, password, cancelacion});
    }

    public com.belrara.ediwinws.service.cfdi.CancelaResponse cancelaCFDiRetencionesSigned(java.lang.String user, java.lang.String password, byte[] cancelacion) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (com.belrara.ediwinws.service.cfdi.CancelaResponse) _invoke("cancelaCFDiRetencionesSigned", new java.lang.Object[] {user, password, cancelacion});
    }

    public byte[] getCfdiAck(java.lang.String user, java.lang.String password, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getCfdiAck", new java.lang.Object[] {user, password, uuids});
    }

    /**
     * The rfc goes before the uuids array, matching the registration in the static block.
     */
    public byte[] getCfdiFromUUID(java.lang.String user, java.lang.String password, java.lang.String rfc, java.lang.String[] uuids) throws java.rmi.RemoteException, com.belrara.ediwinws.service.cfdi.CFDiException {
        return (byte[]) _invoke("getCfdiFromUUID", new java.lang.Object[] {user, password, rfc, uuids});
    }
}
