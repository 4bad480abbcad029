/*
 * Adapts the stream-based Base64 class to byte arrays: encoding copies the input through toBase64
 * without line breaks, decoding turns the bytes into a String for fromBase64.
 */
package com.belrara.ediwinws.cfdi.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Base64Util {
	
	public static byte[] codificaTextoB64(byte[] texto) {
		// Null input or any failure leaves this empty array as the result, so callers get zero
		// bytes rather than null or an exception.
		byte[] datos = new byte[] {};
		
		if (texto != null) {
			Base64 base64 = new Base64();
			ByteArrayInputStream bais = new ByteArrayInputStream(texto);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				base64.toBase64(bais, baos);
				datos = baos.toByteArray();
			} catch (Exception e) {
				GestorLogs.error( (new Base64Util()), "CODIFICA TEXTO B64", "Error al codificar el texto: " + texto);
			}
		}
		return datos;
	}
	
	public static byte[] decodificaTextoB64(byte[] texto) {
		byte[] datos = new byte[] {};
		
		if (texto != null) {
			Base64 base64 = new Base64();
			try {
				// The bytes become a String with the platform default charset before decoding.
				datos = base64.fromBase64(new String(texto));
			} catch (Exception e) {
				GestorLogs.error( (new Base64Util()), "DECODIFICA TEXTO B64", "Error al decodificar desde base 64 la cadena " + texto);
			}
		}
		return datos;
	}

}
