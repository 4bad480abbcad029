package com.belrara.ediwinws.service.cfdi;

/**
 * Fallo del servicio CFDi. Solo su texto viaja en el detalle del fallo: los metadatos del tipo
 * dejan fuera del bean serializado las propiedades heredadas de AxisFault.
 */
public class CFDiException  extends org.apache.axis.AxisFault  implements java.io.Serializable {
    private java.lang.String text;

    public CFDiException() {
    }

    public CFDiException(
           java.lang.String text) {
        this.text = text;
    }

    public java.lang.String getText() {
        return text;
    }

    public void setText(java.lang.String text) {
        this.text = text;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(CFDiException.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://cfdi.service.ediwinws.belrara.com", "CFDiException"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("text");
        elemField.setXmlName(new javax.xml.namespace.QName("", "text"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Writes the exception data to the faultDetails
     */
    public void writeDetails(javax.xml.namespace.QName qname, org.apache.axis.encoding.SerializationContext context) throws java.io.IOException {
        context.serialize(qname, null, this);
    }
}
