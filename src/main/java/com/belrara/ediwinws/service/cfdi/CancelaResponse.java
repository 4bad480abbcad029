/*
 * Plain bean that Axis fills through the no-arg constructor and setters, using the bean mapping
 * the stub registers for the CancelaResponse type.
 */
package com.belrara.ediwinws.service.cfdi;

/**
 * Respuesta de una peticion de cancelacion: el acuse del servicio y los UUIDs cancelados.
 */
public class CancelaResponse  implements java.io.Serializable {
    private java.lang.String ack;

    /**
     * Stored and returned as the same array reference, with no copy in either direction.
     */
    private java.lang.String[] uuids;

    public CancelaResponse() {
    }

    public CancelaResponse(
           java.lang.String ack,
           java.lang.String[] uuids) {
           this.ack = ack;
           this.uuids = uuids;
    }

    public java.lang.String getAck() {
        return ack;
    }

    public void setAck(java.lang.String ack) {
        this.ack = ack;
    }

    public java.lang.String[] getUuids() {
        return uuids;
    }

    public void setUuids(java.lang.String[] uuids) {
        this.uuids = uuids;
    }
}
